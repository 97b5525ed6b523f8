package com.dortavan.dmsplusplus.utils;

/**
 * Frames written to the device: {type, cmd, x, data...}. The device answers in the same layout
 * with the value it now holds.
 */
public class ByteUtil {

    public static byte[] getAPPSendWriteData(int cmd, int x, byte[] data) {
        return getSendWriteData(0x03, cmd, x, data);
    }

    public static byte[] getNormalSendWriteData(int cmd, int x, byte[] data) {
        return getSendWriteData(0x01, cmd, x, data);
    }

    private static byte[] getSendWriteData(int type, int cmd, int x, byte[] data) {
        byte[] res = new byte[3 + data.length];
        res[0] = (byte) type;
        res[1] = (byte) cmd;
        res[2] = (byte) x;
        System.arraycopy(data, 0, res, 3, data.length);
        return res;
    }
}
