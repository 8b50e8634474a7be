// Stand-in for the native audio codec library (libAdpcmCodec, JNI): G.711 µ-law and A-law
// between 16-bit little-endian PCM and 8-bit samples, done in Java.
package com.welteren.core;

public class AdpcmCodec {

    /** PCM16 LE (len bytes) to µ-law; outLen[0] = bytes written. */
    public static int G711U_AudioEncode(byte[] out, int[] outLen, byte[] in, int len) {
        int n = Math.min(len / 2, out.length);
        for (int i = 0; i < n; i++) {
            out[i] = linearToUlaw((short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8)));
        }
        outLen[0] = n;
        return n;
    }

    /** µ-law (len bytes) to PCM16 LE; outLen[0] = bytes written. */
    public static int G711U_AudioDecode(byte[] out, int[] outLen, byte[] in, int len) {
        return decode(out, outLen, in, len, false);
    }

    /** A-law (len bytes) to PCM16 LE; outLen[0] = bytes written. */
    public static int G711A_AudioDecode(byte[] out, int[] outLen, byte[] in, int len) {
        return decode(out, outLen, in, len, true);
    }

    private static int decode(byte[] out, int[] outLen, byte[] in, int len, boolean alaw) {
        int n = Math.min(len, out.length / 2);
        for (int i = 0; i < n; i++) {
            int s = alaw ? alawToLinear(in[i]) : ulawToLinear(in[i]);
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        outLen[0] = n * 2;
        return n * 2;
    }

    private static byte linearToUlaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        int mag = Math.min(Math.abs(pcm), 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (mag & mask) == 0 && exp > 0; mask >>= 1) {
            exp--;
        }
        int mant = (mag >> (exp + 3)) & 0x0f;
        return (byte) ~(sign | (exp << 4) | mant);
    }

    private static int ulawToLinear(byte b) {
        int u = ~b & 0xff;
        int exp = (u >> 4) & 0x07, mant = u & 0x0f;
        int mag = (((mant << 3) + 0x84) << exp) - 0x84;
        return (u & 0x80) != 0 ? -mag : mag;
    }

    private static int alawToLinear(byte b) {
        int a = (b ^ 0x55) & 0xff;
        int exp = (a >> 4) & 0x07, mant = a & 0x0f;
        int mag = exp == 0 ? (mant << 4) + 8 : ((mant << 4) + 0x108) << (exp - 1);
        return (a & 0x80) != 0 ? mag : -mag;
    }
}
