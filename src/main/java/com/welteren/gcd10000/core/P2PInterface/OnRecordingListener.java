/*
 * Video and audio each have their own init call and per-frame callback, so the two streams are set
 * up and fed independently.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * 回放/下载时把音视频帧交给外部录制：先 init，再逐帧 callback（时间戳单位为微秒）。
 */
public interface OnRecordingListener {
    void onVideoInit(int codecId, int width, int height);

    void onVideoCallback(int codecId, int frameType, long timestampUs, int width, int height, byte[] data, int length, int frameNo, String extra);

    void onAudioInit(int codecId, int channels, int sampleRate, int bytesPerSample);

    void onAudioCallback(int codecId, int channels, int sampleRate, int bytesPerSample, String extra, byte[] data, int length, long ptsUs);
}
