package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;

/**
 * Bounded FIFO of protocol frames (OBS and TS playback); when full, the oldest frame is dropped.
 */
public class FrameFifo extends BoundedQueue<VideoNodeByProtocol> {
    /**
     * capacity counts frames, not bytes.
     */
    public FrameFifo(int capacity) {
        super(capacity);
    }
}
