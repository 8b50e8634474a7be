package com.welteren.gcd10000.core.entity;

import java.util.Arrays;

/**
 * P2P 实时流/回放的一帧：帧头和负载的副本（调用方会复用读缓冲区）。
 */
public class VideoNode {
    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;

    public VideoNode(RealMediaHeader header, byte[] data, int size) {
        this.m_header = header;
        this.pAVData = Arrays.copyOf(data, size);
        this.nAVDataSize = size;
    }
}
