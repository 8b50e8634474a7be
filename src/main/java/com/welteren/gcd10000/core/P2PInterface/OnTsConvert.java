package com.welteren.gcd10000.core.P2PInterface;

/**
 * 云端 TS 录像转换完成，给出生成的文件路径。
 */
public interface OnTsConvert {
    /**
     * Only success is reported; there is no failure callback.
     */
    void convertSuccess(String filePath);
}
