/*
 * Three independent status callbacks pushed during TS playback; none returns a value.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * TS 回放状态：缓冲中、是否继续解析、当前播放时间（毫秒）。
 */
public interface OnTsParseListener {
    void onLoding(boolean loading);

    void enableParse(boolean enable);

    void updateMoreDataAVInfoDate(long timeMs);
}
