// Stand-in for the native FFmpeg wrapper (libFfmpegIF, JNI): the H.264 decoder yields a blank
// (black) I420 frame of the size it was initialised with; JPEG snapshots and YUV->RGB565 are
// converted for real; the .prv frame header is this stand-in's own 28-byte layout, which
// Protocol_APIs.getLocalPlayHead reads back. No native code.
package com.welteren.core;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class FfmpegIF {
    /** Size used for a decoder key that was never initialised (the size the SPS stand-in reports). */
    private static final int[] DEFAULT_SIZE = {640, 360};
    private static final ConcurrentHashMap<String, int[]> decoders = new ConcurrentHashMap<>();

    public static int DecodeInitWithStringChannel(String key, int width, int height, int pixFmt) {
        if (key == null || width <= 0 || height <= 0) {
            return -1;
        }
        decoders.put(key, new int[]{width, height});
        return 0;
    }

    public static int DecodeReleaseWithStringChannel(String key) {
        return key != null && decoders.remove(key) != null ? 0 : -1;
    }

    /** Writes a black w*h*3/2 I420 frame, info = {w, h}; returns 1, or <= 0 on failure. */
    public static int DecodingNewYUVWithStringChannel(String key, byte[] yuv, int yuvLen, byte[] in, int inLen, int[] info) {
        if (key == null || in == null || inLen <= 0) {
            return 0;
        }
        int[] size = decoders.computeIfAbsent(key, k -> DEFAULT_SIZE.clone());
        int luma = size[0] * size[1], total = luma * 3 / 2;
        if (yuv == null || Math.min(yuvLen, yuv.length) < total) {
            return -1;
        }
        Arrays.fill(yuv, 0, luma, (byte) 16);
        Arrays.fill(yuv, luma, total, (byte) 128);
        info[0] = size[0];
        info[1] = size[1];
        return 1;
    }

    /** Decodes a JPEG into little-endian RGB565; para = {width, height, ...}. Returns 0 or -1. */
    public static int DecodingNew(byte[] rgb565, byte[] jpeg, int len, int[] para) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg, 0, len));
            if (img == null || img.getWidth() * img.getHeight() * 2 > rgb565.length) {
                return -1;
            }
            int w = img.getWidth(), h = img.getHeight(), o = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++, o += 2) {
                    int p = img.getRGB(x, y);
                    put565(rgb565, o, (p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff);
                }
            }
            para[0] = w;
            para[1] = h;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** I420 (BT.601) to little-endian RGB565. */
    public static int changeYUV2RGB565(byte[] in, byte[] out, int width, int height) {
        int luma = width * height;
        if (in == null || out == null || in.length < luma * 3 / 2 || out.length < luma * 2) {
            return -1;
        }
        int uBase = luma, vBase = luma + luma / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (in[y * width + x] & 0xff) - 16;
                int ci = (y / 2) * (width / 2) + x / 2;
                int d = (in[uBase + ci] & 0xff) - 128, e = (in[vBase + ci] & 0xff) - 128;
                put565(out, (y * width + x) * 2, clip((298 * c + 409 * e + 128) >> 8),
                        clip((298 * c - 100 * d - 208 * e + 128) >> 8), clip((298 * c + 516 * d + 128) >> 8));
            }
        }
        return 0;
    }

    private static int clip(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    private static void put565(byte[] out, int o, int r, int g, int b) {
        int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
        out[o] = (byte) v;
        out[o + 1] = (byte) (v >> 8);
    }

    /** The stand-in has no TS demuxer: nothing is read back through readStreamByRecord. */
    public static int parseTSByRecord(String did, int channel, String filePath, long timeMills) {
        return -1;
    }

    /**
     * 28-byte .prv frame header, little-endian: frameno, frametype, codec (byte) and res0 (byte)
     * followed by the mark "P6", pts (90 kHz), tv_sec, tv_msec, media length.
     */
    public static byte[] P2PtoP6SHead(int frameno, int frametype, int codec, int pts90k, int sec, int msec, int res0, int length) {
        return ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(frameno).putInt(frametype)
                .put((byte) codec).put((byte) res0).put((byte) 'P').put((byte) '6')
                .putInt(pts90k).putInt(sec).putInt(msec).putInt(length).array();
    }
}
