package com.cyvetro.bluetoothrobotcontrollib;

import java.util.ArrayList;

/**
 * A command byte and its payload. On the wire it is [cmd, data...], with no length and no
 * checksum.
 */
public class RobotCommand {

    private byte cmdByte;
    private ArrayList<Byte> dataArray = new ArrayList<Byte>();

    public static RobotCommand create(byte cmd, byte... data) {
        RobotCommand command = new RobotCommand();
        command.cmdByte = cmd;
        for (byte b : data) {
            command.dataArray.add(b);
        }
        return command;
    }

    /**
     * Returns null for a null or empty array.
     */
    public static RobotCommand commandFromByteArray(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        RobotCommand command = new RobotCommand();
        command.cmdByte = data[0];
        for (int i = 1; i < data.length; i++) {
            command.dataArray.add(data[i]);
        }
        return command;
    }

    public byte getCmdByte() {
        return cmdByte;
    }

    public ArrayList<Byte> getDataArray() {
        return dataArray;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[dataArray.size() + 1];
        bytes[0] = cmdByte;
        for (int i = 0; i < dataArray.size(); i++) {
            bytes[i + 1] = dataArray.get(i);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits per byte, separated by spaces: {0x0C, 0xF0} gives "0C F0".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
