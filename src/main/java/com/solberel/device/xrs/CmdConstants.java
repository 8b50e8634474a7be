/*
 * Builds request lines that switch a channel's alarm output on or off; for example, channel "1"
 * gives "PUT /IO/1/AlarmOut/On".
 */
package com.solberel.device.xrs;

/**
 * 设备命令
 */
public class CmdConstants {
    /** 打开报警输出（声光报警），channel 从 1 开始 */
    public static String PUT_ALARMOUTON(String channel) {
        return "PUT /IO/" + channel + "/AlarmOut/On";
    }

    /** 关闭报警输出 */
    public static String PUT_ALARMOUTOFF(String channel) {
        return "PUT /IO/" + channel + "/AlarmOut/Off";
    }
}
