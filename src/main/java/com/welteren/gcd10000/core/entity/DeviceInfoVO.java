/*
 * A plain holder of device identity fields, all null until filled from a device response.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 设备信息，键与 P2P 设备 DeviceInfo 应答相同（verdor 为设备原拼写）。
 */
public class DeviceInfoVO implements Serializable {
    public String model;
    public String verdor;
    public String serial_no;
    public String channel;
    public String version;
    public String limit;
    public String dev_type;
}
