/*
 * Holds one Wi-Fi access point from a device scan, keeping the SSID and the signal value as plain
 * strings.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 设备扫描到的一个无线热点。
 */
public class APListVO implements Serializable {
    public String ssid;
    public String signal;

    public APListVO(String ssid, String signal) {
        this.ssid = ssid;
        this.signal = signal;
    }
}
