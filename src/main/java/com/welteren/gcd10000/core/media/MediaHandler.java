/*
 * Binds a Handler to the given Looper; with nothing overridden, posted work runs on that looper's
 * thread.
 */
package com.welteren.gcd10000.core.media;

import android.os.Handler;
import android.os.Looper;

/**
 * 媒体消息的 Handler（P2PNewDev 持有一个字段，当前不发送消息）。
 */
public class MediaHandler extends Handler {
    public MediaHandler(Looper looper) {
        super(looper);
    }
}
