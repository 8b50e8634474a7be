/*
 * Groups the strings describing one device's push registration outcome: did, action, agent, token,
 * subKey, errorCode and a local log line, each set through its own setter. Only did has a getter;
 * the other six fields cannot be read back through this class.
 */
package com.velleno.pushcore.aipn;

/**
 * 订阅/取消订阅结果，作为 Message.obj 交给处理者
 */
public class PushMsgModel {
    private String did;
    private String action;
    private String agent;
    private String token;
    private String subKey;
    private String errorCode;
    private String localLog;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSubKey(String subKey) {
        this.subKey = subKey;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setLocalLog(String localLog) {
        this.localLog = localLog;
    }

}
