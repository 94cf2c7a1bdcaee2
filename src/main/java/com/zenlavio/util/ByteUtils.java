package com.zenlavio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

public class ByteUtils {

    /**
     * Reads bytes 0-7 as the most significant long and bytes 8-15 as the least, both big-endian.
     * Null input gives null. Fewer than 16 bytes also gives null, because readLong then hits the
     * end of the stream. Bytes past 16 are ignored.
     */
    public static UUID bytesToUUID(byte[] bytes) {
        if(bytes == null)
            return null;

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            long most = dis.readLong();
            long least = dis.readLong();
            return new UUID(most, least);
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Inverse of bytesToUUID: each long is written highest byte first, so the two methods
     * round-trip. uuid must not be null.
     */
    public static byte[] UUIDtoBytes(UUID uuid) {
        byte[] result = new byte[16];
        long msb = uuid.getMostSignificantBits();
        // The unsigned shift and the byte cast keep exactly one byte. For example, msb
        // 0x0102030405060708 puts 0x01 in result[0] and 0x08 in result[7].
        result[0] = (byte) (msb >>> 56);
        result[1] = (byte) (msb >>> 48);
        result[2] = (byte) (msb >>> 40);
        result[3] = (byte) (msb >>> 32);
        result[4] = (byte) (msb >>> 24);
        result[5] = (byte) (msb >>> 16);
        result[6] = (byte) (msb >>> 8);
        result[7] = (byte) (msb >>> 0);
        long lsb = uuid.getLeastSignificantBits();
        result[8] = (byte) (lsb >>> 56);
        result[9] = (byte) (lsb >>> 48);
        result[10] = (byte) (lsb >>> 40);
        result[11] = (byte) (lsb >>> 32);
        result[12] = (byte) (lsb >>> 24);
        result[13] = (byte) (lsb >>> 16);
        result[14] = (byte) (lsb >>> 8);
        result[15] = (byte) (lsb >>> 0);
        return result;
    }

    /**
     * Convert a hexadecimal presentation without spaces between to a byte array, such
     * as "1234ABCD" to a byte array of four {0x12, 0x34, 0xAB, 0xCD}.
     *
     * @param hexString Hex string of bytes in groups of two with no space.
     * @return A byte array of bytes
     */
    public static byte[] hexStringNoSpacesToBytes(String hexString) {
        // An odd-length string drops its last character, so "ABC" gives {0xAB}.
        byte[] result = new byte[hexString.length()/2];
        for(int i = 0; i < result.length; ++ i) {
            String thisHexByte = hexString.substring(2*i, 2*i + 2);
            // Two hex digits parse to 0-255, and the cast wraps values above 127, so "AB" (171) is
            // stored as -85.
            result[i] = (byte) (Integer.parseInt(thisHexByte, 16) & 0xFF);
        }

        return result;
    }

    /**
     * Computes a hexadecimal string representation of a byte array
     *
     * @param data Data to print as hex string
     * @return A string of 1-byte values represented in hexadecimal, separated by spaces. Ex: '01 ab cf'.
     */
    public static String bytesToHexString(byte[] data) {
        return bytesToHexString(data, data.length);
    }

    /**
     * Computes a hexadecimal string representation of the first numBytes of the byte array.
     *
     * @param data Data to print as hex string
     * @return A string of 1-byte values represented in hexadecimal, separated by spaces. Ex: '01 ab cf'.
     */
    public static String bytesToHexString(byte[] data, int numBytes) {
        // An empty array or a count of zero or less gives "". A count beyond the array length is
        // clamped to it.
        if(data.length == 0 || numBytes <= 0)
            return "";

        int size = Math.min(data.length, numBytes);
        StringBuilder result = new StringBuilder(2*size);
        // The first byte goes in before the loop so spaces fall only between bytes. size is at
        // least 1 here.
        result.append(byteToHexString(data, 0));

        for(int i = 1; i < size; ++ i) {
            result.append(' ');
            result.append(byteToHexString(data, i));
        }

        return result.toString();
    }

    private static String byteToHexString(byte[] data, int index) {
        // The mask stops sign extension: byte -1 would otherwise print as "ffffffff". Single
        // digits are padded, so 0x0a gives "0a".
        String result = Integer.toHexString(data[index] & 0xFF);
        return (result.length() == 1) ? "0" + result : result;
    }

    public static String bytesToHexStringNoSpace(byte[] data) {
        // Null gives the four-character text "null" rather than throwing.
        if (data == null) return "null";
        return bytesToHexStringNoSpace(data, data.length);
    }

    /**
     * Computes a hexadecimal string representation of the first numBytes of the byte array.
     *
     * @param data Data to print as hex string
     * @return A string of 1-byte values represented in hexadecimal, with no separators. Ex: '01abcf'.
     */
    public static String bytesToHexStringNoSpace(byte[] data, int numBytes) {
        if (data == null) return "null";
        if(data.length == 0 || numBytes <= 0)
            return "";

        int size = Math.min(data.length, numBytes);
        StringBuilder result = new StringBuilder(size/2);

        for(int i = 0; i < size; ++ i) {
            result.append(byteToHexString(data, i));
        }

        return result.toString();
    }
}
