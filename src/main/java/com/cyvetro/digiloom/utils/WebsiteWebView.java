/*
 * Builds the overlay used by WebsiteViewHelper: a full-screen layer from menu_web with a WebView
 * and a close button. The constructor sets up touch handling, and WebView settings that depend on
 * store and locale. It also scales the margins and sizes from the layout by Settings.scaleRatio.
 * Visibility of the base view is the page's open or closed state: show and the constructor make it
 * visible, close hides it and then calls the listener.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.fragment.SettingFragment;

public class WebsiteWebView 
{
	public interface WebsiteWebViewListener {
		public void websiteWebViewDidClose();
	}

	private View vBase;
    private WebView vWeb;
    /**
     * Called at the end of every close, whether it came from the button or from the helper.
     */
    public WebsiteWebViewListener websiteWebViewListener;

	WebsiteWebView(Context c)
	{
		vBase = LayoutInflater.from(c).inflate(R.layout.menu_web, null);
		vBase.setVisibility(View.VISIBLE);
        
        RelativeLayout viewBlackLayer = (RelativeLayout) vBase.findViewById(R.id.viewBlackLayer);
        // Returns true for every touch, so touches on the dark layer are used up here and never
        // reach views behind the overlay.
        viewBlackLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
				return true;
			}
        });
        
        vWeb = (WebView)vBase.findViewById(R.id.viewWeb);
        
        {
	        // Looks up the same view as vWeb; JavaScript is on for both store cases.
	        WebView webView = (WebView) vBase .findViewById(R.id.viewWeb);
	        webView.getSettings().setJavaScriptEnabled(true);
	    	// Outside the China store and the Chinese locale, returning false keeps link
	    	// navigation inside this WebView.
	    	if (Settings.appStoreType != Settings.APP_STORE.CHINA && !Settings.getLocale(SettingFragment.getFragmentActivity()).equals(LangUtils.getLanguageNameWithResID(R.string.language_zh))) {            	
	    		webView.setWebViewClient(new WebViewClient(){
	            	@Override
	    		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		    	// DO NOTHING !!!
	    		        return false;
	    		    }
	    		});

	        }
	    	else {
	    		// The China or Chinese-locale case turns on file access, database, DOM storage and
	    		// app cache, and uses a wide viewport.
	    		WebSettings settings = webView.getSettings();
	            settings.setJavaScriptEnabled(true);
	            settings.setAllowFileAccess(true);
	            settings.setDatabaseEnabled(true);
                settings.setDomStorageEnabled(true);
	            settings.setSaveFormData(false);
	            settings.setAppCacheEnabled(true);
	            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	            settings.setLoadWithOverviewMode(false);
	            settings.setUseWideViewPort(true);
	    	}
	    	webView.setWebChromeClient(new WebChromeClient());

	        RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) vWeb.getLayoutParams();
	        // Scales every margin by scaleRatio, and moves the top down by half the height times
	        // the growth. Example: top 20, height 400, ratio 1.5 gives 20*1.5 + 200*0.5 = 130.
	        lpp.setMargins((int) (lpp.leftMargin * Settings.scaleRatio), (int) (lpp.topMargin * Settings.scaleRatio + (lpp.height / 2) * (Settings.scaleRatio - 1)), (int)(lpp.rightMargin * Settings.scaleRatio), (int)(lpp.bottomMargin * Settings.scaleRatio));
        }
        
        Button buttonClose = (Button) vBase.findViewById(R.id.buttonClose);
        // On release, performs the click and then closes the page.
        buttonClose.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    close();
                }
				return true;
			}
        });

        RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) buttonClose.getLayoutParams();
        lpp.setMargins((int) (lpp.leftMargin * Settings.scaleRatio), (int) (lpp.topMargin * Settings.scaleRatio), (int)(lpp.rightMargin * Settings.scaleRatio), (int)(lpp.bottomMargin * Settings.scaleRatio));
        // Compound assignment truncates to int; for example, width 60 at ratio 1.5 becomes 90.
        lpp.width *= Settings.scaleRatio;
        lpp.height *= Settings.scaleRatio;
	}
	
    public void loadDataFromSource(String site)
    {
        if (vWeb != null)
            vWeb.loadData(site, "text/html", "UTF-8");
    }
    
    public void loadUrl(String url)
    {
        if (vWeb != null)
            vWeb.loadUrl(url);
    }

    /**
     * False only after close, because show and the constructor both set VISIBLE.
     */
    public boolean isShown()
    {
        return vBase.getVisibility() == View.VISIBLE;
    }

    public View getBaseView()
    {
        return vBase;
    }

	/**
	 * Also runs from the close button, so the listener can fire without the helper being involved.
	 */
	public void close()
	{
        vWeb.loadUrl("");
		if (vBase != null) {
			vBase.setVisibility(View.GONE);
		}
		
		if (websiteWebViewListener != null) {
			websiteWebViewListener.websiteWebViewDidClose();
		}
	}

	public void show()
	{
		vBase.setVisibility(View.VISIBLE);
	}
	
	/**
	 * WebView timer calls act on every WebView in the process, not only this one.
	 */
	public void onResume() {
        vWeb.resumeTimers();
	}
	
	public void onPause() {
        vWeb.pauseTimers();
	}
}
