/*
 * Drives a firmware update of a Nuvoton chip over a BLE GATT service and tracks its progress.
 * sendFirmwareDataToCache_im splits the image into packets held in the static packetQueue and
 * writes a 9-byte header to ff03. The chip then answers on ff05: HeaderOK or NextPacket makes
 * notifyCharacteristicHandler call writeNextPackets, and DataOK makes it call
 * writeFirmwareToNuvoton. The ff08 characteristic reports the final result and ff0a reports the
 * bytes the chip has received. Blocking reads add a task to the bleReady counter before each
 * request, and the matching notification removes it, so checkbleReady can wait for the reply.
 * Status changes reach listeners as indexed property-change events named by the KVO key constants.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader;

import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_BadFirmwareData;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_Success;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_UpdateFailure;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_ready;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus.kNuvotonFirmwareStatus_BadChecksum;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus.kNuvotonFirmwareStatus_BadData;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus.kNuvotonFirmwareStatus_DataOK;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus.kNuvotonFirmwareStatus_HeaderOK;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus.kNuvotonFirmwareStatus_NextPacket;
import static com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus.kNuvotonFirmwareStatus_ready;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonBootloaderMode;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareCompleteStatus;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class BRNuvotonBootloaderService extends BRBaseService {
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * notifyenabled is passed to every request in the notification chain, and notifyindex picks
     * which characteristic that chain handles next.
     */
    private boolean notifyenabled;
    private int notifyindex;
    static int bootloaderSendChunkInterval=20;
    
    /**
     * Number of packets writeNextPackets sends per call, which is one call per HeaderOK or
     * NextPacket notification; its low byte is also sent as byte 8 of the transfer header.
     */
    static int packetsNotificationInterval = 1;
    /**
     * Largest packet length in bytes; sendFirmwareDataToCache cuts the image into pieces of this
     * size, so 45 bytes become packets of 20, 20 and 5.
     */
    static int bootloaderSendMaxChunkSize = 20;
    public boolean isNotifying;
    
    public nuvotonBootloaderMode nuvotonChipStatus; // The current Nuvoton chip mode
    public nuvotonFirmwareStatus firmwareDataStatus; // Status of firmware data chunk
    public nuvotonFirmwareCompleteStatus firmwareCompleteStatus; // Final status showing success or possible failure modes
    public int firmwareSentData;                    // Total bytes sent
    public int firmwareToChip;                      // Total bytes sent on which the Nuvoton chip indicates it's received them
    /**
     * Running byte count that writeNextPackets adds each packet's length to; firmwareSentData is
     * copied from it so listeners receive both the old and the new total.
     */
    public int sentDataSize; 
    /**
     * These two fields are static, so every instance shares the queue and the index. packetQueue
     * stays null until sendFirmwareDataToCache builds it, and writeNextPackets relies on that
     * having happened.
     */
    static ArrayList<byte []>packetQueue;
    /**
     * Position of the next packet to send; it is reset to 0 when the cache is built and when ff08
     * reports a final status.
     */
    public static int packetIndex;

    /**
     * Property names passed as the first argument of the indexed change events fired to registered
     * listeners.
     */
    public static final String nuvotonChipStatusKeyPathKVO = "nuvotonChipStatus";
    public static final String firmwareDataStatusKeyPathKVO = "firmwareDataStatus";
    public static final String firmwareCompleteStatusKeyPathKVO = "firmwareCompleteStatus";
    public static final String firmwareSentDataKeyPathKVO = "firmwareSentData";
    public static final String firmwareToChipKeyPathKVO = "firmwareToChip";

    /**
     * Registers the listener before anything can fire, zeroes the task counter, sets both firmware
     * statuses to ready and starts the notification chain. nuvotonChipStatus stays null until an
     * ff01 notification arrives.
     */
    public BRNuvotonBootloaderService( BluetoothLeService pBluetoothLeService, PropertyChangeListener propertyChangeListener, String pBluetoothDeviceAddress )
    {
        super("nuvotonBootloader",
                UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
        
        this.addPropertyChangeListener(propertyChangeListener);
        bleReady = 0; 
        firmwareDataStatus = kNuvotonFirmwareStatus_ready;
        firmwareCompleteStatus = kNuvotonFirmwareCompleteStatus_ready;
       
        // Only the first notification, ff0a, is enabled here; the others follow one per
        // descriptorHandler call.
        setNotifications(true);
    }

    
    @Override
    public void descriptorHandler(BluetoothGattDescriptor pdescriptor)
    {
        Log.d("BRNuvotonBootloaderService", "descriptorHandler(BluetoothGattDescriptor pdescriptor)" );
        // Each call enables the next notification in the order ff0a, ff08, ff05, so only one
        // request is made per descriptor callback. Calls after the third do nothing.
        setNotification();
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic)
    {
        byte[] values;

        Log.d("BRNuvotonBootloaderService", "notifyCharacteristicHandler pCharacteristic "+pCharacteristic );
        Log.d("BRNuvotonBootloaderService", "notifyCharacteristicHandler pCharacteristic "+pCharacteristic.getUuid().toString());

        if (pCharacteristic.getUuid().toString().equals("0000ff01-0000-1000-8000-00805f9b34fb"))
        {
            values = pCharacteristic.getValue();
            // A null or empty value is ignored, so the pending task is not completed and a waiting
            // checkbleReady runs until its timeout.
            if (values != null && values.length > 0) {
            	// Stored for readNuvotonChipStatus_im, which returns this field once its second
            	// wait ends.
            	nuvotonChipStatus = nuvotonBootloaderMode.getParamWithValue(values[0]);
        		completebleTask("kDeviceNuvotonBootloader_GetChipStatusCharacteristicUUID");
            }
        }

        else if (pCharacteristic.getUuid().toString().equals("0000ff06-0000-1000-8000-00805f9b34fb"))
        {
            values = pCharacteristic.getValue();
            if (values != null && values.length > 0)
            {
            	firmwareDataStatus = nuvotonFirmwareStatus.getParamWithValue(values[0]);
            	Log.d("BRNuvotonBootloaderService", "TransferFirmwareStatus ReadFirmwareDataStatus " +firmwareDataStatus);
            	// Completes the task registered by readFirmwareDataStatus.
            	completebleTask("kDeviceNuvotonBootloader_ReadFirmwareDataStatusCharacteristicUUID");
            }
        }
        
        else if (pCharacteristic.getUuid().toString().equals("0000ff05-0000-1000-8000-00805f9b34fb"))
        {
            values = pCharacteristic.getValue();
            if (values != null && values.length > 0)
            {
            	// This ff05 branch drives the transfer: it stores the new status, tells listeners,
            	// and chooses the next step from that status.
            	nuvotonFirmwareStatus newStatus = nuvotonFirmwareStatus.getParamWithValue(values[0]);
            	nuvotonFirmwareStatus old = firmwareDataStatus;

            	firmwareDataStatus = newStatus;
            	Log.d("BRNuvotonBootloaderService", "FirmwareSendStatus firmwareDataStatus "+firmwareDataStatus);
            	
            	
                // Notify anyone listening of the status change
                changes.fireIndexedPropertyChange(firmwareDataStatusKeyPathKVO, 1, old, firmwareDataStatus);
             
                Log.d("BRNuvotonBootloaderService", "TransferFirmwareStatus firmwareDataStatus "+firmwareDataStatus);
                
            	// HeaderOK answers the header written by sendFirmwareDataToCache and NextPacket
            	// asks for more data, so both send the next group of packets starting at
            	// packetIndex.
            	if (firmwareDataStatus.equals(kNuvotonFirmwareStatus_HeaderOK)) {
                    // Begin sending the packets at 'packetsNotificationInterval' of data
                    writeNextPackets();
                }
            	else  if (firmwareDataStatus.equals(kNuvotonFirmwareStatus_NextPacket)) {
                    // Continue sending the packets at 'packetsNotificationInterval' of data
                    writeNextPackets();
                }
                else if (newStatus.equals(kNuvotonFirmwareStatus_DataOK)) {
                    // All data has been received, write that will begin the firmware installation
                    writeFirmwareToNuvoton();
                }
                else if (newStatus.equals(kNuvotonFirmwareStatus_BadChecksum)) {
                    // Bad checksum and bad data only log; packetIndex and the queue stay as they
                    // are.
                    Log.d("BRNuvotonBootloaderService", "ERROR: Bad checksum");
                }
                else if (newStatus.equals(kNuvotonFirmwareStatus_BadData)) {
                	Log.d("BRNuvotonBootloaderService", "ERROR: Bad data");
                }
            }
        }
        else if (pCharacteristic.getUuid().toString().equals("0000ff08-0000-1000-8000-00805f9b34fb"))
        {
            values = pCharacteristic.getValue();
            if (values != null && values.length > 0)
            {
            	// The ff08 status is the final outcome of the install.
            	nuvotonFirmwareCompleteStatus newStatus = nuvotonFirmwareCompleteStatus.getParamWithValue(values[0]);
            	nuvotonFirmwareCompleteStatus old = firmwareCompleteStatus;
            	
            	firmwareCompleteStatus = newStatus;
            	
                // Notify anyone listening of the status change
            	Log.d("BRNuvotonBootloaderService", "FirmwareCompleteStatus firmwareCompleteStatus "+firmwareCompleteStatus);
            	changes.fireIndexedPropertyChange(firmwareCompleteStatusKeyPathKVO, 1, old, firmwareCompleteStatus);
            	
            	// Each of the three final outcomes resets packetIndex to 0; any other status value
            	// leaves it unchanged.
            	if (newStatus.equals(kNuvotonFirmwareCompleteStatus_Success)) {
            		Log.d("BRNuvotonBootloaderService", "Firmware update completed!");
                    packetIndex = 0;
            	} else if (newStatus.equals(kNuvotonFirmwareCompleteStatus_BadFirmwareData)) {
            		Log.d("BRNuvotonBootloaderService", "Firmware update failed: Bad firmware data");
                    packetIndex = 0;
            	} else if (newStatus.equals(kNuvotonFirmwareCompleteStatus_UpdateFailure)) {
            		Log.d("BRNuvotonBootloaderService", "Firmware update failed: Update failure");
                    packetIndex = 0;
            	}
            }
        }
        else if (pCharacteristic.getUuid().toString().equals("0000ff0a-0000-1000-8000-00805f9b34fb"))
        {
            Log.d("BRNuvotonBootloaderService", "writeFirmwareToNuvotonProgress ");
           	values = pCharacteristic.getValue();
            int value = 0;
            // Only a 4-byte value is decoded, little-endian like the header fields, so {0x10,
            // 0x27, 0, 0} gives 10000. Any other length reports 0.
            if (values.length == 4) {
            	value =
                        ((values[3] & 0xFF) << 24) |
                        ((values[2] & 0xFF) << 16) |
                        ((values[1] & 0xFF) << 8)  |
                        ((values[0] & 0xFF));
            }
            // The old count is kept so the event carries both the previous and the new byte
            // totals.
            int oldtransferred = firmwareToChip;
            firmwareToChip = value;
            changes.fireIndexedPropertyChange(firmwareToChipKeyPathKVO, 1, oldtransferred, firmwareToChip);
        }
       else  if (pCharacteristic.getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb"))
        {
        	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_RestartChipCharacteristicUUID");
        	// Completes the task added by restartNuvotonChipToMode.
        	completebleTask("kDeviceNuvotonBootloader_RestartChipCharacteristicUUID");
        }
       else  if (pCharacteristic.getUuid().toString().equals("0000ff07-0000-1000-8000-00805f9b34fb"))
        {
       	// No task is registered for ff07 or ff09 writes, so these branches only log. Calling
       	// completebleTask here would leave the counter negative, and checkbleReady would then wait
       	// until its timeout.
       	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_WriteFirmwareToNuvotonCharacteristicUUID");
            
        }
        else if (pCharacteristic.getUuid().toString().equals("0000ff03-0000-1000-8000-00805f9b34fb"))
        {
        	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
        
        	// Completes the header task added in sendFirmwareDataToCache.
        	completebleTask("kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
        }
        else if (pCharacteristic.getUuid().toString().equals("0000ff09-0000-1000-8000-00805f9b34fb"))
        {
        	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_TransferFirmwareDataCharacteristicUUID");
            
        }
    }

    /**
     * This method will query the chip to fetch the current state of the Nuvoton
     * chip.
     */
    public nuvotonBootloaderMode readNuvotonChipStatus_im()
    {
    	 Log.d("BRNuvotonBootloaderService", "readNuvotonChipStatus_im");
    	 // The first wait lets earlier tasks finish. The read then registers a task, and the
    	 // second wait lasts until the ff01 notification completes it. The returned field is the
    	 // one that notification wrote. Null means a wait timed out or no status has been read.
    	 if (checkbleReady()){
    		 readNuvotonChipStatus();
    	 }
    	 
    	 
    	 if (checkbleReady()){
    	
    		
    	    	Log.d("BRNuvotonBootloaderService", "nuvotonChipStatus_readingdone OK "+nuvotonChipStatus);
            	return nuvotonChipStatus;
    	 }
    	 else{
    	   	Log.d("BRNuvotonBootloaderService", "readNuvotonChipStatus_im null");
        	
    		return null;
    	}
    }
    
    
    /**
     * Sends the ff01 read and adds the task first, so the completebleTask in the notification has
     * a count to undo. If the service or the characteristic is missing, it returns before adding a
     * task, so the caller's second wait passes at once and returns the previous status.
     */
    private void readNuvotonChipStatus()
    {
    	Log.d("BRNuvotonBootloaderService", "readNuvotonChipStatus" );

        if (mBluetoothService == null) { return; }
          Log.d("BRNuvotonBootloaderService", "UUID.fromString(BluetoothRobotConstants.kDeviceNuvotonBootloader_GetChipStatusCharacteristicUUID "+UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb") );
           BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));

        if (characteristic == null) {
            Log.e("BRNuvotonBootloaderService", "This device does not support read NuvotonChipStatus");
            return;
        }
        int charaProp = characteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
        	Log.d("BRNuvotonBootloaderService", "charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 characteristic"+characteristic);
        	mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,true);
          	 addbleTask("kDeviceNuvotonBootloader_GetChipStatusCharacteristicUUID");
        } 
      
        mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
    }

            /**
             * This method will query the chip for the status of the firmware data.
             */
   public nuvotonFirmwareStatus readFirmwareDataStatus_im()
 {
	 	 Log.d("BRNuvotonBootloaderService", "readFirmwareDataStatus_im");
	 	 // This follows the same two-wait pattern as readNuvotonChipStatus_im, and here the ff06
	 	 // notification completes the task. Null comes back only when the second wait times out;
	 	 // otherwise the field is returned even if no read was sent.
	 	 if (checkbleReady()){
	 		readFirmwareDataStatus();  
      }
     
   	 if (checkbleReady()){
 		Log.d("BRNuvotonBootloaderService", "readFirmwareDataStatus_im OK");
 		return firmwareDataStatus;
 	 }
 	 else{
     	return null;
 	}    
 }
 
   /**
    * Sends the ff06 read with a task registered first, and the ff06 branch of
    * notifyCharacteristicHandler completes that task.
    */
   private void readFirmwareDataStatus()
    {
    	Log.d("BRNuvotonBootloaderService", "readFirmwareDataStatus" );

        if (mBluetoothService == null) { return; }
          Log.d("BRNuvotonBootloaderService", "UUID.fromString(BluetoothRobotConstants.kDeviceNuvotonBootloader_ReadFirmwareDataStatusCharacteristicUUID "+UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb") );
           BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb"));

        if (characteristic == null) {
            Log.e("BRNuvotonBootloaderService", "This device does not support read FirmwareDataStatus");
            return;
        }
        int charaProp = characteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
        	Log.d("BRNuvotonBootloaderService", "charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 characteristic"+characteristic);
        	mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,true);
     
        	addbleTask("kDeviceNuvotonBootloader_ReadFirmwareDataStatusCharacteristicUUID");
        } 
        mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
    }


    /**
     * Params:
     *      • value = the mode the Nuvoton chip should restart into.
    * This method will restart the chip.
    */
    public void restartNuvotonChipToMode(nuvotonBootloaderMode value)
    {
    	
        // Writes the single mode byte to ff02 without waiting. The registered task is completed by
        // the ff02 notification, so a later checkbleReady call waits until the restart is
        // acknowledged.
        if (mBluetoothService == null) { return; }

        BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));



        
        if (characteristic == null) {
            Log.d("BRNuvotonBootloaderService", "This device does not support restartNuvotonChipToMode");
            return;
        }

        Log.d("BRNuvotonBootloaderService", "value.getValue()"+value.getValue());
        
        int charaProp = characteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
        	  Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_RestartChipCharacteristicUUID set");
             mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,true);
             addbleTask("kDeviceNuvotonBootloader_RestartChipCharacteristicUUID");
        }
        
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, new byte[]{value.getValue()});
        
    
    
    }
  
               /**
                * This method splits the firmware data into packets kept in memory to be sent later,
                * and writes the transfer header (size, checksum and notification interval).
                * Params:
                *      • value(byte array) Firmware data
                */
    public void sendFirmwareDataToCache_im(byte [] value)
    {
    	 Log.d("BRNuvotonBootloaderService", "sendFirmwareDataToCache_im");
    	 // The cache is built only if pending tasks clear. On timeout nothing is cached, no header
    	 // is sent, and the caller is not told.
    	 if (checkbleReady()){
    		 sendFirmwareDataToCache(value);
   	 }
    }
    private void sendFirmwareDataToCache(byte [] value)
    {
    	Log.d("BRNuvotonBootloaderService", "sendFirmwareDataToCache(byte [] data)" );

        int chunkSize = BRNuvotonBootloaderService.bootloaderSendMaxChunkSize;
        int totalSize = value.length;
        int processedBytes = 0;
        // The index, the counters and a fresh queue are reset so a new image replaces any earlier
        // transfer. This happens before the service check, so the resets apply even when no header
        // can be written.
        BRNuvotonBootloaderService.packetIndex = 0;
        sentDataSize = 0;
        packetQueue = new ArrayList<byte[]>();
        firmwareSentData = 0;
        firmwareToChip = 0;
        // A do-while runs at least once, so an empty array yields one zero-length packet.
        do
        {
            int dataLeft = totalSize - processedBytes;
            int dataToCopy = dataLeft > chunkSize ? chunkSize : dataLeft;
            // Each packet is its own copy of a slice of the image, starting at processedBytes and
            // dataToCopy bytes long.
            ByteBuffer bb = ByteBuffer.wrap(value, processedBytes, dataToCopy);
            byte[] dst = new byte[dataToCopy];
            bb.get(dst, 0, dataToCopy);
            packetQueue.add(dst);
            processedBytes += dataToCopy;
        }
        while (processedBytes < totalSize);
        
        // Header layout: bytes 0-3 hold the total size and bytes 4-7 the checksum, both
        // little-endian, and byte 8 holds the packets per notification. For the image {0x01, 0x02,
        // 0xFF}, the size is {3,0,0,0}, the checksum 1+2+255=258 becomes {0x02,0x01,0,0}, and byte
        // 8 is 1.
        byte data[] = new byte[9];

        // Save the size
        byte[] sizeData = toBytes(totalSize);
        System.arraycopy(sizeData, 0, data, 0, 4);

        // Checksum is the sum of all firmware bytes
        int checksum = 0;
        for (int i = 0; i < totalSize; i++) {
            // Masking with 0xFF adds each byte as 0 to 255 instead of as a signed value. The int
            // sum wraps on overflow, and its low 32 bits are what gets sent.
            checksum += (value[i] & 0xFF);
        }

        byte[] checksumData = toBytes(checksum);

        System.arraycopy(checksumData, 0, data, 4, 4);
        byte[] notificationIntervalData = {(byte) (BRNuvotonBootloaderService.packetsNotificationInterval & 0xFF)};


        System.arraycopy(notificationIntervalData, 0, data, 8, 1);

 if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));



        if (characteristic == null) {
            Log.d("BRNuvotonBootloaderService","This device does not support write kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
            return;
        }

        int charaProp = characteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
             mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,true);
             addbleTask("kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
        }
        
        // The header write is not awaited; the chip's HeaderOK on ff05 starts the packet flow.
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, data);
 
       
        
      }

    /**
     * This method writes the next 'packetsNotificationInterval' packets from the packet queue
     * and reports the total bytes sent to listeners.
     **/
    public void writeNextPackets()
    {
    	// Sends up to packetsNotificationInterval packets to ff09, starting at packetIndex, and
    	// fires firmwareSentData after each one. It does nothing once every packet has been sent.
    	// It needs packetQueue, which sendFirmwareDataToCache builds.
    	Log.d("BRNuvotonBootloaderService", "BRNuvotonBootloaderService.packetIndex "+BRNuvotonBootloaderService.packetIndex);
    	Log.d("BRNuvotonBootloaderService", "packetQueue.size()"+packetQueue.size());
    	
    	if(BRNuvotonBootloaderService.packetIndex < packetQueue.size()){
    		   for (int i = 0; i < BRNuvotonBootloaderService.packetsNotificationInterval; i++) {
    			   byte[] values = packetQueue.get(BRNuvotonBootloaderService.packetIndex);
    			   sentDataSize += values.length;
    	// When the service is null, the write is skipped but the bytes are still counted and the
    	// index still advances. A missing ff09 characteristic instead returns before counting,
    	// which leaves packetIndex on the same packet.
    	if (mBluetoothService != null) {
        
            
        BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff09-0000-1000-8000-00805f9b34fb"));



        if (characteristic == null) {
            Log.d("BRNuvotonBootloaderService", "This device does not support Stop Transfer Characteristic");
            return;
        }

        int charaProp = characteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
             mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,true);
        }
        
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, values);
    	}
        
      int oldsentDataSize= firmwareSentData;
      firmwareSentData = sentDataSize;
      changes.fireIndexedPropertyChange(firmwareSentDataKeyPathKVO, 1, oldsentDataSize, firmwareSentData);
  	Log.d("BRNuvotonBootloaderService", "changes.fireIndexedPropertyChange "+oldsentDataSize+" "+firmwareSentData);
           
        // The index advances after the write, so the next NextPacket notification continues with
        // the following packet.
        BRNuvotonBootloaderService.packetIndex++;

 
       	if (BRNuvotonBootloaderService.packetIndex >= packetQueue.size())
            	Log.d("BRNuvotonBootloaderService", "Firmware send to BLE completed");
    		   }
   	}
   	Log.d("BRNuvotonBootloaderService", "this.sentDataSize "+sentDataSize+" packetQueue.size()*20 "+packetQueue.size()*20);
}
    
    /**
     * This method stops the transfer of data to the BLE device.
     */
    public void stopTransfer()
    {
   
        // Writes the single byte 1 to ff04. No task is registered, so nothing waits for a reply.
        if (mBluetoothService == null) { return; }
        
        BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb"));



        if (characteristic == null) {
            Log.d("BRNuvotonBootloaderService", "This device does not support Stop Transfer Characteristic");
            return;
        }

        int charaProp = characteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
             mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,true);
        }
        
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, new byte[]{1});
    }
    

    /**
     * This method will instruct the chip to begin writing the firmware to its primary block. This method
     * must be called before the BLE device will reset and have updated its firmware.
     */
    public void writeFirmwareToNuvoton()
    {
      
        // Writes 1 to ff07 to start the install; the ff05 branch calls this on DataOK. Progress
        // and the final result are then handled by the ff0a and ff08 branches of
        // notifyCharacteristicHandler.
        if (mBluetoothService == null) { return; }
        
        BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb"));



        if (characteristic == null) {
            Log.d("BRNuvotonBootloaderService", "This device does not support write Firmware To Nuvotonr Characteristic");
            return;
        }

        int charaProp = characteristic.getProperties();

        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
             mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,true);
        }
        
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, new byte[]{1});
    }
    
    /*
     * This method will convert Bytes to Hex String
     */
    public static String bytesToHex(byte[] bytes) {
      // Adding 0x100 makes each byte three hex digits, and substring(1) drops the leading one, so
      // 0x0A becomes "10a" and then "0a". The output is lowercase with two characters per byte,
      // and it is empty for an empty array.
      String hex = "";
      for (int i = 0; i < bytes.length; i++) {
    	  hex = hex + Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
      }
      return hex;
      
    }
    
    
    /*
     * This method will wait while BLE tasks are pending, polling every 100 ms.
     * Gives up after 100 polls, resets the counter and returns false.
     */
    
    
    volatile int bleReady;
    /**
     * Blocks the calling thread while bleReady is nonzero. n counts polls, so the 101st check
     * gives up after 100 sleeps of 100 ms, about 10 seconds; it then zeroes the counter so later
     * waits start fresh and returns false. An interrupt is printed and the loop keeps polling.
     */
    private boolean checkbleReady(){
    	Log.d("BRNuvotonBootloaderService", "hit bleReady");
    	int n = 0;
    	while(bleReady!=0){
   		 n++;
   		 try {
        	if(n>100){
        		bleReady=0;
            	Log.d("BRNuvotonBootloaderService", "error bleReady");
        		return false;
        	}
	  Thread.sleep(100);
	  Log.d("BRNuvotonBootloaderService","Check bleReady"+bleReady);
	} catch (InterruptedException e) {
	  e.printStackTrace();
	}
   	}
   
   	return true;
   }
    
    /*
     * This method will add bleTask when its busy
     * Params:
     * 		String taskName, to identify the task which is added.
     */
    
    private synchronized void addbleTask(String name){
    	// Both counter updates are synchronized because incrementing a volatile field is not
    	// atomic, so concurrent add and complete calls could otherwise lose a change.
    	bleReady=bleReady+1;
    	Log.d("BRNuvotonBootloaderService", "addbleTask "+name+" current task "+bleReady);
    }
    
 private synchronized void completebleTask(String name){
	 bleReady=bleReady-1;
	 Log.d("BRNuvotonBootloaderService", "completebleTask "+name+" current task "+bleReady);
	   
 }
    
    
    private void setNotifications(boolean value)
    {
    	 // Restarts the chain at the first characteristic and records whether the chain enables or
    	 // disables notifications.
    	 notifyindex = 0;
        notifyenabled = value;
        setNotification();
    }
   
    private void setNotification()
    {
    	BluetoothGattCharacteristic characteristic;
    	Log.d("BRNuvotonBootloaderService", "private void setNotification() notifyindex "+notifyindex );
        if (mBluetoothService == null) { return; }
        // Indexes 0 to 2 pick the characteristic. The index advances only after a request is made,
        // so each descriptorHandler call moves one step. A null service returns without advancing.
        switch (notifyindex)
        {
        case 0: // FirmwareSendProgress
        	characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff0a-0000-1000-8000-00805f9b34fb"));
        	break;
        case 1: // FirmwareCompleteStatus
        	characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff08-0000-1000-8000-00805f9b34fb"));
        	break;
        case 2: // FirmwareSendStatus
        	characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb"));
        	break;
        default:
        	return;
        }
        
        mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress,notifyenabled);
        notifyindex++;
    }
   
    /* 
     * Helper method. Converts an integer value to a little-endian 4 byte array.
     * Params:
     * 		int value, for conversion
     * 
     */
    private byte[] toBytes(int i)
    {
      // Little-endian, so 0x12345678 gives {0x78,0x56,0x34,0x12}. This is the same byte order the
      // ff0a branch decodes.
      byte[] result = new byte[4];

      result[3] = (byte) ((i >> 24) & 0xFF);
      result[2] = (byte) ((i >> 16) & 0xFF);
      result[1] = (byte) ((i >> 8) & 0xFF);
      result[0] = (byte) ((i >> 0) & 0xFF);

      return result;
    }
    
}
