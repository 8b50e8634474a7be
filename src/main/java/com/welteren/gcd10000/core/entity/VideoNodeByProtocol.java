package com.welteren.gcd10000.core.entity;

import java.util.Arrays;

/**
 * 局域网协议流、云回放（OBS/TS）的一帧。
 * 三参构造：data 为 28 字节帧头加 size 字节负载（allData 为整帧，写录像文件用）；
 * 四参构造：data 只有负载。负载均复制一份。
 */
public class VideoNodeByProtocol {
    public static final int HEAD_LENGTH = 28;
    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;
    public byte[] allData;

    public VideoNodeByProtocol(RealMediaHeader header, byte[] data, int size) {
        this.m_header = header;
        // allData keeps header and payload together, 28 + size bytes. pAVData is a separate copy
        // of just the payload.
        this.allData = Arrays.copyOf(data, HEAD_LENGTH + size);
        this.pAVData = Arrays.copyOfRange(data, HEAD_LENGTH, HEAD_LENGTH + size);
        this.nAVDataSize = size;
    }

    public VideoNodeByProtocol(RealMediaHeader header, byte[] payload, int size, int payloadOnly) {
        this.m_header = header;
        this.pAVData = Arrays.copyOf(payload, size);
        // allData is the same array as pAVData, so anything written from allData here carries no
        // header.
        this.allData = this.pAVData;
        this.nAVDataSize = size;
    }
}
