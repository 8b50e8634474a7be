/*
 * Declares the device operations the rest of the program calls. Nearly all of them are keyed by a
 * device id string did, and PTZ, capture and audio calls also take a channel string. Five methods
 * return a value directly: setAppConfig, onlyCheck, switchSettings, getCodeRateByChannel and
 * getMsgReceiveStatus. Every other method is void, so its outcome has to reach the caller some
 * other way, and getRecordInfo is the only one handed a Handler for that. Parameters arrive either
 * as positional strings and ints or as loosely typed Maps whose keys the interface itself does not
 * fix.
 */
package com.solberel.device;

import android.content.Intent;
import android.os.Handler;

import com.solberel.common.response.RX;

import java.util.Map;

/**
 * 设备操作接口 (实现: DeviceXWSOperationImpl)
 */
public interface DeviceOperation {

    /**
     * Configuration comes in as a string-to-string map, and the answer comes back as an RX value
     * rather than through a callback.
     */
    RX setAppConfig(Map<String, String> data);

    void addDevice(String did);

    void connDevice(String did, int mode);

    int onlyCheck(String did);

    /**
     * Varargs, so callers may pass one id, several ids, or none at all, and an empty array is a
     * legal call.
     */
    void disconnectDevice(String... did);

    void getDeviceNetwork(String did);

    void getWifiInfo(String berforeFilter, String afterFilter);

    void getDeiveListBySn();

    void getBTDeviceList();

    void checkStatus(String did);

    void deviceInfo(String did);

    void getDeviceSleepInfo(String did);

    void deviceDelete(String did);

    void devInfo(String did);

    void devShareQR(Map<String, Object> data);

    void msgNotify(Intent intent);

    void getSystemTime(String did);

    void setSystemTime(String did, String timeZone);

    void getSystemNTP(String did);

    void getSystemDST(String did);

    void setSystemDST(String did);

    void setSystemNTP(Map<String, String> param);

    void getDeviceDiskStorage(String did);

    void deviceDiskStorageFormat(String did);

    void getRecordConfig(String did);

    void setRecordConfig(String did, Map<String, String> param);

    void getDeviceUUID(String did);

    void getPeopleDetectV1(String did);

    void getPeopleDetect(String did);

    void checkServerStatus(String did);

    void checkServerOffline(String did, int mode);

    /**
     * The matching close call takes no arguments, so callers cannot name which search to end.
     */
    void singleSearchDev(int port);

    void singleSearchClose();

    void unBind(String did);

    void shakingDevice(String did);

    void shakingDeviceClose();

    void reboot(String did);

    String switchSettings(Map<String, Object> param);

    /**
     * Unlike the other query calls, this one receives the Handler to report to, and its request is
     * described by a string-to-object map.
     */
    void getRecordInfo(Map<String, Object> map, Handler handler);

    int getCodeRateByChannel(String did, int channel);

    void getRemoteImageCapture(String did, String channel, int streamId, int width, int height);

    void getRemoteImageCaptureV2(String did, String channel, int streamId, String imageFormat);

    void getDeviceSIMCardInfo(String did);

    void get4GCardInfo(String did);

    void getDeviceOSD(String did);

    void setDeviceOSD(String did, Map<String, Object> map);

    void getDeviceMultiOSD(String did);

    void setDeviceMultiOSD(String did, Map<String, Object> map);

    void getDeviceSystemTime(String did);

    void getPowerConfig(String did);

    void getAudioStream(String did);

    void setAudioStream(Map<String, Object> param);

    void getAudioAlarmConfigV1(String did, String channel);

    void setAudioAlarmConfigV1(String did, Map<String, Object> param);

    void tryListenSelectedAlarmAudio(Map<String, Object> param);

    void getServerPath();

    void getCryScreamDetect(String did);

    void setAov(int type);

    void deviceSubscribePushMessage(String did);

    void deviceUnSubscribePushMessage(String did);

    void stopMsgReceive();

    boolean getMsgReceiveStatus();

    void getDeviceAICap(String did, String devType, String channel);

    void getDevicePTZCap(String did);

    void ptzWatchStart(String did, String channel, String param2);

    void ptzWatchStop(String did, String channel, String param1);

    void ptzPresetsSet(String did, String channel, String param);

    void ptzPresetsGoto(String did, String channel, String param);

    /**
     * The trailing varargs let callers add zero or more parameter strings after the channel.
     */
    void ptzClearPresets(String did, String channel, String... param);

    void ptzPresetsRemove(String did, String channel, String param);

    void ptzAutoLeftRight(String did, String channel, String param1, String param2);

    void ptzNormal(Map<String, String> data);

    void ptzCalibration(String did, String channel);

    void getPTZStatus(String did, String channel);

    void startCruise(String did, String channel, String chain);

    void stopCruise(String did, String channel, String stayTime);

    void getCuriseStatus(String did, String channel);

    void setCuriseStatus(String did, String channel);
}
