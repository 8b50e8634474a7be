package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;

/**
 * 对讲通道（通道 3）每包前 76 字节的包头。前 32 字节与 RealMediaHeader 相同（小端）：
 * 0 同步字 0xFF0001A7，4 帧类型，8 帧号，12 通道，15 编码，16 秒，20 微秒，28 负载长度；其余保留。
 */
public class SpeakHeader {
    public static final int LENGTH = 76;
    public static final int SYNC_CODE = 0xFF0001A7;
    public int sync_code;
    public int media_length;

    /**
     * in must hold at least 32 bytes. Only the sync word at 0 and the payload length at 28 are
     * read; the caller compares sync_code with SYNC_CODE.
     */
    public void setData(byte[] in) {
        sync_code = PublicFunction.byteToInt(in, 0);
        media_length = PublicFunction.byteToInt(in, 28);
    }
}
