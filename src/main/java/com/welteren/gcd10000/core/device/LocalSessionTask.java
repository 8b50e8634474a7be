package com.welteren.gcd10000.core.device;

/**
 * Frame queue of a P2PNewDevProtocol (p6s) decode thread.
 */
public class LocalSessionTask extends FrameFifo {
    /**
     * capacity counts frames. When the queue is full, the oldest frame is dropped.
     */
    public LocalSessionTask(int capacity) {
        super(capacity);
    }
}
