/*
 * A GLSurfaceView-based video view that receives decoded frames as YUV byte arrays or bitmaps
 * through listener callbacks, keeps only those for its device id and channel, and hands them to a
 * GLFrameRenderer for drawing. The frame size is tracked in m_width and m_height, and a size
 * change or a prior clear re-initialises the renderer and, for YUV, reallocates the plane buffers.
 * Touch input changes the renderer's shared zoom rate, which is capped at 60, and its pan offsets.
 * These changes come from pinch handling, from a gesture detector for scrolling and double taps,
 * and from an external zoom method. Double-tap animations run on a single background executor and
 * change the same renderer fields that touch handling changes.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.yuv.GLFrameRenderer;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.widget.device.GestureDetector;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Monitor extends BaseMonitor implements SurfaceHolder.Callback,
        IAVListener {
    protected static final String TAG = Monitor.class.getSimpleName();
    /**
     * Size the renderer was last initialised for; each incoming frame is compared with it to
     * decide whether to re-init, and the clear methods zero it.
     */
    public int m_width, m_height;
    public boolean support_zoom = true;
    public boolean support_zoom_temp = true;
    public boolean support_double_tap = true;
    /**
     * True until the first frame after construction or after a clear; while true, the next frame
     * re-initialises the renderer whatever its size.
     */
    private boolean bIsDisplayFinished = true;
    /**
     * Border codes passed to isBorder; only their identity matters.
     */
    private static final int BORDER_UP = 1;
    private static final int BORDER_DOWN = 2;
    private static final int BORDER_LEFT = 3;
    private static final int BORDER_RIGHT = 4;
    public GLFrameRenderer glRenderer;
    /** 标记设备是否支持PTZ控制 */
    public boolean isPTZCap = false;
    /**
     * Last YUV array given to operateYUVData, stored even when it is too short to render.
     */
    public byte[] m_yuvDatas;
    /**
     * Finger distance from the previous two-pointer event in onZoom, compared with the current one
     * to choose zoom in or out.
     */
    private float mPreviousDistance = 0.0f;
    /**
     * Set by onScroll when a drag of more than 70 meets a border; cleared on ACTION_UP and by
     * zoomWithoutMotionEvent.
     */
    private boolean isDistan = false;
    /**
     * uvPlaneSize is a quarter of the Y plane; yuPlaneSize is where the V plane starts, after Y
     * and U.
     */
    private int uvPlaneSize = 0;
    private int yuPlaneSize = 0;
    /**
     * Time of the last accepted double tap, used for the 1000 ms debounce in onDoubleTap.
     */
    private long lastDoubleTime = 0;
    /** Runs the double-tap zoom steps away from the UI thread, one animation at a time. */
    private static final ExecutorService ZOOM_ANIMATOR = Executors.newSingleThreadExecutor();
    protected GestureDetector mGestureDetector;
    /**
     * Last non-zero buffnum reported with a YUV frame.
     */
    public int codeRate = 0;
    /**
     * Reset to 0 on each accepted YUV frame.
     */
    public int NotDataTime = 0;
    private boolean mTouchAble = true;
    /**
     * Plane buffers and sizes, reallocated only when operateYUVData sees a new frame size;
     * renderData copies into them.
     */
    private int planeSize;
    private byte[] y;
    private byte[] u;
    private byte[] v;
    private int yuvSize;
    /** 视频（其他通道）数据的备用通道号 */
    private int mFakerChannel = -1;

    /**
     * Both constructors set up OpenGL ES 2 and attach the renderer and the gesture detector; with
     * RENDERMODE_WHEN_DIRTY the view redraws only when the surface is created or a render is
     * requested.
     */
    public Monitor(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        glRenderer = new GLFrameRenderer(this);
        setRenderer(glRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGestureDetector = new GestureDetector(context, gestureListener);
    }

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        glRenderer = new GLFrameRenderer(this);
        setRenderer(glRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * Splits one planar 4:2:0 frame into three planes: Y from 0, U from planeSize and V from
     * yuPlaneSize. For 640x480 that is 307200 Y bytes, then 76800 U bytes from 307200, then 76800
     * V bytes from 384000. Relies on operateYUVData having sized the arrays and checked the input
     * length.
     */
    private final void renderData(byte[] datas) {
        System.arraycopy(datas, 0, y, 0, planeSize);
        System.arraycopy(datas, planeSize, u, 0, uvPlaneSize);
        System.arraycopy(datas, yuPlaneSize, v, 0, uvPlaneSize);

        glRenderer.updateYuv(y, u, v);
    }

    /**
     * 停止显示视频，并且显示大U
     */
    public void clearDrawByBitmap() {
        int w = DevicesManage.initBitmap.getWidth();
        int h = DevicesManage.initBitmap.getHeight();

        // A re-init happens after a clear, or when the width or the height differs.
        if (bIsDisplayFinished || (m_width != w || m_height != h)) {
            m_width = w;
            m_height = h;
            bIsDisplayFinished = false;
            // Mode 1 is the same mode operateBmpData uses for bitmaps.
            glRenderer.init(1, w, h);
        }
        try {
            // Upload errors are logged, not thrown.
            glRenderer.updateBmp(DevicesManage.initBitmap);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 停止显示视频，显示默认大U。
     */
    @Deprecated
    public void clearDraw(boolean... showFramePerSecond) {
        // Zeroing the size and setting bIsDisplayFinished forces the next frame of either kind to
        // re-initialise the renderer.
        m_width = 0;
        m_height = 0;
        bIsDisplayFinished = true;
        // Only the first vararg counts; no arguments or a null array mean false.
        boolean clear = false;
        if (showFramePerSecond != null && showFramePerSecond.length > 0) {
            clear = showFramePerSecond[0];
        }
        glRenderer.clearRenderer(clear);
    }

    /**
     * 清空显示相关的状态，并重置通道与DID。
     */
    @Deprecated
    public void clearDrawAndReset() {
        // Channel -1 fails the mchannel >= 0 check in updateMoreVFrame, so bitmap frames are
        // dropped from then on.
        mchannel = -1;
        setDID(null);
        m_yuvDatas = null;
        m_width = 0;
        m_height = 0;
        bIsDisplayFinished = true;
        glRenderer.clearRenderer(false);
    }

    public void setClip(String did) {
        glRenderer.setClip(did);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled the event is not consumed, so it can reach views beneath.
        if (!mTouchAble)
            return false;
        // Pinch zoom runs on every event and is gated only by support_zoom_temp.
        onZoom(event);
        // With support_zoom on, the parent's handler gets the event first, and the gesture
        // detector sees it only if the parent did not consume it; with zoom off, the detector gets
        // every event. The zoom listener is set again on each event.
        if (support_zoom) {
            if (!(super.onTouchEvent(event))) {
                if (mGestureDetector != null) {
                    mGestureDetector.setOnZoomInListener(zoomInListener);
                    mGestureDetector.onTouchEvent(event);
                }
            }
        } else {
            if (mGestureDetector != null) {
                mGestureDetector.setOnZoomInListener(zoomInListener);
                mGestureDetector.onTouchEvent(event);
            }
        }
        // Once touch is enabled, every event is consumed.
        return true;
    }

    /**
     * 供外部调用的zoom方法，通常用于与Monitor关联的其他自定义的ZoomIn 或者 ZoomOut 控件。
     *
     * @param isZoomIn true 表示ZoomIn操作，否则为ZoomOut操作。
     * @param factor   每次执行zoom的因子（如果小于1， 则按照1来执行zoom)。
     * @return 缩放后的比例。
     */
    public float zoomWithoutMotionEvent(boolean isZoomIn, int factor) {
        // Factors below 1, including zero and negatives, are raised to 1.
        if (factor < 1)
            factor = 1;
        if (isZoomIn) {
            // From 58 with factor 5 the rate reaches 63 and is clamped to 60.
            glRenderer.m_rate += factor;
            if (glRenderer.m_rate >= 60f)
                glRenderer.m_rate = 60f;
        } else {
            glRenderer.m_rate -= factor;
            if (glRenderer.m_rate <= 0.0f)
                glRenderer.m_rate = 0.0f;
            // Zooming out pulls each offset back one 0.04 step when it lies outside ±rate/80: with
            // rate 10 and m_transX 0.2, 0.2*80 = 16 > 10, so m_transX becomes 0.16.
            float rate = glRenderer.m_rate;
            if (glRenderer.m_transX * 80 > rate)
                glRenderer.m_transX -= 0.04f;
            else if (glRenderer.m_transX * 80 < -rate)
                glRenderer.m_transX += 0.04f;
            if (glRenderer.m_transY * 80 > rate)
                glRenderer.m_transY -= 0.04f;
            else if (glRenderer.m_transY * 80 < -rate)
                glRenderer.m_transY += 0.04f;
        }
        if (zoomChangedListener != null)
            zoomChangedListener.onZoomChanged();
        // Clears the border flag set by onScroll.
        isDistan = false;
        return glRenderer.m_rate;
    }

    /**
     * 多点触摸监听实现
     *
     * @param event
     */
    public void onZoom(MotionEvent event) {
        if (!support_zoom_temp)
            return;
        // 触摸点的个数
        int x = event.getPointerCount();
        int act = event.getAction();
        // Only two-finger events are handled; one or three fingers leave the zoom as it is.
        if (x == 2) {
            float currentDistance = 0.0f;
            if (act == MotionEvent.ACTION_MOVE) {
                // 计算出固定的两个坐标点之间的距离
                int xx = Math.abs((int) event.getX(0) - (int) event.getX(1));
                int yy = Math.abs((int) event.getY(0) - (int) event.getY(1));
                // Distance uses whole-pixel differences; a change of more than 10 since the
                // previous event moves the rate by 1.
                currentDistance = (float) Math.sqrt((xx * xx + yy * yy));
                float delt = currentDistance - mPreviousDistance;
                if (delt > 10) {
                    glRenderer.m_rate += 1;
                    if (glRenderer.m_rate >= 60f) {
                        glRenderer.m_rate = 60f;
                    }
                } else if (delt < -10) {
                    // As in zoomWithoutMotionEvent, the offsets ease back, compared against the
                    // rate read before the decrement.
                    float rate = glRenderer.m_rate;
                    glRenderer.m_rate -= 1;
                    if (rate <= 0f) {
                        glRenderer.m_rate = 0f;
                    }
                    if (glRenderer.m_transX * 80 > rate)
                        glRenderer.m_transX -= 0.04f;
                    else if (glRenderer.m_transX * 80 < -rate)
                        glRenderer.m_transX += 0.04f;
                    if (glRenderer.m_transY * 80 > rate)
                        glRenderer.m_transY -= 0.04f;
                    else if (glRenderer.m_transY * 80 < -rate)
                        glRenderer.m_transY += 0.04f;
                }
                if (zoomChangedListener != null)
                    zoomChangedListener.onZoomChanged();
            }
            // Updated on every two-finger event; on events other than ACTION_MOVE it becomes 0,
            // since currentDistance is then not computed.
            mPreviousDistance = currentDistance;

        }
        // 松开事件的时候，修改isDistan 为初始值
        if (act == MotionEvent.ACTION_UP) {
            isDistan = false;
        }
    }

    /**
     * 调用父类中对Touch事件处理的方法。
     *
     * @param e
     */
    public void touchSuper(MotionEvent e) {
        super.onTouchEvent(e);
    }

    // 拖动的手势检测
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Once a distance exceeds 5, each scroll event moves the image by one 0.04 step per axis
        // whatever the distance, unless isBorder reports that side reached.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // With rate 20, m_transX 0.25 is the left limit: 0.25*80 = 20 >= 20, so a further
            // leftward scroll only sets isDistan, and only when it is over 70.
            float rate = glRenderer.m_rate;
            float transX = glRenderer.m_transX;
            float transY = glRenderer.m_transY;
            if (distanceX > 5) {
                if (isBorder(BORDER_LEFT, transX, rate)) {
                    if (distanceX > 70 && !isDistan)
                        isDistan = true;
                } else {
                    glRenderer.m_transX += 0.04f;
                }
            } else if (distanceX < -5) {
                if (isBorder(BORDER_RIGHT, transX, rate)) {
                    if (distanceX < -70 && !isDistan)
                        isDistan = true;
                } else {
                    glRenderer.m_transX -= 0.04f;
                }
            }

            if (distanceY > 5) {
                if (isBorder(BORDER_DOWN, transY, rate)) {
                    if (distanceY > 70 && !isDistan)
                        isDistan = true;
                } else {
                    glRenderer.m_transY += 0.04f;
                }
            } else if (distanceY < -5) {
                if (isBorder(BORDER_UP, transY, rate)) {
                    if (distanceY < -70 && !isDistan)
                        isDistan = true;
                } else {
                    glRenderer.m_transY -= 0.04f;
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // Flings are consumed without moving the image.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // With double tap disabled, the default handling runs and nothing zooms.
            if (!support_double_tap)
                return super.onDoubleTap(e);

            long tim = System.currentTimeMillis();
            // Taps less than 1000 ms after the last accepted one are consumed but start no
            // animation.
            if (tim - lastDoubleTime < 1000)
                return true;

            lastDoubleTime = tim;

            ZOOM_ANIMATOR.execute(() -> {
                float rate = glRenderer.m_rate;
                // At full zoom (60) the image animates back to 0 in 60 steps of 20 ms, easing the
                // offsets toward 0 and then snapping them to exactly 0. Otherwise it zooms in by up to
                // 25 steps, stopping at 60; for example, from 40 it goes up by 20. The steps run on
                // ZOOM_ANIMATOR, one double tap after another, not on the thread that delivers the
                // gesture, and each asks for a render, since the view renders only when dirty.
                if (rate == 60f) {
                    for (int i = (int) rate; i > 0f; i--) {
                        glRenderer.m_rate -= 1;
                        float transX = glRenderer.m_transX;
                        float transY = glRenderer.m_transY;
                        if (transY != 0f) {
                            if (transY < 0f)
                                glRenderer.m_transY += 0.04f;
                            else if (transY > 0f)
                                glRenderer.m_transY -= 0.04f;
                        }
                        if (transX != 0f) {
                            if (transX < 0f)
                                glRenderer.m_transX += 0.04f;
                            else if (transX > 0f)
                                glRenderer.m_transX -= 0.04f;
                        }
                        requestRender();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e1) {
                            // Interruption is only logged, and the loop goes on with the next
                            // step.
                            e1.printStackTrace();
                        }
                    }
                    glRenderer.m_transX = 0f;
                    glRenderer.m_transY = 0f;
                    requestRender();
                } else {
                    int increase = 25;
                    if (rate + increase >= 60f) {
                        increase = 60 - (int) rate;
                    }
                    for (int i = (int) rate; i < (int) rate + increase; i++) {
                        glRenderer.m_rate += 1;
                        requestRender();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            // Single taps are consumed with no action.
            return true;
        }
    };

    private GestureDetector.OnZoomInListener zoomInListener = new GestureDetector.OnZoomInListener() {
        @Override
        public void onZoom(MotionEvent e) {
            if (support_zoom) {
                // Puts the parent into zoom mode before handing it the event through touchSuper.
                mode = MODE.ZOOM;
                touchSuper(e);
            }
        }
    };
    /**
     * Notified after each step from onZoom and zoomWithoutMotionEvent; double-tap and scroll
     * changes do not notify it.
     */
    public OnZoomChangedListener zoomChangedListener;

    /**
     * 根据传入边界与手势移动的偏差值，判断该边界是否可继续移动。
     *
     * @param border 边界值。
     * @param rate   渲染的缩放比例。
     * @param trans  当前渲染图片的偏差值。
     * @return 是否到达边界。
     */
    private static boolean isBorder(int border, float trans, float rate) {
        // A border is reached when the offset times 80 meets the rate: up and right limits are at
        // -rate/80, left and down at +rate/80. At rate 0 an offset of 0 counts as a border in
        // every direction, so an unzoomed image cannot be panned.
        switch (border) {
            case BORDER_UP:
                return trans * 80 <= -rate;
            case BORDER_LEFT:
                return trans * 80 >= rate;
            case BORDER_DOWN:
                return trans * 80 >= rate;
            case BORDER_RIGHT:
                return trans * 80 <= -rate;
        }
        // Unknown border codes count as not reached.
        return false;
    }

    @Override
    public void updateAVInfo(String did, int channel, int kbps, int fps,
                             String formate) {

    }

    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap data) {
        // Accepts a bitmap only when a DID and a non-negative channel are set, the DID matches
        // ignoring case, and the channel is either the bound one or mFakerChannel.
        if (DID != null && mchannel >= 0 && DID.equalsIgnoreCase(did) && (channel == mchannel || mFakerChannel == channel)) {
            operateBmpData(data);
        }
    }

    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] data,
                                   int hdropnum, int holdnum, int buffnum, String strUID) {
        // 抛弃掉其他通道数据
        if (channel != mchannel && mFakerChannel != channel || !did.equals(DID)) {
            // && binds tighter than ||, so a frame is dropped when its channel matches neither
            // mchannel nor mFakerChannel, or when its DID differs; this DID match is
            // case-sensitive.
            Logger.info("updateMoreYUVFrame", "Monitor 接收到其他通道的数据: " + strUID + "  channel=" + mchannel + " DID:" + DID);
            return;
        }

        // hdropnum and holdnum carry the frame width and height, as the log text and the call to
        // operateYUVData show; zero passes this check.
        if (data == null || hdropnum < 0 || holdnum < 0) {
            Logger.error("updateMoreYUVFrame", "Monitor 接收到错误的数据的数据: " + strUID + " width=" + hdropnum + " height=" + holdnum);
            return;
        }
        operateYUVData(data, hdropnum, holdnum);

        // A zero buffnum keeps the previous codeRate.
        if (buffnum != 0)
            codeRate = buffnum;

        NotDataTime = 0;
    }

    /**
     * Same re-init and upload steps as clearDrawByBitmap, but for a device frame; null bitmaps are
     * ignored.
     */
    public void operateBmpData(Bitmap defence) {

        if (defence == null)
            return;

        final int width = defence.getWidth(), height = defence.getHeight();
        // Same rule as clearDrawByBitmap and the YUV path: either dimension differing re-inits.
        if (bIsDisplayFinished
                || (m_width != width || m_height != height)) {
            m_width = width;
            m_height = height;
            bIsDisplayFinished = false;

            glRenderer.init(1, width, height);
        }

        try {
            glRenderer.updateBmp(defence);
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Re-inits and reallocates the plane buffers only on the first frame or after a size change,
     * so a steady stream reuses them. Frames shorter than width*height*3/2 bytes, which is 460800
     * for 640x480, are logged and skipped but still stored in m_yuvDatas. Longer arrays are
     * rendered and their extra bytes ignored.
     */
    private void operateYUVData(byte[] h264, int VideoWidth, int VideoHeight) {

        if (bIsDisplayFinished
                || (m_width != VideoWidth || m_height != VideoHeight)) {
            m_width = VideoWidth;
            m_height = VideoHeight;
            bIsDisplayFinished = false;

            // Mode 2 is used for YUV planes, while the bitmap paths use 1.
            glRenderer.init(2, VideoWidth, VideoHeight);

            planeSize = VideoWidth * VideoHeight; // 420格式 Y数组的长度
            uvPlaneSize = planeSize / 4;
            yuvSize = planeSize * 3 / 2;
            yuPlaneSize = planeSize + uvPlaneSize;
            y = new byte[planeSize];
            u = new byte[uvPlaneSize];
            v = new byte[uvPlaneSize];
        }
        m_yuvDatas = h264;
        if (h264.length < yuvSize) {
            Log.e("updateMoreYUVFrame", "Wrong arrays size: " + h264.length + "  yuvSize: " + yuvSize);
            return;
        }
        renderData(h264);
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] data,
                                     int len, int pts, int reserverd1, int RemoteIp, int digIOStatus,
                                     int flag) {

    }

    @Override
    public void updateMoreDataAVInfoDate(String did, int channel,
                                         int nTimeStamp, byte day) {
    }

    /**
     * YUV字节转RGB565的bitmap。
     *
     * @param temp    YUV数据
     * @param nWidth  宽
     * @param nHeight 高
     * @return 转换后的bitmap，数据为空或出错时可能为null
     */
    public static Bitmap convertBitmap(byte[] temp, int nWidth, int nHeight) {
        // Converts through FfmpegIF into a buffer of 2 bytes per pixel for RGB565, so 1280x720
        // needs 1843200 bytes, then copies it into a new bitmap. Returns null for null or empty
        // input; if an exception is caught, it returns null or the bitmap built so far.
        Bitmap bitmap = null;

        if (temp == null || temp.length == 0)
            return bitmap;

        try {
            byte[] out = new byte[nWidth * nHeight * 2];
            FfmpegIF.changeYUV2RGB565(temp, out, nWidth, nHeight);
            bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(out));

            // The listed frame sizes are stretched to twice their width at the same height, so
            // 960x1080 becomes 1920x1080; other sizes are kept.
            if (960 == nWidth && 1080 == nHeight || 944 == nWidth
                    && 1080 == nHeight || 1024 == nWidth && 1536 == nHeight
                    || 1280 == nWidth && 1440 == nHeight || 1296 == nWidth
                    && 1944 == nHeight || 1280 == nWidth && 1944 == nHeight
                    || 1920 == nWidth && 2160 == nHeight)
                bitmap = Bitmap.createScaledBitmap(bitmap, nWidth * 2, nHeight,
                        true);
        } catch (Exception e) {
            Log.e("BaseMonitor", e.getMessage(), e);
        }
        return bitmap;
    }

    /** 关闭缩放，并还原显示比例与偏移。 */
    public void setZoomOut() {
        // Turning support_zoom off also makes onTouchEvent skip the parent's handler and send
        // every event to the gesture detector. No render is requested here.
        support_zoom = false;
        glRenderer.m_rate = 0.0f;
        glRenderer.m_transX = 0.0f;
        glRenderer.m_transY = 0.0f;
    }

    public void setTouchAble(boolean able) {
        mTouchAble = able;
    }

    public boolean isTouchAble() {
        return mTouchAble;
    }

    public void setZoomChangedListener(OnZoomChangedListener listener) {
        this.zoomChangedListener = listener;
    }

    public int getFakerChannel() {
        return mFakerChannel;
    }

    /**
     * -1 by default; a channel set here passes both frame filters alongside mchannel.
     */
    public void setFakerChannel(int pFakerChannel) {
        mFakerChannel = pFakerChannel;
    }

    public interface OnZoomChangedListener {
        void onZoomChanged();
    }
}
