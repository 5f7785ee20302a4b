/*
 * Reads the robot's battery level and reports it to the observer given at construction.
 * readBatteryLevel only issues a GATT read. The reply comes back through
 * notifyCharacteristicHandler, which reports the first byte as "batteryLevel".
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * Battery service (180f): the level in percent from 2a19.
 */
public class BRBatteryLevelService extends BRBaseService {

    public static final String batteryLevelKeyPathKVO = "batteryLevel";

    private static final String kBatteryLevelCharacteristicUUID = "00002a19-0000-1000-8000-00805f9b34fb";

    public BRBatteryLevelService(BluetoothLeService leService, PropertyChangeListener observer, String deviceAddress) {
        super("batteryLevel", UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), leService, deviceAddress);
        addPropertyChangeListener(observer);
    }

    public void readBatteryLevel() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(kBatteryLevelCharacteristicUUID);
        // Without the service or the characteristic nothing is read, and no change is ever fired.
        if (characteristic != null) {
            mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (characteristic.getUuid().toString().equals(kBatteryLevelCharacteristicUUID) && value != null && value.length > 0) {
            // The & 0xFF turns the signed byte into 0 to 255, so a raw 0xE4 is reported as 228
            // rather than -28. Because the old value is null, every read fires, even when the
            // level has not changed.
            changes.firePropertyChange(batteryLevelKeyPathKVO, null, value[0] & 0xFF);
        }
    }
}
