package com.velleno.pushcore;

import java.util.Random;

/**
 * Reversible encoding of WiPN command and reply strings with the 16-byte WiPN key.
 * Output: a random salt byte, then each input byte XORed with (key[i % keyLen] + salt + i), every
 * byte written as two letters 'A'..'P' (high nibble first), closed by a 0. That is 2n+3 bytes
 * at most, with no 0 inside, as the callers size and measure the buffer.
 */
public class WiPN_StringEncDec {
    private final Random random = new Random();

    /** Encodes src (up to its first 0) into dest; returns the encoded length, or -1. */
    public int iPN_StringEnc(byte[] key, byte[] src, byte[] dest, int destSize) {
        // Needs 2n+3 bytes: two letters for the salt, two per input byte and the closing 0. A
        // 3-byte input needs 9, and the returned length leaves out the 0.
        int n = validLength(src), cap = Math.min(destSize, dest.length);
        if (key == null || key.length == 0 || 2 * n + 3 > cap) {
            return -1;
        }
        // A fresh salt per call makes equal inputs encode differently. Decoding reads it back from
        // the first two letters.
        int salt = random.nextInt(256);
        putByte(dest, 0, salt);
        for (int i = 0; i < n; i++) {
            putByte(dest, 2 + 2 * i, src[i] ^ mask(key, salt, i));
        }
        dest[2 + 2 * n] = 0;
        return 2 + 2 * n;
    }

    /** Decodes src (up to its first 0) into dest, 0-terminated; returns the decoded length, or -1. */
    public int iPN_StringDnc(byte[] key, byte[] src, byte[] dest, int destSize) {
        int len = validLength(src), cap = Math.min(destSize, dest.length);
        if (key == null || key.length == 0 || len < 2 || len % 2 != 0 || cap < 1) {
            return -1;
        }
        int salt = getByte(src, 0);
        // Each byte takes two letters after the two-letter salt, so 8 letters give 3 bytes. Output
        // is cut to cap - 1 so the closing 0 fits.
        int n = Math.min(len / 2 - 1, cap - 1);
        for (int i = 0; i < n; i++) {
            int b = getByte(src, 2 + 2 * i);
            // Any letter outside 'A'..'P' makes the whole input invalid.
            if (b < 0 || salt < 0) {
                return -1;
            }
            dest[i] = (byte) (b ^ mask(key, salt, i));
        }
        dest[n] = 0;
        return n;
    }

    private static int mask(byte[] key, int salt, int i) {
        // Key bytes are signed, but & 0xff leaves the same low byte. Key 0x10, salt 5 and i 0 give
        // mask 0x15.
        return (key[i % key.length] + salt + i) & 0xff;
    }

    private static void putByte(byte[] out, int pos, int b) {
        // High nibble first, so 0x3C is written as 'D', 'M'.
        out[pos] = (byte) ('A' + ((b >> 4) & 0x0f));
        out[pos + 1] = (byte) ('A' + (b & 0x0f));
    }

    /** The byte written as two letters at pos, or -1 if they are not 'A'..'P'. */
    private static int getByte(byte[] in, int pos) {
        int hi = in[pos] - 'A', lo = in[pos + 1] - 'A';
        return hi < 0 || hi > 15 || lo < 0 || lo > 15 ? -1 : (hi << 4) | lo;
    }

    private static int validLength(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return n;
    }
}
