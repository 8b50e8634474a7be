/*
 * Mutable record for one device, mostly read and written through its public fields. Its String
 * fields start empty rather than null, so callers can compare or concatenate them without null
 * checks. Both encrypt statuses start at "0".
 */
package com.welteren.gcd10000.core.model;

/**
 * 用户的一台设备：平台返回的信息、登录凭据、连接状态，以及两次 V2 鉴权的序号与加密状态。
 */
public class P2PDevice {
    public String id = "";
    public String did = "";
    public String username = "";
    public String password = "";
    public String alias = "";
    public String attr1 = "";
    public String attr2 = "";
    public String attr3 = "";
    public String host = "";
    public String subStatus = "";
    public String account = "";
    public String createTime = "";
    public String sn = "";
    public String sCode = "";
    public String dtype = "";
    /** 新、旧加密码及其鉴权状态（"0" 未知，"1" 通过，"2" 失败） */
    public String newEncrypt = "";
    public String oldEncrypt = "";
    public String newEncryptStatus = "0";
    public String oldEncryptStatus = "0";
    public int status;
    public int channel;
    public int shareNumber;
    /** verificationV2 返回的请求序号，用来对应 RET_AUTHV2 的 serialNo */
    public short newS;
    public short oldS;
    public boolean isAddMode;
    public boolean sharedDevice;
    public boolean subscribeStatus;
    public boolean supportFullDuplex;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getsCode() {
        return sCode;
    }

    @Override
    public String toString() {
        // Prints identity, connection and auth-sequence fields only, leaving out username,
        // password, sCode and both encrypt values.
        return "P2PDevice{id=" + id + ", did=" + did + ", alias=" + alias + ", status=" + status + ", channel=" + channel
                + ", attr1=" + attr1 + ", attr2=" + attr2 + ", attr3=" + attr3 + ", host=" + host + ", sn=" + sn
                + ", sharedDevice=" + sharedDevice + ", isAddMode=" + isAddMode + ", newS=" + newS + ", oldS=" + oldS + "}";
    }
}
