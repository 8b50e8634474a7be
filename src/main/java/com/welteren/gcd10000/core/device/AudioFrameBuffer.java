package com.welteren.gcd10000.core.device;

import java.util.Arrays;

/**
 * Queue of audio chunks; each chunk is copied, because callers reuse their buffer.
 */
public class AudioFrameBuffer extends BoundedQueue<byte[]> {
    public AudioFrameBuffer() {
        // With capacity Integer.MAX_VALUE nothing is ever dropped, and the queue grows for as long
        // as nobody polls.
        super(Integer.MAX_VALUE);
    }

    public void add(byte[] data, int length) {
        // A length greater than data.length pads the copy with zeros.
        add(Arrays.copyOf(data, length));
    }
}
