package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A robot seen in a scan: its device and advertisement. Robots are compared by identity.
 */
public abstract class BluetoothRobot {

    /**
     * One BluetoothLeService is bound for all robots, through the application context. Robots
     * that connect before the binding completes wait in sPendingRobots.
     */
    private static BluetoothLeService sBluetoothLeService;
    private static Context sBoundContext;
    private static final List<BluetoothRobot> sPendingRobots = new ArrayList<BluetoothRobot>();

    private static final ServiceConnection sServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("BluetoothRobot", "BluetoothLeService connected");
            sBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            for (BluetoothRobot robot : sPendingRobots) {
                robot.didBindBluetoothLeService(sBluetoothLeService);
            }
            sPendingRobots.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("BluetoothRobot", "BluetoothLeService disconnected");
            sBluetoothLeService = null;
        }
    };

    protected BluetoothDevice mBluetoothDevice;
    protected List<AdRecord> mAdvRecords;
    protected BluetoothLeService mBluetoothLeService;

    public String bleModuleSoftwareVersion;

    /**
     * leService may be null; connecting binds the shared service.
     */
    public BluetoothRobot(BluetoothDevice device, List<AdRecord> advRecords, BluetoothLeService leService) {
        mBluetoothDevice = device;
        mAdvRecords = advRecords != null ? advRecords : new ArrayList<AdRecord>();
        mBluetoothLeService = leService;
    }

    public static UUID[] getAdvertisedServiceUUIDs() {
        return new UUID[] { UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb") };
    }

    /**
     * Calls didBindBluetoothLeService at once when the service is bound, else when the binding
     * completes.
     */
    protected void bindBluetoothLeService(Context context) {
        if (sBluetoothLeService != null) {
            didBindBluetoothLeService(sBluetoothLeService);
            return;
        }
        if (!sPendingRobots.contains(this)) {
            sPendingRobots.add(this);
        }
        if (sBoundContext == null) {
            sBoundContext = context.getApplicationContext();
            sBoundContext.bindService(new Intent(sBoundContext, BluetoothLeService.class), sServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    abstract void didBindBluetoothLeService(BluetoothLeService leService);

    /**
     * Unbinds the context that bound the service. Safe to call again or when nothing is bound.
     */
    public static void unbindBluetoothLeService(Context context) {
        if (sBoundContext != null) {
            sBoundContext.unbindService(sServiceConnection);
            sBoundContext = null;
        }
        sBluetoothLeService = null;
        sPendingRobots.clear();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * The advertised complete name (0x09), else the short name (0x08), else the device name, else
     * "".
     */
    public String getName() {
        String shortName = null;
        for (AdRecord record : mAdvRecords) {
            if (record.getType() == 0x09) {
                return new String(record.getmData(), StandardCharsets.UTF_8);
            } else if (record.getType() == 0x08 && shortName == null) {
                shortName = new String(record.getmData(), StandardCharsets.UTF_8);
            }
        }
        if (shortName != null) {
            return shortName;
        }
        String name = mBluetoothDevice != null ? mBluetoothDevice.getName() : null;
        return name != null ? name : "";
    }

    /**
     * The first byte of the first manufacturer specific record (0xFF), unsigned; 0 if absent.
     */
    public int getProductId() {
        for (AdRecord record : mAdvRecords) {
            if (record.getType() == 0xFF) {
                return record.getmData().length > 0 ? record.getmData()[0] & 0xFF : 0;
            }
        }
        return 0;
    }

    public void debugLog() {
        Log.d("BluetoothRobot", "address: " + (mBluetoothDevice != null ? mBluetoothDevice.getAddress() : null) + " name: " + getName() + " productId: " + getProductId());
        for (AdRecord record : mAdvRecords) {
            Log.d("BluetoothRobot", "record type: " + record.getType() + " data: " + RobotCommand.byteArrayToHexString(record.getmData()));
        }
    }
}
