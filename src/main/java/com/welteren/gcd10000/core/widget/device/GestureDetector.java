/*
 * Wraps Android's GestureDetector and splits the touch stream. While two or more pointers are
 * down, events go to the zoom listener and never reach the wrapped detector. On entering that
 * state, the detector gets one ACTION_CANCEL copy, so a half-recognized drag or tap is abandoned.
 * After a zoom, the remaining finger is swallowed until it lifts or a new gesture starts, so it
 * can't begin a drag.
 */
package com.welteren.gcd10000.core.widget.device;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Drag, fling and (double) tap detection handed on to Android's GestureDetector, plus a callback
 * for two-pointer (zoom) events, which are kept away from the drag detection.
 */
public class GestureDetector {
    public interface OnZoomInListener {
        void onZoom(MotionEvent e);
    }

    public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    }

    private final android.view.GestureDetector mDetector;
    private OnZoomInListener mZoomInListener;
    private boolean mZooming = false;

    public GestureDetector(Context context, android.view.GestureDetector.OnGestureListener listener) {
        mDetector = new android.view.GestureDetector(context, listener);
    }

    public void setOnZoomInListener(OnZoomInListener listener) {
        mZoomInListener = listener;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (ev.getPointerCount() > 1) {
            if (!mZooming) {//进入双指缩放，取消单指手势
                mZooming = true;
                // obtain copies the event, so changing its action leaves the caller's event
                // untouched; recycle returns the copy to the pool.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mDetector.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (mZoomInListener != null) {
                mZoomInListener.onZoom(ev);
            }
            // Consumed even when no zoom listener is set.
            return true;
        }
        if (mZooming) {//缩放后剩下的单指不再当作拖动，直到抬起
            // ACTION_DOWN also resets in case the lift was never delivered; that DOWN then falls
            // through so a new gesture starts normally.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN) {
                mZooming = false;
            }
            if (action != MotionEvent.ACTION_DOWN) {
                return true;
            }
        }
        return mDetector.onTouchEvent(ev);
    }
}
