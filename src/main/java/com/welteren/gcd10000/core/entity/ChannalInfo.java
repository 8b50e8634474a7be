/*
 * Carries one NVR channel's front-end camera settings as strings. The constructor fills the
 * connection and login fields; the device type, software version, tutk and subnet fields stay null
 * until their setters are called.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * NVR 的一个前端设备（网络摄像机）通道。
 */
public class ChannalInfo implements Serializable {
    public String channel;
    public String uid;
    public String ipc_address;
    public String ch;
    public String port;
    public String username;
    public String password;
    public String proto;
    public String status;
    public String devType;
    public String softwareVersion;
    public String tutkEnable;
    public String tutkStatus;
    public String subnetMask;

    /**
     * Every parameter is a String, so swapped arguments still compile; the call must follow this
     * exact order.
     */
    public ChannalInfo(String channel, String uid, String ipc_address, String ch, String port, String username, String password,
                       String proto, String status) {
        this.channel = channel;
        this.uid = uid;
        this.ipc_address = ipc_address;
        this.ch = ch;
        this.port = port;
        this.username = username;
        this.password = password;
        this.proto = proto;
        this.status = status;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setTutkEnable(String tutkEnable) {
        this.tutkEnable = tutkEnable;
    }

    public void setTutkStatus(String tutkStatus) {
        this.tutkStatus = tutkStatus;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }
}
