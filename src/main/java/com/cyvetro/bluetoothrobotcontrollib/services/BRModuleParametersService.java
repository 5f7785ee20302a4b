/*
 * Sets the UART baud rate of the robot's Bluetooth module and reads the module's activation
 * status. Both operations only queue a GATT request through BluetoothLeService. The status reply
 * comes back through notifyCharacteristicHandler, which maps its first byte to a
 * kMipModuleParameter_ActivationStatusValues constant and fires "moduleActivationStatus". Setting
 * the baud rate reports nothing back to the caller.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstantsBase;

import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * Parameters of the Bluetooth module (ff90): UART baud rate (ff91, write) and module activation
 * status (ff92, read).
 */
public class BRModuleParametersService extends BRBaseService {

    public static final String moduleActivationStatusKeyPathKVO = "moduleActivationStatus";

    private static final String kUARTBaudRateCharacteristicUUID = "0000ff91-0000-1000-8000-00805f9b34fb";
    private static final String kActivationStatusCharacteristicUUID = "0000ff92-0000-1000-8000-00805f9b34fb";

    public BRModuleParametersService(BluetoothLeService leService, PropertyChangeListener observer, String deviceAddress) {
        super("moduleParameters", UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"), leService, deviceAddress);
        addPropertyChangeListener(observer);
    }

    /**
     * Other characteristics of the service (write completions included) are ignored.
     */
    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (characteristic.getUuid().toString().equals(kActivationStatusCharacteristicUUID) && value != null && value.length > 0) {
            // getParamWithValue is given the raw first byte, and any further bytes of the value
            // are not looked at.
            BluetoothRobotConstantsBase.kMipModuleParameter_ActivationStatusValues status = BluetoothRobotConstantsBase.kMipModuleParameter_ActivationStatusValues.getParamWithValue(value[0]);
            // When no constant matches the byte, the reply is dropped without an event, so the
            // listener cannot tell an unknown status from no reply at all.
            if (status != null) {
                changes.firePropertyChange(moduleActivationStatusKeyPathKVO, null, status);
            }
        }
    }

    public void readActivationStatus() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(kActivationStatusCharacteristicUUID);
        // A missing service or characteristic is only logged, and no status event follows for this
        // call.
        if (characteristic == null) {
            Log.e("BRModuleParametersService", "This device does not support readActivationStatus characteristic");
            return;
        }
        mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
    }

    public void setUARTBaudRate(BluetoothRobotConstants.kModuleParameterUARTBaudRateValues baudRate) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(kUARTBaudRateCharacteristicUUID);
        if (characteristic == null) {
            Log.e("BRModuleParametersService", "This device does not support setUARTBaudRate characteristic");
            return;
        }
        // The enum's byte value is the whole one-byte payload of the write.
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, new byte[] { baudRate.getValue() });
    }
}
