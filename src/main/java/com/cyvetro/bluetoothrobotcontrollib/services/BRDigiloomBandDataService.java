package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotConstant;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Band data service (ff60). Sending: a 7-byte header on ff61, then packets of at most 20 bytes on
 * ff62, one per status on ff63. Reading back: the type on ff65, the data arrives on ff66.
 */
public class BRDigiloomBandDataService extends BRBaseService {

    public static final String byteArrKeyPathKVO = "byteArr";
    public static final String stoppedPositionKeyPathKVO = "stoppedPosition";
    public static final String bandDataTransOkKeyPathKVO = "bandDataTransOk";
    public static final String bandDataTransFailKeyPathKVO = "bandDataTransFail";

    private static final int kMaxPacketSize = 20;

    /**
     * Packets of the transfer in progress, null when none is.
     */
    private ArrayList<byte[]> packetQueue;
    private int packetIndex;

    public BRDigiloomBandDataService(BluetoothLeService leService, PropertyChangeListener observer, String deviceAddress) {
        super("bandData", UUID.fromString(DigiloomRobotConstant.kDigiloomBandDataServiceCharacteristicUUID), leService, deviceAddress);
        addPropertyChangeListener(observer);
    }

    /**
     * Enables the notifications of the send status (ff63), the band data (ff66) and, if it
     * notifies, the stop position (ff64).
     */
    public void turnOn() {
        enableNotification(DigiloomRobotConstant.kDigiloomBandDataServiceSendStatusCharacteristicUUID);
        enableNotification(DigiloomRobotConstant.kDigiloomBandDataServiceGetDataNotifyCharacteristicUUID);
        enableNotification(DigiloomRobotConstant.kDigiloomBandDataServiceGetStopPositionCharacteristicUUID);
    }

    private void enableNotification(String uuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
        }
    }

    /**
     * Moves header and data: the header [len >> 8, len, sum >> 24, sum >> 16, sum >> 8, sum, type]
     * goes out now, where sum adds the data bytes as unsigned values, and the packets follow as the
     * robot reports its status. 189 bytes give nine packets of 20 and one of 9.
     */
    public void sendBandDataHeader(DigiloomRobotConstant.kDigiloomBandDataType dataType, byte[] data) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(DigiloomRobotConstant.kDigiloomBandDataServiceSendHeaderCharacteristicUUID);
        if (characteristic == null) {
            Log.e("BRDigiloomBandDataService", "This device does not support sendBandDataHeader characteristic");
            return;
        }
        packetQueue = new ArrayList<byte[]>();
        packetIndex = 0;
        int checksum = 0;
        for (int offset = 0; offset < data.length; offset += kMaxPacketSize) {
            packetQueue.add(Arrays.copyOfRange(data, offset, Math.min(offset + kMaxPacketSize, data.length)));
        }
        for (byte b : data) {
            checksum += b & 0xFF;
        }
        byte[] header = {
                (byte) (data.length >> 8), (byte) data.length,
                (byte) (checksum >> 24), (byte) (checksum >> 16), (byte) (checksum >> 8), (byte) checksum,
                dataType.getValue() };
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, header);
    }

    /**
     * The data arrives on ff66 and is reported packet by packet as "byteArr".
     */
    public void getBandData(DigiloomRobotConstant.kDigiloomBandDataType dataType) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(DigiloomRobotConstant.kDigiloomBandDataServiceGetDataCharacteristicUUID);
        if (characteristic != null) {
            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, new byte[] { dataType.getValue() });
        }
    }

    public void getCurrentBandStopPosition() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(DigiloomRobotConstant.kDigiloomBandDataServiceGetStopPositionCharacteristicUUID);
        if (characteristic != null) {
            mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
    }

    /**
     * Only the low 8 bits of position are sent.
     */
    public void sendBandDataStartPosition(int position) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(DigiloomRobotConstant.kDigiloomBandDataServiceSetBandDataStartPositionCharacteristicUUID);
        if (characteristic != null) {
            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, new byte[] { (byte) position });
        }
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        if (uuid.equals(DigiloomRobotConstant.kDigiloomBandDataServiceSendStatusCharacteristicUUID)) {
            handleSendStatus(value[0]);
        } else if (uuid.equals(DigiloomRobotConstant.kDigiloomBandDataServiceGetDataNotifyCharacteristicUUID)) {
            changes.firePropertyChange(byteArrKeyPathKVO, null, value.clone());
        } else if (uuid.equals(DigiloomRobotConstant.kDigiloomBandDataServiceGetStopPositionCharacteristicUUID)) {
            int position = value.length >= 2 ? ((value[0] & 0xFF) << 8) | (value[1] & 0xFF) : value[0] & 0xFF;
            changes.firePropertyChange(stoppedPositionKeyPathKVO, null, position);
        }
    }

    /**
     * HeaderOk sends the first packet and each PacketOk the next one. The transfer is cleared
     * before the result is reported, so a listener may start the next transfer at once.
     */
    private void handleSendStatus(byte status) {
        DigiloomRobotConstant.kDigiloomSendBandDataStatus sendStatus = DigiloomRobotConstant.kDigiloomSendBandDataStatus.getParamWithValue(status);
        Log.d("BRDigiloomBandDataService", "send status " + sendStatus);
        if (sendStatus == null) {
            return;
        }
        switch (sendStatus) {
            case kDigiloomSendDataStatusHeaderOk:
                packetIndex = 0;
                writeNextPacket();
                break;
            case kDigiloomSendDataStatusPacketOk:
                writeNextPacket();
                break;
            case kDigiloomSendDataStatusAllDataSuccess:
                packetQueue = null;
                changes.firePropertyChange(bandDataTransOkKeyPathKVO, null, Boolean.TRUE);
                break;
            default:
                packetQueue = null;
                changes.firePropertyChange(bandDataTransFailKeyPathKVO, null, status);
                break;
        }
    }

    private void writeNextPacket() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(DigiloomRobotConstant.kDigiloomBandDataServiceSendDataCharacteristicUUID);
        if (characteristic == null || packetQueue == null || packetIndex >= packetQueue.size()) {
            return;
        }
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, packetQueue.get(packetIndex));
        packetIndex++;
    }
}
