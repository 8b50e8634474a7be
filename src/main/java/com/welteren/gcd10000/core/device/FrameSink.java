package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNode;

/**
 * Bounded queue of received frames waiting for a P2PNewDev dispatch task; when full, the oldest
 * frame is dropped.
 */
public class FrameSink extends BoundedQueue<VideoNode> {
    public FrameSink(int capacity) {
        super(capacity);
    }

    /**
     * Queued frames are discarded, not dispatched.
     */
    public void removeAll() {
        clear();
    }
}
