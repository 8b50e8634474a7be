package com.welteren.gcd10000.core.entity;

/**
 * 本地录像文件回放的一帧：帧头和负载的副本（读文件的缓冲区会被复用）。
 */
public class VideoNodeByLocalPlayBack extends VideoNode {

    public VideoNodeByLocalPlayBack(RealMediaHeader header, byte[] data, int size) {
        // Offset 0: this buffer holds only the payload, and the header arrives already parsed.
        super(header, data, 0, size);
    }
}
