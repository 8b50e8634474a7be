package com.welteren.gcd10000.core.entity;

import com.linkwil.easycamsdk.IVPRect;

import java.util.Arrays;

/**
 * EasyCam 流的一帧及其附带信息（智能侦测框等），原样交给帧回调；负载复制一份。
 */
public class VideoNodeByEasyCam {
    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;
    public int handle;
    public long timestamp;
    public int seq;
    public int width;
    public int height;
    public int wifiQuality;
    public int ivpType;
    public int ivpRectNum;
    public IVPRect[] ivpRects;
    public String uid;
    public int pbSessionNo;
    public boolean isPlayback;

    public VideoNodeByEasyCam(RealMediaHeader header, byte[] data, int size, int handle, long timestamp, int seq, int width, int height,
                              int wifiQuality, int ivpType, int ivpRectNum, IVPRect[] ivpRects, String uid, int pbSessionNo, boolean isPlayback) {
        this.m_header = header;
        // The payload starts at index 0 of data; only its first size bytes are copied.
        this.pAVData = Arrays.copyOf(data, size);
        this.nAVDataSize = size;
        this.handle = handle;
        this.timestamp = timestamp;
        this.seq = seq;
        this.width = width;
        this.height = height;
        this.wifiQuality = wifiQuality;
        this.ivpType = ivpType;
        this.ivpRectNum = ivpRectNum;
        // The rectangle array is kept as given, not copied, unlike the payload.
        this.ivpRects = ivpRects;
        this.uid = uid;
        this.pbSessionNo = pbSessionNo;
        this.isPlayback = isPlayback;
    }
}
