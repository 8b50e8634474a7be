package com.welteren.gcd10000.core.device;

/**
 * Per-channel queue of frames waiting to be written to a record file.
 */
public class RecordBuffer extends FrameFifo {
    public RecordBuffer(int capacity) {
        // The limit is chosen by the caller for each channel.
        super(capacity);
    }
}
