/*
 * Turns a content or file URI string into a local file path. It tries the URI's own path first,
 * then the media store's DATA column, then a copy written into the app cache directory.
 */
package com.solberel.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * 由 content:// 或 file:// 地址得到文件路径。媒体库给不出路径时，把内容复制到缓存目录并返回副本路径；
     * 读取失败返回 null。
     */
    public static String getPathFromContent(Context context, String content) {
        Uri uri = Uri.parse(content);
        // A string with no scheme, such as a bare /sdcard/a.jpg, is also treated as a file path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // If the query throws, returns no row, or holds a null value, control falls through to
        // copying the content.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the file name of the last path segment is used, so two URIs ending in the same
        // segment share, and overwrite, one cache copy. With no segment, the copy is named
        // content.
        String name = uri.getLastPathSegment() == null ? "content" : new File(uri.getLastPathSegment()).getName();
        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return copy.getAbsolutePath();
    }
}
