/*
 * Little-endian byte encoding for ints and shorts, plus a null-or-empty string test.
 */
package com.welteren.gcd10000.core.recording;

/**
 * 小端字节转换与字符串判空。
 */
public class SdkUtils {

    public static byte[] intToBytes(int value) {
        // Low byte first: 0x12345678 gives 78 56 34 12; each cast keeps the low 8 bits of its
        // shift.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
