package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;

/**
 * Bounded queue of frames read from a local record file, waiting to be decoded; when full, the
 * oldest frame is dropped.
 */
public class FrameQueue extends BoundedQueue<VideoNodeByLocalPlayBack> {
    public FrameQueue(int capacity) {
        super(capacity);
    }

    /**
     * Returns null at once when the queue is empty; it does not block.
     */
    public VideoNodeByLocalPlayBack take() {
        return poll();
    }

    /**
     * Same as size().
     */
    public int count() {
        return size();
    }
}
