/*
 * Holds one local-playback audio frame in its own copy.
 */
package com.welteren.gcd10000.core.entity;

import java.util.Arrays;

/**
 * 本地回放的一帧音频：数据副本、长度和编码（137 G.711u，138 G.711a）。
 */
public class LocalAudioNode {
    public byte[] audioData;
    public int nAudioDataSize;
    public int codeId;

    public LocalAudioNode(byte[] data, int size, int codeId) {
        // Copies the first size bytes, so the caller may reuse data; a size larger than data pads
        // with zeros.
        this.audioData = Arrays.copyOf(data, size);
        this.nAudioDataSize = size;
        this.codeId = codeId;
    }
}
