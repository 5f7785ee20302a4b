package com.cyvetro.digiloom.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.cyvetro.digiloom.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog 
{
	private static LoadingDialog instance;
	
	private Activity	mActivity;		
	private ProgressDialog progressDialog;
	private Handler handler = null;
    
	private Timer					mTimer;
	
	/**
	 * The instance is bound to the Activity passed in first. Later calls ignore their argument
	 * until that Activity finishes or is destroyed; the next call then binds a new instance to its own.
	 */
	public static LoadingDialog getInstance(Activity activity) 
    {
		if(instance == null || instance.mActivity.isFinishing() || instance.mActivity.isDestroyed()) 
        {
			instance = new LoadingDialog(activity);
		}
		return instance;
	}
	
	public LoadingDialog(Activity activity) 
	{
		mActivity = activity;
		progressDialog = new ProgressDialog(mActivity);
		handler = new Handler();
        mTimer	= new Timer();
		
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setMessage(mActivity.getResources().getString(R.string.popup_loading));
    	progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
	}
	
	/**
	 * Show the progress dialog with message loading.
	 */
    public void show() 
    {
		// Posted to the UI thread, so show and hide may be called from any thread.
		mActivity.runOnUiThread(new Runnable() 
        {
			@Override
			public void run()
            {
				progressDialog.show();
			}
		});  
    }

    /**
     * Show progress dialog and delay to call task
     * @param task : runs with handler after the dialog is shown  
     */
    public void showTaskInUIThread(Runnable task) 
    {
        this.show();
    	// The task runs one second later on the thread whose looper created the handler.
    	handler.postDelayed(task, 1000);    	        	
    }

    public void show(final TimerTask task) 
    {
    	mActivity.runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			progressDialog.show();	
    			// The task runs on the Timer thread, not the UI thread. A TimerTask can be
    			// scheduled only once, so a new one is needed for each call.
    			mTimer.schedule(task, 500);
    		}
    	});
    }
    
    public void hide() 
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// hide keeps the dialog instance, so the next show reuses it.
				progressDialog.hide();
			}
		});
	}
    
}
