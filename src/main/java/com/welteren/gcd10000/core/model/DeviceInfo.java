package com.welteren.gcd10000.core.model;

/**
 * 设备信息
 */

public class DeviceInfo {

    //设备返回参数
    public static class DeviceReturn
    {
        /**
         * These are keys for the values a device returns: "channel" and "status".
         */
        public static final String DEVICE_CHANNEL = "channel";
        public static final String DEVICE_STATUS = "status";
    }

    //设备状态
    public static class DeviceStatus
    {
        //设备状态
        public static final int DEVICE_CONN = 0;// 连接中
        /**
         * The status codes are not contiguous: 3 and 4 are not defined here, so code that switches
         * on status needs a default branch.
         */
        public static final int DEVICE_ONLINE = 1;// 设备在线
        public static final int DEVICE_OFFLINE = 2;// 设备已下线
        /**
         * A status of 5 means the connection password was rejected. Retrying with the same
         * credentials will fail again.
         */
        public static final int DEVICE_WRONGPWD = 5;//连接密码错误
        public static final int DEVICE_TOO_MANY=6;// too many user connection

    }
}
