package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.UUID;

/**
 * One GATT service of a connected robot. BluetoothLeService hands it, on the main thread, the
 * reads, notifications and write completions of its characteristics.
 */
public class BRBaseService {

    protected BluetoothLeService mBluetoothLeService;
    /**
     * Null when the robot does not have this service.
     */
    protected BluetoothGattService mBluetoothService;
    protected String mBluetoothDeviceAddress;
    protected PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public BRBaseService(String name, UUID serviceUUID, BluetoothLeService leService, String deviceAddress) {
        mBluetoothLeService = leService;
        mBluetoothDeviceAddress = deviceAddress;
        if (leService != null) {
            mBluetoothService = leService.getGattService(deviceAddress, serviceUUID);
        }
        if (mBluetoothService == null) {
            Log.d("BRBaseService", "This device does not support " + name + " service");
        }
    }

    public interface BRServiceAction {
        void serviceActionCallback(Error error);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void notifyCharacteristicHandler(BluetoothGattCharacteristic characteristic) {
    }

    public void descriptorHandler(BluetoothGattDescriptor descriptor) {
    }

    /**
     * Null when the service or the characteristic is missing.
     */
    protected BluetoothGattCharacteristic getCharacteristic(String uuid) {
        if (mBluetoothService == null) {
            return null;
        }
        return mBluetoothService.getCharacteristic(UUID.fromString(uuid));
    }
}
