/*
 * Static bridge to the native library WakeupAndQueryApi, which is loaded once when the class is
 * first initialized. Each method passes a single string to native code and returns its int result.
 */
package com.welteren.core;

public class WakeupAndQuery {

    static {
        System.loadLibrary("WakeupAndQueryApi");
    }

    /**
     * 初始化服务器地址信息
     */
    public static native int initServerInfo(String data);

    /**
     * 唤醒睡眠设备
     */
    public static native int wakeup(String data);

    /**
     * 查询封装设备在线状态
     */
    public static native int onlineQuery(String data);
}
