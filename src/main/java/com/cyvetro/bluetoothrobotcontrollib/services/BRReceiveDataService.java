/*
 * Subscribes to the robot's data notifications as soon as it is constructed, and forwards each
 * payload to the observer as "receivedData".
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * Data from the robot (ffe0): every notification on ffe4 is reported as "receivedData".
 */
public class BRReceiveDataService extends BRBaseService {

    public static final String receivedDataKeyPathKVO = "receivedData";

    private static final String kReceiveDataCharacteristicUUID = "0000ffe4-0000-1000-8000-00805f9b34fb";

    public BRReceiveDataService(BluetoothLeService leService, PropertyChangeListener observer, String deviceAddress) {
        super("receiveData", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), leService, deviceAddress);
        addPropertyChangeListener(observer);
        // The observer is registered first, so it is in place before notifications are switched
        // on.
        BluetoothGattCharacteristic characteristic = getCharacteristic(kReceiveDataCharacteristicUUID);
        if (characteristic != null) {
            mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
        }
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Only the null check applies, so an empty payload is still reported.
        if (characteristic.getUuid().toString().equals(kReceiveDataCharacteristicUUID) && value != null) {
            // A clone is fired, so each listener gets an array that is separate from the
            // characteristic's value.
            changes.firePropertyChange(receivedDataKeyPathKVO, null, value.clone());
        }
    }
}
