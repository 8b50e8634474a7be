/*
 * Extends ObsRetListener, so implementers must also handle the list, file and month results.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

import com.welteren.gcd10000.core.entity.MULTI_OBS;

/**
 * 多路云录像查询：另外交回完整的解析结果。
 */
public interface MultiObsRetListener extends ObsRetListener {
    void multiAll(MULTI_OBS multiObs);
}
