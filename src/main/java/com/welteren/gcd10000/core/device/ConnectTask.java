package com.welteren.gcd10000.core.device;

/**
 * Queue of whole byte frames (header plus payload) between a P2PNewDev reader thread and its
 * audio player; each frame is copied, because the reader reuses its buffer.
 */
public class ConnectTask extends AudioFrameBuffer {

    /**
     * put, putData and addData all copy and queue in the same way. The queue is unbounded.
     */
    public void put(byte[] data, int length) {
        add(data, length);
    }

    public void putData(byte[] data, int length) {
        add(data, length);
    }

    public void addData(byte[] data, int length) {
        add(data, length);
    }

    /**
     * Returns the oldest frame, or null while none is queued.
     */
    public byte[] nextFrame() {
        return poll();
    }

    public void reset() {
        clear();
    }

    /**
     * Drops the queued frames, so a player does not go on with data of the old channel.
     */
    public void stop() {
        // stop and reset both only clear, and the queue stays usable afterwards.
        clear();
    }
}
