/*
 * Reads the robot's software revision and reports it as a string property change.
 * readSoftwareRevision only requests the GATT read. The reply comes back through
 * notifyCharacteristicHandler, which decodes it and fires "softwareRevision" to the observer added
 * in the constructor.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device information service (180a): the software revision string from 2a28.
 */
public class BRDeviceInformationService extends BRBaseService {

    public static final String softwareRevisionKeyPathKVO = "softwareRevision";

    private static final String kSoftwareRevisionCharacteristicUUID = "00002a28-0000-1000-8000-00805f9b34fb";

    public BRDeviceInformationService(BluetoothLeService leService, PropertyChangeListener observer, String deviceAddress) {
        super("deviceInformation", UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), leService, deviceAddress);
        addPropertyChangeListener(observer);
    }

    public void readSoftwareRevision() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(kSoftwareRevisionCharacteristicUUID);
        if (characteristic != null) {
            mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Unlike the battery handler, there is no length check here, so an empty value is reported
        // as an empty string.
        if (characteristic.getUuid().toString().equals(kSoftwareRevisionCharacteristicUUID) && value != null) {
            // Each byte becomes one US-ASCII character, and bytes above 0x7F decode to the
            // replacement character. The null old value makes the event fire even when the
            // revision has not changed.
            changes.firePropertyChange(softwareRevisionKeyPathKVO, null, new String(value, StandardCharsets.US_ASCII));
        }
    }
}
