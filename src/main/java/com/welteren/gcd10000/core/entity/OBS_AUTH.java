package com.welteren.gcd10000.core.entity;

/**
 * OBS 鉴权信息：访问云存储所用的地址、桶和密钥。
 */
public class OBS_AUTH {
    /**
     * Plain holder: fields are public, unchecked, and null until set.
     */
    public String endpoint;
    public String bucket;
    public String accesskey;
    public String secretkey;
}
