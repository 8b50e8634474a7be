/*
 * Single-method callback that hands a PPCS session structure back to its caller.
 */
package com.welteren.gcd10000.core.P2PInterface;

import com.p2p.pppp_api.st_PPCS_Session;

/**
 * 会话检查后交回 PPCS 会话信息。
 */
public interface IPCallback {
    void onResult(st_PPCS_Session session);
}
