/*
 * Builds fixed-size firmware-update command packets. Each factory overload packs zero to three
 * ints, and optionally extra bytes, into a little-endian payload. The constructor then puts the
 * command code and packet number in front of that payload, pads or cuts the result to 136 bytes,
 * sums the bytes into a checksum, and Base64-encodes the packet as ASCII bytes. All encoding
 * happens in the constructor, so changing commandData afterwards does not update rawData or the
 * encoded bytes. The no-argument constructor leaves every field unset for subclasses that fill
 * them in themselves.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.http.util.ByteArrayBuffer;

public class FirmwareUpdateCommand 
{
	/**
	 * 136 raw bytes: a 4-byte command code, a 4-byte packet number and up to 128 payload bytes.
	 */
	protected static final int kFirmwareDecodedCommandSize = 136;
	/**
	 * The Base64 length of 136 bytes without line breaks: 136/3 rounds up to 46 groups of 4
	 * characters, which is 184.
	 */
	protected static final int kFirmwareEncodedCommandSize = 184;
	
	/**
	 * Each packet starts with one of these codes as its first 4 bytes, taken from getValue.
	 */
	public enum kISPCmdValue 
	{
	    kISPCmd_Error(0x11111111),
	    kISPCmd_ExtendedPacket(0),
	    kISPCmd_PlaySound(0x4d),
	    kISPCmd_Connect(0xAE),
	    kISPCmd_Disconnect(0xAF),
	    kISPCmd_UpdateAprom(0xA0),
	    kISPCmd_ReadConfig(0xA2),
	    kISPCmd_SyncPacketNumber(0xA4),
	    kISPCmd_GetFirmwareVersion(0xA6),
	    kISPCmd_GetDeviceId(0xB1),
	    kISPCmd_UpdateDataFlash(0xC3),
	    kISPCmd_RunAprom(0xAB),
	    kISPCmd_RunLdrom(0xAC),
	    kISPCmd_Reset(0xAD),
	    kISPCmd_WriteChecksum(0xC9),
	    kISPCmd_GetFlashMode(0xCA),
	    kISPCmd_SetBaudRate(0xFE);
		
		int value;
	
		kISPCmdValue(int value) { this.value = value; }
		public int getValue() { return value; }
	};
	
	public enum kISPFlashModeValue 
	{
	    kISPFlashMode_Aprom(0x01),
	    kISPFlashMode_Ldrom(0x02);
		
		int value;
	
		kISPFlashModeValue(int value) { this.value = value; }
		public int getValue() { return value; }
		
		/**
		 * Does a linear search and returns null when no mode matches the code, so callers must
		 * handle null.
		 */
		public static kISPFlashModeValue getParamWithValue(int iVal) {
			for(kISPFlashModeValue mode : kISPFlashModeValue.values()) {
				if(mode.value == iVal) {
					return mode;
				}
			}
			return null;
		}
	};
	
	public int packetNumber;
	/**
	 * The sum of all 136 raw bytes, set by the constructor.
	 */
	protected int commandChecksum;
	/**
	 * The constructor leaves this at 0; callers set it, or it is parsed from a response, and
	 * toString shows it only when it is positive.
	 */
	protected int totalLengthChecksum;
	
	public byte[] commandData;
	
	protected byte[] rawData;
	protected String base64String;
	
	public byte[] asciiBase64EncodedData;
	public kISPCmdValue cmdValue;
	
	// public function for convenient creation of different types of FirmwareUpdateCommand
	public static FirmwareUpdateCommand commandWithValue(kISPCmdValue cmd, int packetNumber) {
		return new FirmwareUpdateCommand(cmd, packetNumber, null);
	}
	
	public static FirmwareUpdateCommand commandWithValue(kISPCmdValue cmd, int packetNumber, byte[] cmdData) {
		return new FirmwareUpdateCommand(cmd, packetNumber, cmdData);
	}
	
	/**
	 * The payload is the int in little-endian order, so 0x01020304 becomes the bytes 04 03 02 01.
	 */
	public static FirmwareUpdateCommand commandWithValue(kISPCmdValue cmd, int packetNumber, int intData) 
	{
		ByteArrayBuffer cmdData = new ByteArrayBuffer(4); // need to pack it in
		
		byte[] tempIntBytes = ByteBuffer.allocate(4).putInt(intData).array(); // byte order is incorrect; need to convert it before adding into cmdData
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		return new FirmwareUpdateCommand(cmd, packetNumber, cmdData.toByteArray());
	}
	
	/**
	 * Writes the two ints little-endian, the first int first, giving an 8-byte payload.
	 */
	public static FirmwareUpdateCommand commandWithValue(kISPCmdValue cmd, int packetNumber, int int1, int int2) 
	{
		ByteArrayBuffer cmdData = new ByteArrayBuffer(8); // need to pack it in
		
		byte[] tempIntBytes = ByteBuffer.allocate(4).putInt(int1).array(); // byte order is incorrect; need to convert it before adding into cmdData
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		tempIntBytes = ByteBuffer.allocate(4).putInt(int2).array();
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		return new FirmwareUpdateCommand(cmd, packetNumber, cmdData.toByteArray());
	}
	
	public static FirmwareUpdateCommand commandWithValue(kISPCmdValue cmd, int packetNumber, int int1, int int2, int int3) 
	{
		ByteArrayBuffer cmdData = new ByteArrayBuffer(12); // need to pack it in
		
		byte[] tempIntBytes = ByteBuffer.allocate(4).putInt(int1).array();
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		tempIntBytes = ByteBuffer.allocate(4).putInt(int2).array();
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		tempIntBytes = ByteBuffer.allocate(4).putInt(int3).array();
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		return new FirmwareUpdateCommand(cmd, packetNumber, cmdData.toByteArray());
	}
	
	/**
	 * Writes two little-endian ints and then rawData unchanged; rawData must not be null, because
	 * its length is read first.
	 */
	public static FirmwareUpdateCommand commandWithValue(kISPCmdValue cmd, int packetNumber, int int1, int int2, byte[] rawData)
	{
		ByteArrayBuffer cmdData = new ByteArrayBuffer(8+rawData.length); // need to pack it in
		
		byte[] tempIntBytes = ByteBuffer.allocate(4).putInt(int1).array();
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		tempIntBytes = ByteBuffer.allocate(4).putInt(int2).array();
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			cmdData.append(tempIntBytes, i, 1);
		}
		
		cmdData.append(rawData, 0, rawData.length);
		
		return new FirmwareUpdateCommand(cmd, packetNumber, cmdData.toByteArray());
	}
	
	/**
	 * Leaves rawData, checksum and encoded data unset, so the subclass must fill them itself.
	 */
	public FirmwareUpdateCommand() 
	{
		
	}
	
	public FirmwareUpdateCommand(kISPCmdValue cmd, int packetNumber, byte[] cmdData) 
	{
		cmdValue = cmd;
		this.packetNumber = packetNumber;
		this.commandData = cmdData;
				
		Log.d("Bootloader", "Start process firmwareUpdateCommand");
		
		// A capacity of 136 matters here: the zero-filled backing array supplies the padding when
		// setLength later grows the length.
		ByteArrayBuffer data = new ByteArrayBuffer(kFirmwareDecodedCommandSize);
		byte[] tempIntBytes = ByteBuffer.allocate(4).putInt(cmdValue.getValue()).array(); // byte order is incorrect; need to convert it before adding into cmdData
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			data.append(tempIntBytes, i, 1);
		}
		
		tempIntBytes = ByteBuffer.allocate(4).putInt(packetNumber).array();
		for (int i = tempIntBytes.length-1; i >= 0; i--) {
			data.append(tempIntBytes, i, 1);
		}
		
		// A null or empty payload leaves only the 8-byte header.
		if(cmdData != null && cmdData.length > 0) {
			data.append(cmdData, 0, cmdData.length);
		}
		
		// A payload over 128 bytes is cut off here, not rejected.
		data.setLength(kFirmwareDecodedCommandSize); // Always should be 136 bytes in length for command packet
		
		rawData = data.toByteArray();
		// The checksum is taken after padding, so it covers the full 136 bytes; the zero padding
		// adds nothing to it.
		commandChecksum = this.calculateChecksum();
		
		base64String = Base64.encodeToString(rawData, Base64.NO_WRAP); // Flag value = '2'
		
		try {
			asciiBase64EncodedData = base64String.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			asciiBase64EncodedData = null;
		}
		
	}
	
	protected int calculateChecksum() {
		return calculateChecksumForData(rawData);
	}
	
	/**
	 * The extended-packet subclass overrides this to return true.
	 */
	public boolean isExtendedCommand() {
		return false;
	}
	
	// Iterate through the command byte array to get the sum total
	public static int calculateChecksumForData(byte[] data) {
		return calculateChecksumForData(data, false);
	}
	
	/**
	 * Bytes are summed as unsigned values from 0 to 255, so FF 01 gives 256, not 0. With the flag
	 * set only the low 16 bits remain, so 70000 becomes 4464.
	 */
	public static int calculateChecksumForData(byte[] data, boolean cutOffLargerThan16Bit) {
		int sum = 0;
		for(int i=0; i<data.length; i++)
			sum += (data[i] & 0xFF); // to convert Java signed byte int a (pseudo) unsigned int.
		
		return cutOffLargerThan16Bit ? (sum & 0xFFFF) : sum;
	}
	
	@Override
	public String toString()
	{
		// Builds a hex dump with a trailing space after each byte; a null rawData, as left by the
		// no-argument constructor, gives an empty dump.
		StringBuilder rawDataBuilder = new StringBuilder();
		if (rawData != null) {
			for (byte b : rawData) {
				rawDataBuilder.append(String.format("%02X ", b));
			}
		}
		
		return "FirmwareUpdateCommand\n{\n" +
				"Type: " + cmdValue + "\n" +
				"PacketNumber: " + packetNumber + "\n" +
				"Checksum: " + commandChecksum +
				(totalLengthChecksum > 0 ? "\ntotalLengthChecksum: " + totalLengthChecksum : "") + "\n" +
				"raw data(" + (rawData != null ? rawData.length : 0) + " bytes): " + rawDataBuilder.toString() + "\n" +
				"Base64Data(" + (asciiBase64EncodedData != null ? asciiBase64EncodedData.length : 0) + " bytes): " + base64String + "\n" +
				"asciiBase64EncodedData: " + "\n" +
				"}";
	}
}
