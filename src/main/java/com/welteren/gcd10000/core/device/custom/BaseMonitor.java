/*
 * A GLSurfaceView that records which device id and channel it shows. It sorts touch input into no
 * gesture, one-finger drag or multi-finger zoom before passing each event on to GLSurfaceView.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * GL video view bound to one device (DID) and channel; mode tracks the current touch gesture.
 */
public class BaseMonitor extends GLSurfaceView {
    public enum MODE {NONE, DRAG, ZOOM}

    protected String DID;
    protected int mchannel;
    protected MODE mode = MODE.NONE;

    public BaseMonitor(Context context) {
        super(context);
    }

    public BaseMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDID(String did) {
        DID = did;
    }

    public void setMchannel(int channel) {
        mchannel = channel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE.DRAG;
                break;
            // A second finger switches to ZOOM; lifting it (ACTION_POINTER_UP) is not handled, so
            // mode stays ZOOM until the last finger goes up.
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = MODE.ZOOM;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE.NONE;
                break;
        }
        // The gesture is only recorded here; the return value comes from GLSurfaceView's own
        // handling.
        return super.onTouchEvent(event);
    }
}
