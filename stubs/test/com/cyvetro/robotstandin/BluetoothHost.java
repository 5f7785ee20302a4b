// Stand-in for the phone's Bluetooth side under Robolectric (adapter on, permissions, the bound BluetoothLeService).
package com.cyvetro.robotstandin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's side of the robot link under Robolectric: Bluetooth switched on, the
 * permissions the app asks for granted, and the app's bindService of BluetoothLeService answered
 * by a real, created service (Robolectric binds no services by itself).
 */
public class BluetoothHost {

    /** The permissions that the app asks for on its scan screen. */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void setUp(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent intent = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(intent));
    }
}
