package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Command channel to the robot (ffe5): data is written to ffe9 in packets of at most 20 bytes.
 */
public class BRSendDataService extends BRBaseService {

    private static final String kSendDataCharacteristicUUID = "0000ffe9-0000-1000-8000-00805f9b34fb";
    private static final int kMaxPacketSize = 20;

    /**
     * One entry per queued packet, in write order: the callback for a data's last packet, null for
     * the others.
     */
    private final LinkedList<BRServiceAction> writeCallbacks = new LinkedList<BRServiceAction>();

    public BRSendDataService(BluetoothLeService leService, String deviceAddress) {
        super("sendData", UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"), leService, deviceAddress);
    }

    /**
     * Callable from any thread. callback may be null; otherwise it runs once the last packet is
     * written.
     */
    public void sendData(byte[] data, BRServiceAction callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(kSendDataCharacteristicUUID);
        if (characteristic == null || data == null) {
            return;
        }
        synchronized (writeCallbacks) {
            for (int offset = 0; offset < data.length; offset += kMaxPacketSize) {
                int end = Math.min(offset + kMaxPacketSize, data.length);
                writeCallbacks.add(end == data.length ? callback : null);
                mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, Arrays.copyOfRange(data, offset, end));
            }
        }
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().toString().equals(kSendDataCharacteristicUUID)) {
            BRServiceAction callback;
            synchronized (writeCallbacks) {
                callback = writeCallbacks.poll();
            }
            if (callback != null) {
                callback.serviceActionCallback(null);
            }
        }
    }
}
