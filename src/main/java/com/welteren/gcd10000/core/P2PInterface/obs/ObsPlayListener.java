package com.welteren.gcd10000.core.P2PInterface.obs;

/**
 * 云回放解出第一个 I 帧、开始播放。
 */
public interface ObsPlayListener {
    /**
     * Called once playback starts with the first decoded I-frame.
     */
    void onPlay();
}
