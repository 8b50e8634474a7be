// Stand-in for the native H.265 decoder library (com.p2p.h265_api): one decoder per slot, created
// with a picture size; decoding yields a blank (black) I420 frame of that size. No native code.
package com.p2p.h265_api;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class HWH265_APIs {
    private static final ConcurrentHashMap<Integer, int[]> decoders = new ConcurrentHashMap<>();

    /** Returns the slot as decoder handle, or -1 for a size that is not positive. */
    public static int createWithChannel(int slot, int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        decoders.put(slot, new int[]{width, height});
        return slot;
    }

    /** 0 = deleted, -1 = no decoder in this slot. */
    public static int delete(int slot) {
        return decoders.remove(slot) != null ? 0 : -1;
    }

    /**
     * Writes width*height*3/2 bytes of black I420 into yuv and sets info to {width, height, 0}.
     * Returns the bytes written, or a value <= 0 on failure.
     */
    public static int decodeAU(int slot, byte[] in, int inLen, byte[] yuv, int yuvLen, int[] info) {
        int[] size = decoders.get(slot);
        if (size == null) {
            return -1;
        }
        if (in == null || inLen <= 0) {
            return 0;
        }
        return blankFrame(size[0], size[1], yuv, yuvLen, info);
    }

    /** Black I420 frame of w x h, or -1 if the buffer is too small. */
    private static int blankFrame(int w, int h, byte[] yuv, int yuvLen, int[] info) {
        int luma = w * h, total = luma * 3 / 2;
        if (yuv == null || Math.min(yuvLen, yuv.length) < total) {
            return -1;
        }
        Arrays.fill(yuv, 0, luma, (byte) 16);
        Arrays.fill(yuv, luma, total, (byte) 128);
        info[0] = w;
        info[1] = h;
        if (info.length > 2) {
            info[2] = 0;
        }
        return total;
    }
}
