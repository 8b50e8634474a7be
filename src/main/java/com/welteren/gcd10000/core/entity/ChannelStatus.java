/*
 * Pairs an NVR channel number with its connection status text, both kept as the device's strings.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 前端设备（NVR 通道）的连接状态，如 {"ch":"3","status":"disconnected"}。
 */
public class ChannelStatus implements Serializable {
    public String ch;
    public String status;

    public ChannelStatus(String ch, String status) {
        this.ch = ch;
        this.status = status;
    }
}
