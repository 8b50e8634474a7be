/*
 * Handles image and video files on device storage. It finds the newest remote snapshot of a device
 * in app-specific storage, saves a Bitmap as a JPEG file, and moves a finished file into the
 * shared gallery through MediaStore.
 */
package com.solberel.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class StorageUtils {

    /**
     * 设备远程抓图（SettingListener.getScreenShotByHttp 写入 p2pviewcam 或 P6SLite 下 screenshotByDevice 的
     * <did>_snapshot*.jpg）的路径，取最新一张；没有则返回 null。
     */
    public static String findMonitorRemoteImageCapture(Context context, String did) {
        File found = null;
        for (String folder : new String[]{"/p2pviewcam/screenshotByDevice/", "/P6SLite/screenshotByDevice/"}) {
            File[] files = new File(context.getExternalFilesDir(null).getAbsolutePath() + folder).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Both folders are scanned, and the file with the latest modification time across
                // them wins. For did ABC, ABC_snapshot2.jpg is picked over ABC_snapshot1.jpg if it
                // changed later, while ABC.jpg never matches.
                if (file.getName().startsWith(did + "_snapshot") && file.getName().endsWith(".jpg")
                        && (found == null || file.lastModified() > found.lastModified())) {
                    found = file;
                }
            }
        }
        return found == null ? null : found.getAbsolutePath();
    }

    /**
     * 把图片以 JPEG 存为 dir/name，目录不存在时创建
     */
    public static void savebitmap(Bitmap bitmap, String dir, String name) throws IOException {
        File folder = new File(dir);
        // exists() is checked first because mkdirs() returns false for a directory that is already
        // there.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("无法创建目录: " + dir);
        }
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            // Saved at quality 100; a false return from compress becomes an IOException, so
            // callers handle one failure type.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("图片保存失败: " + name);
            }
        }
    }

    /**
     * 把图片或视频移入系统相册（Pictures/album 或 Movies/album），成功返回相册中的 content 地址并删除原文件，
     * 失败返回 ""。
     */
    public static String moveVideoToGallery(Context context, String path, String album) {
        File file = new File(path);
        // The MIME type is guessed from the extension. An unknown type falls back to video/mp4 for
        // .mp4 names and image/jpeg for anything else, and that choice selects both the collection
        // and the Movies or Pictures folder.
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        if (mime == null) {
            mime = file.getName().toLowerCase().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }
        boolean video = mime.startsWith("video");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The album becomes a subfolder; for example, clip.mp4 with album Cam lands in Movies/Cam.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/" + album);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return "";
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("无法写入相册");
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // If the copy fails, the gallery entry already inserted is deleted so that no empty
            // item is left behind.
            resolver.delete(uri, null, null);
            return "";
        }
        // The source is removed only after the copy has finished, and the result of the delete is
        // not checked.
        file.delete();
        return uri.toString();
    }
}
