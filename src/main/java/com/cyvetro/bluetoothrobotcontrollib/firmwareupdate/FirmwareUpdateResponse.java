/*
 * Parses a device reply to a firmware-update command. The reply's 16 ASCII Base64 bytes are
 * decoded to 12 raw bytes. The first four bytes give a 16-bit packet number and a 16-bit ack
 * checksum, and the remaining eight are read little-endian into whichever fields the given
 * command's reply carries. The layout is chosen from the command code the caller passes in, not
 * read from the reply. Any failed check sets isRubbishData and returns early, leaving the later
 * fields at their defaults, so callers should test that flag before reading them.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class FirmwareUpdateResponse extends FirmwareUpdateCommand 
{
	/**
	 * The decoded reply is a 4-byte header plus 8 payload bytes; 12 bytes Base64-encode to exactly
	 * 16 characters.
	 */
	public static int kFirmwareResponseDecodedCommandSize = 12;
	public static int kFirmwareResponseEncodedCommandSize = 16;
	
	public int syncedPacketNumber;
	
	public int ackChecksum;
	public int config0;
	public int config1;
	public int deviceId;
	public int apRomLength;

	// firmware version data
	public byte firmwareDateYear;
	public byte firmwareDateMonth;
	public byte firmwareDateDay;
	public byte firmwareVerRevision;
	
	// boot mode
	public kISPFlashModeValue bootMode;

	/**
	 * Every validation failure in the parsing constructor sets this flag; fields after the failing
	 * step keep their defaults.
	 */
	public boolean isRubbishData = false; // if receiving response with invalid value, mark it as rubbish.

	/**
	 * Reuses the command encoder, so this builds an outgoing-style 136-byte packet instead of
	 * parsing a reply.
	 */
	public FirmwareUpdateResponse(kISPCmdValue cmd, int packetNumber, byte[] rawData) {
		super(cmd, packetNumber, rawData);
	}

	// actual code of FirmwareUpdateResponse with base64encoded data string; must init with this one.
	public FirmwareUpdateResponse(byte[] base64ResponseData, String encodingType, kISPCmdValue cmdValue) 
	{
		// This constructor implicitly uses the empty superclass constructor, so commandData and
		// commandChecksum stay unset and rawData later holds the 12 decoded bytes.
		this.cmdValue = cmdValue;

		// The length is checked before decoding, so a reply of any other size is rejected without
		// being decoded.
		if(base64ResponseData == null || base64ResponseData.length != kFirmwareResponseEncodedCommandSize) {
			Log.e("Bootloader", "FirmwareUpdateResponse base64ResponseData == null");
			this.isRubbishData = true;
			return;
		}

		this.asciiBase64EncodedData = base64ResponseData;

		try {
			// An unknown encodingType leaves base64String null, and the next check treats that as
			// rubbish.
			this.base64String = new String(this.asciiBase64EncodedData, encodingType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (base64String == null || base64String.length() == 0) {
			Log.e("Bootloader", "FirmwareUpdateResponse base64String == null");
			this.isRubbishData = true;
			return;
		}

		byte[] decodedData;
		try {
			// Malformed Base64 throws IllegalArgumentException, which is caught and turned into
			// rubbish.
			decodedData = Base64.decode(this.base64String, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			Log.e("Bootloader", "FirmwareUpdateResponse base64String is not Base64");
			this.isRubbishData = true;
			return;
		}

		if (decodedData.length != kFirmwareResponseDecodedCommandSize) {
			Log.e("Bootloader", "FirmwareUpdateResponse decodedData.length != kFirmwareResponseDecodedCommandSize" );
			this.isRubbishData = true;
			return;
		}

		this.rawData = decodedData;
		
		StringBuilder logBuilder = new StringBuilder();
		for (byte b : decodedData) {
			logBuilder.append(String.format("%02X ", b));
		}
		Log.d("Bootloader", "Base64 decoded data: (" + decodedData.length + " bytes) " + logBuilder.toString());
		
		ByteBuffer baByteBuffer = ByteBuffer.allocate(decodedData.length).order(ByteOrder.LITTLE_ENDIAN);
		baByteBuffer.put(decodedData);
		// The payload follows the 4-byte header and is little-endian like it.
		((Buffer) baByteBuffer).position(4);
		
		// Each value is only 16 bits, low byte first: the bytes 34 12 give 0x1234, which is 4660.
		// Bytes 4 to 11 form the payload.
		packetNumber = ((decodedData[1]&0xFF) << 8) | (decodedData[0]&0xFF); 
		ackChecksum = ((decodedData[3]&0xFF) << 8) | (decodedData[2]&0xFF);
		Log.d("Bootloader", "FirmwareUpdateResponse packetNumber = " + packetNumber + ", ackChecksum = " + ackChecksum);
		
		// No case reads past the 8 payload bytes: ReadConfig uses all eight, the other cases use
		// four or none, and codes not listed read nothing.
		switch (cmdValue) 
		{
			case kISPCmd_Connect:
			case kISPCmd_PlaySound:
			case kISPCmd_WriteChecksum:
			case kISPCmd_Disconnect:
			case kISPCmd_RunAprom:
			case kISPCmd_RunLdrom:
			case kISPCmd_Reset:
			case kISPCmd_SetBaudRate:
				// nothing to do in these cmds
				
				break;
			case kISPCmd_SyncPacketNumber:
				syncedPacketNumber = baByteBuffer.getInt();
				// Don't touch anything here; already pulled off packetNumber in the top operations
				break;
			case kISPCmd_ReadConfig:
				config0 = baByteBuffer.getInt();
				config1 = baByteBuffer.getInt();
				break;
			case kISPCmd_GetDeviceId:
				deviceId = baByteBuffer.getInt();
				break;
			case kISPCmd_GetFirmwareVersion:
				firmwareDateYear = baByteBuffer.get();			// firmwareDateYear
				firmwareDateMonth = baByteBuffer.get();			// firmwareDateMonth
				firmwareDateDay = baByteBuffer.get();			// firmwareDateDay
				firmwareVerRevision = baByteBuffer.get();		// firmwareVerRevision;
				break;
			case kISPCmd_UpdateAprom:
			case kISPCmd_UpdateDataFlash:
				totalLengthChecksum = baByteBuffer.getInt();
				break;
			case kISPCmd_GetFlashMode:
				// A mode value with no match gives a null bootMode, which bootModeString reports
				// as Unknown.
				bootMode = kISPFlashModeValue.getParamWithValue(baByteBuffer.getInt());
				break;
		default:
			break;
		}
	}

	// public function for convenient creation of different types of FirmwareUpdateResponse
	public static FirmwareUpdateResponse responseWithBase64EncodedData(byte[] base64ResponseData, kISPCmdValue cmdValue) 
	{
		return new FirmwareUpdateResponse(base64ResponseData, "US-ASCII", cmdValue);
	}

	public Date firmwareVerDate() 
	{
		Calendar calendar = Calendar.getInstance();

		// The year byte is an offset from 2000.
		calendar.set(firmwareDateYear + 2000, firmwareDateMonth, firmwareDateDay, 0, 0);
		return calendar.getTime();
	}

	public String bootModeString() 
	{
		if (bootMode == null) {
			return "Unknown";
		}
		switch (bootMode) {
		case kISPFlashMode_Aprom:
			return "APRom";
		case kISPFlashMode_Ldrom:
			return "LDRom";
		default:
			return "Unknown";
		}
	}
	
	/**
	 * Reads the int's 32 bits as unsigned, so -1 becomes 4294967295.
	 */
	public static long getUnsignedInt(int x) 
	{
		return (long) x & 0xffffffffL;
	}
}
