package com.welteren.gcd10000.core.entity;

/**
 * 待转换的 TS 录像文件及其时间（毫秒）。
 */
public class TsNode {
    public String filePath;
    /**
     * Milliseconds. Defaults to 0, and filePath to null, until set.
     */
    public long timeMills;
}
