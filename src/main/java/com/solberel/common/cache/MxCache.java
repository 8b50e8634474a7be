/*
 * Stores strings in a private SharedPreferences file named "user" and JPEG images as Base64 text
 * in a separate file named "Bitmap". The "user" handle is fetched on first use by any string
 * method and reused afterwards, while the image methods fetch their file on each call. Writes go
 * through commit, so they block until stored, and any exception turns into a false result.
 */
package com.solberel.common.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.solberel.common.Constants.Constants;

import io.flutter.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class MxCache {
    /**
     * Filled lazily with the "user" preferences and shared by cacheContent, clear, remove,
     * getCacheContent and getAllCache.
     */
    private SharedPreferences preferences;
    private Context applicationContext;

    public MxCache(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * 封装缓存
     */
    public boolean cacheContent(String key, String content) {
        try {
            if (preferences == null) {
                preferences = applicationContext.getSharedPreferences("user", applicationContext.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, content);
            // The method reports true whenever no exception is thrown; the boolean returned by
            // commit is not read.
            editor.commit();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 清除所有键值对缓存
     *
     * @return 返回操作结果, true or false
     */
    public boolean clear() {
        boolean bool = false;
        try {
            if (preferences == null) {
                preferences = applicationContext.getSharedPreferences("user", applicationContext.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = preferences.edit();
            // Removes every key in the "user" file only; images in the "Bitmap" file are
            // untouched.
            editor.clear();
            editor.commit();
            bool = true;
        } catch (Exception e) {
        }
        return bool;
    }

    /**
     * 清除key所对应的键值对缓存
     *
     * @return 返回操作结果, true or false
     */
    public boolean remove(String key) {
        try {
            if (preferences == null) {
                preferences = applicationContext.getSharedPreferences("user", applicationContext.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取缓存内容
     *
     * @param key 需要获取缓存内容的key
     * @return 返回value字符串, 获取失败返回空字符串""
     */
    public String getCacheContent(String key) {
        Log.i(Constants.TAG.TAG_INIT, "[ 内部]读取缓存内容,key: " + key);
        String cacheContent = "";
        if (preferences == null) {
            preferences = applicationContext.getSharedPreferences("user", applicationContext.MODE_PRIVATE);
        }
        // A missing key yields the empty string rather than null, so callers can test the result
        // with isEmpty directly.
        cacheContent = preferences.getString(key, "");
        android.util.Log.i(Constants.TAG.TAG_SENDMESSAGE, "获取缓存key:" + key);
        return cacheContent;
    }


    //缓存图片
    public boolean cacheBitmap(Bitmap bitmap, String key) {
        boolean bool = false;
        try {
            SharedPreferences.Editor editor;
            // This local variable shadows the field and points at the "Bitmap" file, which clear
            // and getAllCache never touch.
            SharedPreferences preferences = applicationContext.getSharedPreferences("Bitmap", applicationContext.MODE_PRIVATE);
            editor = preferences.edit();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 50 on the 0–100 JPEG scale trades detail for size, and JPEG keeps no alpha
            // channel, so transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            // Base64.DEFAULT inserts line breaks into the text; getBitmap decodes with the same
            // flag, so they are accepted.
            String imageBase64 = new String(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));

            editor.putString(key, imageBase64);
            editor.commit();
            bool = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bool;
    }

    public Drawable getBitmap(String key) {
        SharedPreferences sp = applicationContext.getSharedPreferences("Bitmap", Context.MODE_PRIVATE);
        String imageBase64 = sp.getString(key, "");
        // Reverses cacheBitmap: the Base64 text becomes JPEG bytes, which are then decoded into a
        // Drawable.
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(imageBase64.getBytes(), Base64.DEFAULT));
        Drawable drawable = Drawable.createFromStream(bais, "");
        return drawable;
    }

    /**
     * 获取所有的缓存内容
     */
    public Map<String, ?> getAllCache() {
        if (preferences == null) {
            preferences = applicationContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        }
        // Covers only the "user" file; cached images are not part of this map.
        Map<String, ?> map_preference = preferences.getAll();
        return map_preference;
    }
}
