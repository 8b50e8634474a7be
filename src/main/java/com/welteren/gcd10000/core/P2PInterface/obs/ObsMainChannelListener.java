/*
 * Single callback fired when the main playback channel changes.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

/**
 * 多路云回放的主通道（按它计时）改变。
 */
public interface ObsMainChannelListener {
    void onChannelChange(int mainIndex);
}
