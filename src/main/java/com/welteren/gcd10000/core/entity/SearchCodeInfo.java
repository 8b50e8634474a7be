package com.welteren.gcd10000.core.entity;

/**
 * 缓存的设备搜索码信息：是否添加模式，以及记录时间（毫秒）。
 */
public class SearchCodeInfo {
    public boolean addMode;
    /**
     * Milliseconds. A default instance holds 0 and addMode false.
     */
    public long timeMill;
}
