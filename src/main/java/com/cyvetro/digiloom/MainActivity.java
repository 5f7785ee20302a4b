/*
 * Hosts the app's fragment container and sets up shared state on creation: store type, in-app
 * purchase helper, landscape orientation, screen size, bitmap limit, UI scale ratio, audio and the
 * splash fragment. Stopping ends the statistics session and schedules a disconnect of all robots
 * after three minutes; starting again before then cancels it and begins a new session. Language
 * settings are reapplied on resume and configuration changes, and destroying the activity unbinds
 * the Bluetooth service and exits the process.
 */
package com.cyvetro.digiloom;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotFinder;
import com.cyvetro.digiloom.fragment.SplashFragment;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomGameStatistics;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperTypeManager;
import com.cyvetro.digiloom.utils.IAPHelper.IabBroadcastReceiver;
import com.cyvetro.digiloom.utils.LangUtils;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.VideoUtil;

public class MainActivity extends FragmentActivity implements IabBroadcastReceiver.IabBroadcastListener {

    private Handler quitAppHandler;
    /**
     * Timer posted by onStop; onStart treats a non-null runnable as the sign that a stop happened
     * and a disconnect may still be pending.
     */
    private Runnable quitAppRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appStoreStr = getResources().getString(R.string.appstoretype);
        // Any store string matching neither Google Play nor Amazon falls back to CHINA, which
        // later also triggers loading the local video JSON.
        if(appStoreStr.equals(DigiloomConfig.STORE_GOOGLE_PLAY))
        {
            Settings.appStoreType = Settings.APP_STORE.GOOGLE_PLAY;
        }
        else if(appStoreStr.equals(DigiloomConfig.STORE_AMAZON))
        {
            Settings.appStoreType = Settings.APP_STORE.AMAZON;
        }
        else
        {
            Settings.appStoreType = Settings.APP_STORE.CHINA;
        }

        IAPHelperTypeManager.getInstance().setup(this);

        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Width always takes the longer side and height the shorter, whatever orientation the
        // display reports at this moment; the logs below print the raw values.
        if(screenSize.x > screenSize.y) {
            DigiloomApplication.SCREEN_WIDTH = screenSize.x;
            DigiloomApplication.SCREEN_HEIGHT = screenSize.y;
        } else {
            DigiloomApplication.SCREEN_WIDTH = screenSize.y;
            DigiloomApplication.SCREEN_HEIGHT = screenSize.x;
        }
        Log.d(MainActivity.class.getSimpleName(),"SCREEN WIDTH: " + screenSize.x);
        Log.d(MainActivity.class.getSimpleName(), "SCREEN HEIGHT: " + screenSize.y);


        DigiloomConfig.getInstance().setDebug(false);

        DigiloomApplication.MAX_BITMAP_SIZE = new Canvas().getMaximumBitmapWidth();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        int densityDPI = metrics.densityDpi;
        float screenLongEdge = metrics.widthPixels>metrics.heightPixels?metrics.widthPixels:metrics.heightPixels;
        // For a 2400-pixel long edge at 480 dpi, 2400 * 0.267558528428093 / 480 gives about 1.338.
        Settings.scaleRatio = screenLongEdge * 0.267558528428093f / densityDPI;
        Settings.density = density;

        // Ratios within 0.1 of one, such as 0.95 or 1.08, snap to exactly 1.0.
        if(Math.abs(Settings.scaleRatio - 1f) < 0.1f)
        {
            Settings.scaleRatio = 1.0f;
        }

        SimpleAudioPlayer.getInstance().setActivityContext(this);

        // Clears whatever fragment already sits in the content container before the splash
        // fragment is shown.
        FragmentHelper.removeFragment(getSupportFragmentManager(), R.id.view_id_content);
        FragmentHelper.switchFragment(getSupportFragmentManager(), new SplashFragment(), R.id.view_id_content, false);
        BluetoothAdapter.getDefaultAdapter();
        if (!DigiloomApplication.IS_DEBUG) {
            DigiloomGameStatistics.getInstance().startSession(this);
        }
        // Sound effects follow the stored "SoundEffect" setting.
        SimpleAudioPlayer.getInstance().setEnablePlaySound(Settings.getBoolean(this, "SoundEffect"));

        if(Settings.appStoreType == Settings.APP_STORE.CHINA)
        {
            VideoUtil.getInstance().loadLocalJsonFile(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both are null on the first start after onCreate, so no extra session begins then; after
        // a stop, a start cancels the pending disconnect.
        if(quitAppHandler != null && quitAppRunnable != null)
        {
            quitAppHandler.removeCallbacks(quitAppRunnable);
            // The stop that posted it ended the statistics session, so a new one starts here.
            quitAppRunnable = null;
            if (!DigiloomApplication.IS_DEBUG) {
                DigiloomGameStatistics.getInstance().startSession(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While a YouTube video plays, the stop is skipped entirely: no disconnect timer is set
        // and the statistics session stays open.
        if(VideoUtil.isPlayYoutubeVideo)
        {
            return;
        }

        // Cancels a timer from an earlier stop so at most one disconnect is pending.
        if(quitAppHandler != null)
        {
            if(quitAppRunnable != null)
            {
                quitAppHandler.removeCallbacks(quitAppRunnable);
            }
            quitAppHandler = null;
        }

        if(quitAppRunnable != null)
        {
            quitAppRunnable = null;
        }
        /**
         * setting up timer to run in MAIN-Thread
         */
        quitAppRunnable = new Runnable(){
            public void run() {
                /**
                 * after idle for 3 minutes, no more bluetooth connection
                 */
                for( DigiloomRobot aRobot : DigiloomRobotFinder.getInstance().getmDigiloomRobotConnectedList() )
                {
                    // Disconnects every connected robot, then the player's own robot, clearing the
                    // player's reference before the Bluetooth LE service is unbound.
                    aRobot.disconnect();
                }
                if(DigiloomPlayer.getInstance().getPlayerDigiloom() != null)
                {
                    DigiloomPlayer.getInstance().getPlayerDigiloom().disconnect();
                    DigiloomPlayer.getInstance().setPlayerDigiloom(null);
                }
                BluetoothRobot.unbindBluetoothLeService(MainActivity.this);
            }
        };
        // The handler is bound to the thread running onStop, the main thread, so the runnable runs
        // there; 180000 ms is three minutes.
        quitAppHandler = new Handler();
        quitAppHandler.postDelayed(quitAppRunnable, 180000);
        if (!DigiloomApplication.IS_DEBUG) {
            DigiloomGameStatistics.getInstance().endSession(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the screen on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LangUtils.ApplyLangChanged(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LangUtils.ApplyLangChanged(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        BluetoothRobot.unbindBluetoothLeService(this);
        // Ends the whole process once the service is unbound.
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 is not passed on; every other result goes to the in-app purchase
        // manager.
        if(requestCode != 101){
            IAPHelperTypeManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void receivedBroadcast() {
    }

    @Override
    public void onBackPressed() {
    }
}
