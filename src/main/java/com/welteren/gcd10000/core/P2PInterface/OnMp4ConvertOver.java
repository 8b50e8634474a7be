package com.welteren.gcd10000.core.P2PInterface;

/**
 * 录像转 MP4 的结果：成功给出 MP4 路径，失败无参数，进度为百分比。
 */
public interface OnMp4ConvertOver {
    void onSuccess(String mp4Path);

    void onFail();

    /**
     * The default does nothing, so implementers need not handle progress.
     */
    default void onProgress(int progress) {
    }
}
