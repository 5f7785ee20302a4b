package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * A command flagged as extended, where parentCommand records which command its payload continues.
 */
public class FirmwareUpdateExtendedCommand extends FirmwareUpdateCommand 
{
	/**
	 * 64 KB cap; updateApromCommandArrayWithData crops larger images to this size.
	 */
	public static final int kFirmwareMaxAPRomTotalSize = 1024*64;
	/**
	 * The first packet's 128-byte payload also holds the start address and total length, 4 bytes
	 * each, leaving 120 bytes for data.
	 */
	public static final int kFirmwareAPRomFirstChunkSize = 128 - 8;
	public static final int kFirmwareAPRomExtraChunkSize = 128;
	
	public kISPCmdValue parentCommand;
	public int packetCount;
	
	/**
	 * Builds a fresh frame from cmdValue, packetNumber and commandData. Other fields of the
	 * source, such as totalLengthChecksum, are not carried over.
	 */
	public static FirmwareUpdateExtendedCommand extendedCommandWithCommand(FirmwareUpdateCommand command) {
		return new FirmwareUpdateExtendedCommand(command.cmdValue, command.packetNumber, command.commandData);
	}
	
	public static FirmwareUpdateExtendedCommand commandWithValue(kISPCmdValue cmd, kISPCmdValue parentCmd, int packetNumber, int int1, int int2, byte[] rawData)
	{
		FirmwareUpdateExtendedCommand command = extendedCommandWithCommand(FirmwareUpdateCommand.commandWithValue(cmd, packetNumber, int1, int2, rawData));
		command.parentCommand = parentCmd;
		
		return command;
	}
	
	// parentCmd is the command continued by a kISPCmd_ExtendedPacket, such as kISPCmd_UpdateAprom.
	// rawData must exclude the command part and PacketNumber part, rawData length shouldn't exceed 128 bytes.
	public static FirmwareUpdateExtendedCommand extendedCommandWithValue(kISPCmdValue cmd, kISPCmdValue parentCmd, int packetNumber, byte[] rawData)
	{
		FirmwareUpdateExtendedCommand command = extendedCommandWithCommand(FirmwareUpdateCommand.commandWithValue(cmd, packetNumber, rawData));
		command.parentCommand = parentCmd;
		
		return command;
	}
	
	public FirmwareUpdateExtendedCommand(kISPCmdValue cmd, int packetNumber, byte[] cmdData) 
	{
		super(cmd, packetNumber, cmdData);
		
	}
	
	@Override
	public boolean isExtendedCommand() {
		return true;
	}
	
	/*
	 * This function is used by the calling class to automatically creates a first and the follow-up extended commands 
	 * for the firmware aprom update. The original command with kISPCmd_UpdateAprom will take in the first cmdData of 
	 * 120 bytes long; The follow up commands with kISPCmd_ExtendedPacket will take in the rest of rawData, 128 bytes each, 
	 * the number of follow-up commands depend on the length of rawData passed in.
	 */
	
	public static ArrayList<FirmwareUpdateCommand> updateApromCommandArrayWithData(byte[] rawData, int packetNumber, int startAddress) 
	{
		// Cropping happens before dataLength is taken. Both the length sent in the first command
		// and the checksum then cover only the first 64 KB.
		if (rawData.length > kFirmwareMaxAPRomTotalSize)
		{
			// This is used for cropping the data into the defined size, shouldn't be used in normal cases
			ByteArrayBuffer temp = new ByteArrayBuffer(rawData.length);
			temp.append(rawData, 0, rawData.length);
			temp.setLength(kFirmwareMaxAPRomTotalSize);
			rawData = temp.toByteArray();
		}
		
		ArrayList<FirmwareUpdateCommand> commandArray = new ArrayList<FirmwareUpdateCommand>();
		int dataLength = rawData.length;
		
		int offset = 0;
		// For example, 1000 bytes go out as 120 in the UpdateAprom command, then six
		// ExtendedPackets of 128 and one of 112, 8 commands in all.
		int preTransmitChunkLength = kFirmwareAPRomFirstChunkSize; // default = 120
		
		ByteArrayBuffer preTransmitChunkData = new ByteArrayBuffer(preTransmitChunkLength);
		offset += Math.min(preTransmitChunkLength, dataLength);
		
		if (dataLength > preTransmitChunkLength) {
			preTransmitChunkData.append(rawData, 0, preTransmitChunkLength);
		} else {
			preTransmitChunkData.append(rawData, 0, dataLength);
		}

		byte[] preTransmitBytes = preTransmitChunkData.toByteArray();
		
		StringBuilder logBuilder = new StringBuilder();
		if (preTransmitBytes != null) {
			for (byte b : preTransmitBytes) {
				logBuilder.append(String.format("%02X ", b));
			}
		}
		Log.d("Bootloader", "First packet data: " + logBuilder.toString());
		Log.d("Bootloader", "startAddress = " + startAddress + ", length = " + dataLength);

		FirmwareUpdateCommand preTransmitCmd = commandWithValue(kISPCmdValue.kISPCmd_UpdateAprom, packetNumber, startAddress, dataLength, preTransmitChunkData.toByteArray());
		// This is the 16-bit sum of the whole image, not of this packet, and every command in the
		// array carries the same value.
		preTransmitCmd.totalLengthChecksum = calculateChecksumForData(rawData, true);
		
		commandArray.add(preTransmitCmd);
		// With a starting packetNumber of 1, UpdateAprom uses 1 and the extended packets use 3, 5,
		// 7 and so on.
		packetNumber++;
		
		int chunkLength;
		
		// The body runs at least once, so 120 bytes or fewer still yield one empty ExtendedPacket.
		do {
			// packet numbers advance by two per extended packet
			packetNumber++;

			chunkLength = dataLength - offset;
			chunkLength = (chunkLength > kFirmwareAPRomExtraChunkSize) ? kFirmwareAPRomExtraChunkSize : chunkLength;
			
			ByteArrayBuffer chunkData = new ByteArrayBuffer(chunkLength);
			chunkData.append(rawData, offset, chunkLength);
			
			byte[] chunkBytes = chunkData.toByteArray(); // to be used below
			
			offset += chunkLength;
			
			FirmwareUpdateExtendedCommand command = extendedCommandWithValue(kISPCmdValue.kISPCmd_ExtendedPacket, kISPCmdValue.kISPCmd_UpdateAprom, packetNumber, chunkBytes);
			command.totalLengthChecksum = calculateChecksumForData(rawData, true);
			commandArray.add(command);
			// packetCount is the 1-based position in the array, so the first extended packet gets
			// 2.
			command.packetCount = commandArray.size();
			packetNumber++;
			
		} while (offset < dataLength);

		return commandArray;
	}

	/**
	 * Same layout as the APROM variant, but with kISPCmd_UpdateDataFlash, no 64 KB crop and
	 * different packet numbering.
	 */
	public static ArrayList<FirmwareUpdateCommand> updateFlashDataCommandArrayWithData(byte[] rawData, int packetNumber, int startAddress) 
	{
		ArrayList<FirmwareUpdateCommand> commandArray = new ArrayList<FirmwareUpdateCommand>();
		int dataLength = rawData.length;
		
		int offset = 0;
		
		int preTransmitChunkLenght = kFirmwareAPRomFirstChunkSize;
		ByteArrayBuffer preTransmitChunkData = new ByteArrayBuffer(preTransmitChunkLenght);
		offset += Math.min(preTransmitChunkLenght, dataLength);
		if (dataLength > preTransmitChunkLenght) {
			preTransmitChunkData.append(rawData, 0, preTransmitChunkLenght);
		} else {
			preTransmitChunkData.append(rawData, 0, dataLength);
		}
		
		FirmwareUpdateCommand preTransmitCmd = commandWithValue(kISPCmdValue.kISPCmd_UpdateDataFlash, packetNumber, startAddress, dataLength, preTransmitChunkData.toByteArray());
		preTransmitCmd.totalLengthChecksum = calculateChecksumForData(rawData, true);
		
		// No increment here, so the extended packets use packetNumber+1, +3, +5 and so on, one
		// lower than in the APROM variant.
		commandArray.add(preTransmitCmd);
		
		int count = 1;
		int chunkLength;
		byte[] chunkBytes;
		
		do {
			packetNumber++;

			chunkLength = dataLength - offset;
			chunkLength = (chunkLength > kFirmwareAPRomExtraChunkSize) ? kFirmwareAPRomExtraChunkSize : chunkLength;
			
			ByteArrayBuffer chunkData = new ByteArrayBuffer(chunkLength);
			chunkData.append(rawData, offset, chunkLength);
			
			chunkBytes = chunkData.toByteArray();
			
			offset += chunkLength;
			
			FirmwareUpdateExtendedCommand command = extendedCommandWithValue(kISPCmdValue.kISPCmd_ExtendedPacket, kISPCmdValue.kISPCmd_UpdateDataFlash, packetNumber, chunkBytes);
			++count;
			command.totalLengthChecksum = calculateChecksumForData(rawData, true);
			// count starts at 1 for the first command, giving the same packetCount values as the
			// APROM variant's list position.
			command.packetCount = count;
			commandArray.add(command);
			packetNumber++;
			
		} while (offset < dataLength);
		
		return commandArray;
	}
	
	
}
