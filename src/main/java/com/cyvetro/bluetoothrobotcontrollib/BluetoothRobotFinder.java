package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Holds the adapter a finder scans with and the context it broadcasts its results through.
 */
public class BluetoothRobotFinder {

    /**
     * Null on devices without Bluetooth.
     */
    protected BluetoothAdapter mBluetoothAdapter;
    protected Context mContext;

    public BluetoothRobotFinder() {
    }

    public void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * The application context is kept, so no activity is held.
     */
    public void setApplicationContext(Context context) {
        mContext = context.getApplicationContext();
    }
}
