package com.cyvetro.bluetoothrobotcontrollib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One advertising data structure of a scan record: [length][type][data], where length counts the
 * type byte and the data.
 */
public class AdRecord {

    private int mLength;
    private int mType;
    private byte[] mData;

    public AdRecord(int length, int type, byte[] data) {
        mLength = length;
        mType = type;
        mData = data;
    }

    public int getLength() {
        return mLength;
    }

    /**
     * Unsigned, so the manufacturer specific record reads as 0xFF.
     */
    public int getType() {
        return mType;
    }

    public byte[] getmData() {
        return mData;
    }

    /**
     * Parsing stops at a zero length (the padding after the last record) or at a record that runs
     * past the end. A null record gives an empty list.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<AdRecord>();
        if (scanRecord == null) {
            return records;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            records.add(new AdRecord(length, type, data));
            index += 1 + length;
        }
        return records;
    }
}
