/*
 * Decodes little-endian integers from device byte buffers, copies sub-ranges, creates directories
 * and writes bitmaps as JPEG files that the media scanner is then told about.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 字节与整数的转换（设备协议为小端）以及图片保存。
 */
public class PublicFunction {

    /** 小端读出 buf[from..to]（含 to，最多 4 字节） */
    public static int getLong(byte[] buf, int from, int to) {
        int value = 0;
        // Walks from the highest index down, so buf[to] ends up in the top byte: bytes 0x01 0x02
        // with from=0, to=1 give 0x0201 = 513. Masking with 0xFF stops negative bytes from
        // sign-extending, but a fourth byte of 0x80 or more still makes the int negative.
        for (int i = to; i >= from; i--) {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }

    public static int byteToInt(byte[] buf, int offset) {
        return getLong(buf, offset, offset + 3);
    }

    public static int byteToInt(byte[] buf) {
        return byteToInt(buf, 0);
    }

    public static byte[] subByte(byte[] buf, int offset, int length) {
        // If offset+length runs past the end, the copy is padded with zero bytes; an offset beyond
        // the array length throws.
        return Arrays.copyOfRange(buf, offset, offset + length);
    }

    public static void createPath(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** 以 JPEG 存到 dir/fileName，并通知媒体库 */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, String dir, String fileName) {
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return true;
    }
}
