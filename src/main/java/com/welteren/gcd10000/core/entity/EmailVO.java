/*
 * Holds a device's mail alarm settings as strings: the SMTP host, port, security and sender
 * credentials, up to three receivers, snapshot attachment and sending interval.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 设备的邮件报警设置。
 */
public class EmailVO implements Serializable {
    public String enable;
    public String host;
    public String port;
    public String authEnable;
    public String security;
    public String senderAddr;
    public String senderPsw;
    public String receiver1;
    public String receiver2;
    public String receiver3;
    public String attachSnapshot;
    public String interval;

    /**
     * All twelve parameters are Strings, so a swapped pair such as host and port still compiles;
     * callers must keep this order.
     */
    public EmailVO(String enable, String host, String port, String authEnable, String security, String senderAddr, String senderPsw,
                   String receiver1, String receiver2, String receiver3, String attachSnapshot, String interval) {
        this.enable = enable;
        this.host = host;
        this.port = port;
        this.authEnable = authEnable;
        this.security = security;
        this.senderAddr = senderAddr;
        this.senderPsw = senderPsw;
        this.receiver1 = receiver1;
        this.receiver2 = receiver2;
        this.receiver3 = receiver3;
        this.attachSnapshot = attachSnapshot;
        this.interval = interval;
    }
}
