package com.pelletia.woqu.util;

/**
 * Byte-order helpers for the BLE frames.
 */
public class ByteUtils {

    // Same checksum as CrcUtils.appendCrc16.
    public static byte[] appendCrc16(byte[] data) {
        return CrcUtils.appendCrc16(data);
    }

    public static byte[] intToBytesLittleEndian(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static int readIntLittleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    public static int readIntBigEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }
}
