/*
 * Declares one callback per LAN device reply, each keyed by the device id.
 * SettingListenerByProtocol implements it by turning each reply into JSON for the shared setting
 * listener.
 */
package com.welteren.gcd10000.core.P2PInterface;

import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;

/**
 * 局域网（p6s---ip:port）设备的回调：P2PNewDevProtocol 及其任务把每个结果交到这里。
 * result 为 "ok" 或 "failed"，channel 为通道号。
 */
public interface ISettingListenerByProtocol {
    /**
     * ret is received here, but SettingListenerByProtocol forwards only result.
     */
    void retAuth(String did, int ret, String result);
    void retDeviceInfo(String did, DeviceInfoVO info);
    void retDeviceCap(String did, String result);
    void retOpenStream(String did, String channel, String result);
    void retCloseStream(String did, String channel, String result);
    void retAudioStart(String did, String channel, String result);
    void retAudioStop(String did, String channel, String result);
    void retSetDeviceQuality(String did, String channel, String result);
    /** quality 为该通道当前的画质（码流类型） */
    void retGetDeviceQuality(String did, String channel, int quality);
    void retPlaybackStart(String did, String result);
    void retPlaybackSeek(String did, String result);
    void retPlaybackClose(String did, String result);
    /** days 为按天的位图：第 n 位（从 0 起）为 1 表示第 n+1 天有录像；monthDays 为该月天数 */
    void retGetRecordInfoByMonth(String did, int days, int monthDays, String result);
    void retGetRecordinfoByDay(String did, ArrayList<RecordListVO> records, String result);
    void getNetcardInfo(String did, int netcardType, String result);
    void getNetcfg(String did, NetworkVO network, String result);
    /**
     * Unlike the other methods, this one carries no result string, only the integer status.
     */
    void vRetGetDeviceStatus(String did, int status);
}
