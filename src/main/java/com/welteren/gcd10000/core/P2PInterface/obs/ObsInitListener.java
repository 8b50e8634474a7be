/*
 * Two-outcome callback; a failure passes no error details.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

/**
 * OBS 鉴权（初始化）结果。
 */
public interface ObsInitListener {
    void onSuccess();

    void onFail();
}
