/*
 * Holds the device's date-time format, time format and system time exactly as the strings set
 * here, with no parsing or checks.
 */
package com.welteren.gcd10000.core.model;

/**
 * 设备的时间设置（/System/Time 应答）。
 */
public class DeviceTime {
    private String dateTimeFormat;
    private String timeFormat;
    private String systemTime;

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }
}
