package com.welteren.gcd10000.core.entity;

import java.util.Arrays;

/**
 * P2P 实时流/回放的一帧：帧头和负载的副本（调用方会复用读缓冲区）。
 * 三参构造：data 为 32 字节帧头加 size 字节负载；四参构造从 offset 处取负载。
 */
public class VideoNode {
    public static final int HEAD_LENGTH = 32;
    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;

    public VideoNode(RealMediaHeader header, byte[] data, int size) {
        this(header, data, HEAD_LENGTH, size);
    }

    protected VideoNode(RealMediaHeader header, byte[] data, int offset, int size) {
        this.m_header = header;
        // copyOfRange pads with zeros if data is shorter than offset + size. With offset 32 and
        // size 100, bytes 32..131 are kept.
        this.pAVData = Arrays.copyOfRange(data, offset, offset + size);
        this.nAVDataSize = size;
    }
}
