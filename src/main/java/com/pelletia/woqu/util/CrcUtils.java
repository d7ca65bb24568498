package com.pelletia.woqu.util;

/**
 * CRC-16 of the BLE frames (CRC-16/MODBUS: reflected polynomial 0xA001, start 0xFFFF), appended
 * as two bytes, low byte first.
 */
public class CrcUtils {

    public static int crc16(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }

    // The two checksum bytes as they go on the wire.
    public static byte[] appendCrc16(int crc) {
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }

    // data followed by its checksum.
    public static byte[] appendCrc16(byte[] data) {
        byte[] crc = appendCrc16(crc16(data, data.length));
        byte[] out = new byte[data.length + 2];
        System.arraycopy(data, 0, out, 0, data.length);
        System.arraycopy(crc, 0, out, data.length, 2);
        return out;
    }
}
