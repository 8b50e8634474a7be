/*
 * Shows a cached thumbnail for a device as a Flutter platform view. The constructor reads the
 * screen size, looks up the cache entry did.trim() + "_0", scales the bitmap with alterSizeBitmap,
 * and shows it in an ImageView. If there is no cached image, or the conversion or scaling throws,
 * it shows a TextView instead.
 */
package com.solberel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.model.P2PDevice;
import com.solberel.common.Constants.Constants;
import com.solberel.common.cache.MxCache;

import io.flutter.Log;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * description: 原生视图
 */
public class NativeView implements PlatformView {
    private final TextView textView;
    private final RelativeLayout relativeLayout;
    /**
     * Screen size in portrait terms: the width is the shorter side and the height the longer one,
     * filled by getScreenWidth before the bitmap is scaled.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    NativeView(Context context, int id, Map<String, Object> creationParams) {
        P2PDevice dev = (P2PDevice) creationParams.get("dev");
        getScreenWidth(context);
        relativeLayout = new RelativeLayout(context);
        textView = new TextView(context);
        textView.setTextSize(14);
        // Color.red(100) extracts bits 16–23 of 100, which gives 0, so the background color is 0,
        // which is transparent.
        textView.setBackgroundColor(Color.red(100));
        String did = dev.did;
        int channel = dev.channel;
        MxCache mxCache = new MxCache(context);
        // The cache key always ends in "_0", whatever the device's channel is.
        Drawable drawable = mxCache.getBitmap(did.trim() + "_0");
        if (drawable == null) {
            Log.i(Constants.TAG.TAG_INIT, " 不要让有能力的人好说话，展示图...mxCache... 没有图" + did.trim() + "_0");
            relativeLayout.addView(textView);
        } else {
            // Catches a ClassCastException when the cached drawable is not a BitmapDrawable, and
            // any failure while scaling, and shows a text message instead.
            try {
                Log.i(Constants.TAG.TAG_INIT, " 展示图-->有图：" + did.trim() + "_0");
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                Bitmap bitmap1 = alterSizeBitmap(bitmap, screenWidth, screenHeight);
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(bitmap1);
                relativeLayout.addView(imageView);
            } catch (Exception e) {
                textView.setText("设备加载缩略图失败！");
                relativeLayout.addView(textView);
            }
        }
    }

    /**
     * The width is scaled to exactly d_width, and the height to 0.4 of d_height (1.6/4). For
     * example, a 1920x1080 bitmap on a 1080x2340 screen gives scaleWidth 0.5625 and scaleHeight
     * 2340/1080*0.4 ≈ 0.8667, so the result is 1080x936.
     */
    public Bitmap alterSizeBitmap(Bitmap bitmap, int d_width, int d_height) {
        float scaleWidth = 0;
        float scaleHeight = 0;
        scaleWidth = (float) d_width / bitmap.getWidth();
        scaleHeight = (float) (d_height / (double) bitmap.getHeight() * 1.6 / 4);

        android.util.Log.i(Constants.TAG.TAG_INIT, "【计算压缩的比率】 -> 【宽度newWidth】：" + d_width + "【高度newHeight】： " + d_height);
        android.util.Log.i(Constants.TAG.TAG_INIT, "【计算压缩的比率】 -> 【宽度】：" + scaleWidth + "【高度】： " + scaleHeight);
        android.util.Log.i(Constants.TAG.TAG_INIT, "【计算压缩的比率】 -> 【宽度-bitmap】：" + bitmap.getWidth() + "【高度-bitmap】： " + bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The final true enables filtering, which smooths the scaled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * 获取当前手机屏幕的尺寸参数信息
     *
     * @param activity
     */
    private void getScreenWidth(Context activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        if (dm.heightPixels > dm.widthPixels) {
            // 当前为竖屏
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } else {
            // 横屏
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        }
    }


    @Override
    public View getView() {
        return relativeLayout;
    }

    /**
     * Holds no streams or receivers, so there is nothing to release.
     */
    @Override
    public void dispose() {
    }
}
