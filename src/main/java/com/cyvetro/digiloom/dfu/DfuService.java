package com.cyvetro.digiloom.dfu;

import android.app.Activity;

import com.cyvetro.digiloom.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service. The only thing customised here is which activity the progress notification
 * opens.
 */
public class DfuService extends DfuBaseService {
    /**
     * Returns a target activity class. Target activity is the one that will be opened when user clicks the status bar notification.
     * This can be any class that extends {@link android.app.Activity}.
     *
     * @return the main activity class that will be opened when user click the status bar notification
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
