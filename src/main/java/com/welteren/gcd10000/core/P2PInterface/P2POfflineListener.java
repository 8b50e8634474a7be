/*
 * Single callback that reports a lost device connection with its error code.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * 设备断开：errCode 为读流失败时的错误码。
 */
public interface P2POfflineListener {
    void onOffline(int errCode);
}
