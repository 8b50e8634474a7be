/*
 * Keeps the latest frame from caller threads in CPU-side buffers, uploads it to GL textures on the
 * render thread and draws it on a full-view quad. init picks bitmap or I420 mode; updateYuv or
 * updateBmp store a frame, set mNewFrame and request a render; onDrawFrame uploads the pending
 * frame and draws with the matching program. Frame state is guarded by the renderer's monitor, but
 * the zoom and pan fields are read without it.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the I420 (YUV) or bitmap frames it is handed, zoomed by m_rate (0..60) and panned by
 * m_transX/m_transY (at most m_rate/80 each way, so the picture always covers the view).
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {
    /**
     * Each corner is scaled by uXform.xy, shifted left by uXform.z and shifted up by uXform.w;
     * with the scale 1.5 from an m_rate of 40, a corner at x=1 lands at 1.5 before the pan.
     */
    private static final String VERTEX = "attribute vec2 aPos;attribute vec2 aTex;uniform vec4 uXform;varying vec2 vTex;"
            + "void main(){gl_Position=vec4(aPos.x*uXform.x-uXform.z,aPos.y*uXform.y+uXform.w,0.0,1.0);vTex=aTex;}";
    /**
     * U and V are centred by subtracting 0.5 and combined with Y using the BT.601 coefficients, so
     * a pixel with U=V=0.5 keeps R=G=B=Y.
     */
    private static final String FRAG_YUV = "precision mediump float;varying vec2 vTex;uniform sampler2D sY;uniform sampler2D sU;uniform sampler2D sV;"
            + "void main(){float y=texture2D(sY,vTex).r;float u=texture2D(sU,vTex).r-0.5;float v=texture2D(sV,vTex).r-0.5;"
            + "gl_FragColor=vec4(y+1.402*v,y-0.344*u-0.714*v,y+1.772*u,1.0);}";
    private static final String FRAG_BMP = "precision mediump float;varying vec2 vTex;uniform sampler2D sY;"
            + "void main(){gl_FragColor=texture2D(sY,vTex);}";
    /**
     * Four interleaved vertices, each a position followed by a texture coordinate (16 bytes);
     * texture v is 1 at the bottom and 0 at the top, so image row 0 shows at the top of the view.
     */
    private static final float[] QUAD = {-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    public float m_rate = 0f;
    public float m_transX = 0f;
    public float m_transY = 0f;

    private final GLSurfaceView mView;
    private final FloatBuffer mQuad;
    private final int[] mTextures = new int[3];
    private int mYuvProgram, mBmpProgram;
    private int mViewWidth, mViewHeight;
    private int mType;//1:bitmap 2:yuv
    private int mWidth, mHeight;
    private ByteBuffer mY, mU, mV;
    private Bitmap mBitmap;
    /**
     * mNewFrame marks a frame waiting in mY/mU/mV or mBitmap; mShown marks that the textures hold
     * a frame that may be drawn.
     */
    private boolean mNewFrame, mShown;
    private int mShownType;//最后上传的帧类型
    /**
     * Any non-empty value turns on aspect-preserving cropping; the text itself is not used
     * otherwise.
     */
    private String mClip;

    public GLFrameRenderer(GLSurfaceView view) {
        mView = view;
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
    }

    /** @param type 1 for bitmap frames, 2 for YUV frames of width x height */
    public synchronized void init(int type, int width, int height) {
        mType = type;
        mWidth = width;
        mHeight = height;
        mNewFrame = false;
        if (type == 2) {
            // I420 keeps a full-size Y plane and quarter-size U and V planes, so a 640x480 frame
            // needs 307200 + 76800 + 76800 bytes.
            mY = ByteBuffer.allocateDirect(width * height);
            mU = ByteBuffer.allocateDirect(width * height / 4);
            mV = ByteBuffer.allocateDirect(width * height / 4);
        }
    }

    public void updateYuv(byte[] y, byte[] u, byte[] v) {
        synchronized (this) {
            if (mType != 2) {
                return;
            }
            mY.clear();
            // Exactly capacity() bytes are copied from each array, so every array must be at least
            // that long or put throws IndexOutOfBoundsException.
            mY.put(y, 0, mY.capacity()).position(0);
            mU.clear();
            mU.put(u, 0, mU.capacity()).position(0);
            mV.clear();
            mV.put(v, 0, mV.capacity()).position(0);
            mNewFrame = true;
        }
        mView.requestRender();
    }

    public void updateBmp(Bitmap bitmap) {
        synchronized (this) {
            if (mType != 1) {
                return;
            }
            // Only the reference is kept; the bitmap is read later when the GL thread uploads it,
            // and if it has been recycled by then it is skipped.
            mBitmap = bitmap;
            mNewFrame = true;
        }
        mView.requestRender();
    }

    /** Stops showing frames until the next init; with clear the view is also blanked. */
    public void clearRenderer(boolean clear) {
        synchronized (this) {
            mType = 0;
            mNewFrame = false;
            mBitmap = null;
            if (clear) {
                // Without clear, mShown stays true and the last uploaded texture keeps being
                // drawn.
                mShown = false;
            }
        }
        mView.requestRender();
    }

    /** A non-empty did crops the picture to the view's aspect ratio instead of stretching it. */
    public synchronized void setClip(String did) {
        mClip = did;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mYuvProgram = program(FRAG_YUV);
        mBmpProgram = program(FRAG_BMP);
        GLES20.glGenTextures(3, mTextures, 0);
        for (int t : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Plane rows are tightly packed bytes, so an alignment of 1 stops a row of, say, 90 bytes
        // from being read with the padding the default 4-byte alignment expects.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        synchronized (this) {
            // A new surface has fresh textures, so a frame that was showing is uploaded again from
            // the retained buffers; mShown stays false until that upload succeeds.
            mNewFrame = mShown && mType != 0;//新的surface需要重新上传当前画面
            mShown = false;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int program;
        float sx = 1f, sy = 1f;
        synchronized (this) {
            if (mNewFrame) {
                upload();
                mNewFrame = false;
            }
            if (!mShown) {
                return;
            }
            // The program follows the type of the last uploaded frame rather than mType, which
            // clearRenderer may already have reset to 0.
            program = mShownType == 1 ? mBmpProgram : mYuvProgram;
            if (!TextUtils.isEmpty(mClip) && mWidth > 0 && mHeight > 0 && mViewWidth > 0 && mViewHeight > 0) {
                float frameRatio = (float) mWidth / mHeight, viewRatio = (float) mViewWidth / mViewHeight;
                // A frame wider than the view is stretched horizontally past the view edges; for a
                // 16:9 frame in a square view sx becomes about 1.78 and the sides are cut off.
                if (frameRatio > viewRatio) {
                    sx = frameRatio / viewRatio;
                } else {
                    sy = viewRatio / frameRatio;
                }
            }
        }
        // An m_rate of 60 gives a scale of 1.75, so the quad reaches 0.75 past each edge; that is
        // the room the pan may use.
        float scale = 1f + Math.max(m_rate, 0f) / 80f;
        GLES20.glUseProgram(program);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uXform"), sx * scale, sy * scale, m_transX, m_transY);
        int textures = program == mYuvProgram ? 3 : 1;
        String[] samplers = {"sY", "sU", "sV"};
        for (int i = 0; i < textures; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        mQuad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
    }

    /** Uploads the pending frame to the textures; caller holds the lock. */
    private void upload() {
        // mY is null if init was never called with type 2; a recycled bitmap is skipped.
        if (mType == 2 && mY != null) {
            ByteBuffer[] planes = {mY, mU, mV};
            for (int i = 0; i < 3; i++) {
                // Chroma planes are half the width and height, matching the quarter-size buffers
                // allocated in init.
                int w = i == 0 ? mWidth : mWidth / 2, h = i == 0 ? mHeight : mHeight / 2;
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i].position(0));
            }
            mShown = true;
            mShownType = 2;
        } else if (mType == 1 && mBitmap != null && !mBitmap.isRecycled()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            mShown = true;
            mShownType = 1;
        }
    }

    private static int program(String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
