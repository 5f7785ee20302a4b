/*
 * Holds process-wide state for the app: the running application instance, a debug flag read from
 * resources, and screen and bitmap limits that MainActivity fills in. On creation it records
 * itself as the instance and, unless the debug resource is true, starts Crashlytics through Fabric
 * and initializes game statistics.
 */
package com.cyvetro.digiloom;

import android.app.Activity;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.cyvetro.digiloom.utils.DigiloomGameStatistics;

import io.fabric.sdk.android.Fabric;

/**
 * Digiloom Parent Class
 *
 */
public class DigiloomApplication extends MultiDexApplication {

    public static DigiloomApplication instance;
    /**
     * Stays true until onCreate reads the resource, so anything checking it earlier treats the app
     * as debug.
     */
    public static boolean IS_DEBUG = true;
    /**
     * Written by MainActivity from a fresh Canvas; zero until that activity has been created.
     */
    public static int MAX_BITMAP_SIZE;
    public static int SCREEN_WIDTH, SCREEN_HEIGHT;

    private boolean isShowingDialog;

    static public DigiloomApplication getApplicationClass(Activity context) {
        return (DigiloomApplication)context.getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so getInstance returns the running application object rather
        // than building one.
        instance = this;
        IS_DEBUG = getResources().getBoolean(R.bool.is_debug);
        if (!IS_DEBUG) {
            Fabric.with(this, new Crashlytics());
            DigiloomGameStatistics.getInstance().init(this);
        }
    }

    static public DigiloomApplication getInstance() {
        if(instance == null){
            instance = new DigiloomApplication();
        }
        return instance;
    }

    public void setShowingDialog(boolean isShowingDialog) {
        this.isShowingDialog = isShowingDialog;
    }

    public boolean isShowingDialog() {
        return isShowingDialog;
    }
}
