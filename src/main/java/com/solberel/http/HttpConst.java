/*
 * Holds the relative API paths of the management server and turns any of them into a full URL
 * whose base comes from the monitorx.server.url system property.
 */
package com.solberel.http;

/**
 * 平台接口地址。服务器根地址取系统属性 monitorx.server.url，默认本机 http://127.0.0.1:8090。
 */
public class HttpConst {
    /**
     * getUrl reads this on every call, so changing the property at run time redirects every later
     * request.
     */
    public static final String BASE_URL_PROPERTY = "monitorx.server.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090";

    /** 应用序列号，由 setAppConfig 的 "sn" 设置 */
    public static String SN = "";
    /** 登录时上报的商户标识 */
    public static final String WELTEREN_MID = "welteren";

    public static String getUrl(String path) {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path;
    }

    /**
     * These paths are relative and go through getUrl before use.
     */
    public static class Device {
        /** ChannelID 由调用方替换为通道号 */
        public static final String DEVICE_SETARE = "/api/mgr/lite/v1/device/ChannelID/set-area";
        public static final String GET_DEVICE_LIST = "/api/mgr/lite/v1/device/list";
        public static final String DEVICE_SHEARE_QRCODE = "/api/mgr/lite/v1/device/share-qrcode";
        public static final String DEVICE_ENCRYPT = "/api/mgr/lite/v1/safe/device-encrypt";
        public static final String ENCRYPT_TO_HOST = "/api/mgr/lite/v1/safe/encrypt-to-host";
        public static final String DEVICE_DELETE = "/api/mgr/lite/v1/device/delete";
        public static final String DEVICE_UNBIND = "/api/mgr/lite/v1/safe/device-unbind";
        public static final String DEVICE_BIND = "/api/mgr/lite/v1/safe/device-bind";
        public static final String QUERY_HOST = "/api/mgr/lite/v1/safe/query-host";
        public static final String ADD_DEVICE = "/api/mgr/lite/v1/device/add";
    }

    public static class Account {
        public static final String LOGIN_VERIFY_THIRD = "/api/mgr/lite/v1/login-third";
        public static final String GET_IMAGE_CODE = "/api/mgr/lite/v1/image-code";
    }
}
