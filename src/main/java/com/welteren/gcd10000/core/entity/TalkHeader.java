package com.welteren.gcd10000.core.entity;

import com.welteren.gcd10000.core.recording.SdkUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 发往设备的对讲音频包：76 字节包头（格式见 SpeakHeader）加 G.711u 负载。
 */
public class TalkHeader {
    private static final AtomicInteger FRAME_NO = new AtomicInteger();

    /**
     * data must hold at least len bytes. Offsets must match SpeakHeader's layout, because the
     * device parses the header the same way.
     */
    public byte[] getData(byte[] data, int len) {
        byte[] out = new byte[SpeakHeader.LENGTH + len];
        long now = System.currentTimeMillis();
        System.arraycopy(SdkUtils.intToBytes(SpeakHeader.SYNC_CODE), 0, out, 0, 4);
        System.arraycopy(SdkUtils.intToBytes(8), 0, out, 4, 4);
        // One counter shared by every instance and device. The first packet gets frame number 1.
        System.arraycopy(SdkUtils.intToBytes(FRAME_NO.incrementAndGet()), 0, out, 8, 4);
        out[15] = (byte) 137;
        System.arraycopy(SdkUtils.intToBytes((int) (now / 1000)), 0, out, 16, 4);
        // Microseconds within the current second: a clock ending in 123 ms gives 123000.
        System.arraycopy(SdkUtils.intToBytes((int) (now % 1000 * 1000)), 0, out, 20, 4);
        System.arraycopy(SdkUtils.intToBytes(len), 0, out, 28, 4);
        System.arraycopy(data, 0, out, SpeakHeader.LENGTH, len);
        return out;
    }
}
