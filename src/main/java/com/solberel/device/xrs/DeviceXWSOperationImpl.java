/*
 * Implements DeviceOperation by turning app calls into device requests, server calls or changes to
 * shared app state. Most device methods build a text command and pass it with the did to
 * DevicesManage.cmd902. The command is a request line such as "GET /System/Time", optionally
 * followed by CRLF CRLF and an XML or "Param1=" body. Some server calls go through EasyHttp with
 * the MonitorxWrapper's shared httpHander. MonitorxWrapper also holds the login flag, device list
 * and current device that setAppConfig, addDevice, deviceDelete and the push subscribe methods
 * read or change. getRecordInfo's by-day branch hands its list back through the caller's Handler.
 */
package com.solberel.device.xrs;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.inuker.bluetooth.library.utils.StringUtils;
import com.solberel.common.Constants.Constants;
import com.solberel.common.push.PushSubscribeTools;
import com.solberel.common.response.RX;
import com.solberel.common.response.ResponseCode;
import com.solberel.device.DeviceOperation;
import com.solberel.http.EasyHttp;
import com.solberel.http.HttpConst;
import com.solberel.http.HttpDataUtils;
import com.solberel.utils.I18NUtils;
import com.solberel.utils.XmlUtils;
import com.solberel.wrapper.MonitorxWrapper;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Holds no state of its own besides one constant; calls read and change state on the
 * MonitorxWrapper, EasyHttp, DevicesManage, UDPReceiverUtil, DetectingLANDevices and
 * PushSubscribeTools singletons, so separate instances behave alike.
 */
public class DeviceXWSOperationImpl implements DeviceOperation {

    /**
     * Message.what value set on the message that getRecordInfo's by-day callback posts, with the
     * RecordListVO list in obj; a handler passed to getRecordInfo should switch on this value.
     */
    public final static int GET_RRCORD_LIST = 9000;

    /**
     * 设置app
     */
    @Override
    public RX setAppConfig(Map<String, String> data) {
        // Keys are handled in the map's own iteration order, and each key applies its change at
        // once. Any exception stops the loop and returns the failure RX, for example the
        // NullPointerException from an "sn" key mapped to null. Changes from keys already handled
        // stay in place. "baseUri" and any key not in the switch are ignored.
        try {
            for (String key : data.keySet()) {
                switch (key) {
                    case "login_token":
                        String token = data.get("login_token");
                        // A null or empty token is skipped entirely: the login flag is left as it
                        // was and no server-path request is made. With a non-empty token, the
                        // token is stored and the flag set before getServerPath runs.
                        if (!TextUtils.isEmpty(token)) {
                            EasyHttp.getInstance().setToken(token);
                            MonitorxWrapper.getInstance().isLogin = true;
                            // 获取服务器节点
                            getServerPath();
                        }
                        break;
                    case "setDeviceList":
                        String devList = data.get("setDeviceList");
                        // Replaces the whole device list with what HttpDataUtils parses from the
                        // string rather than merging into it; deviceDelete later searches this
                        // list.
                        MonitorxWrapper.getInstance().devList = HttpDataUtils.getDevices(devList);
                        break;
                    case "sn":
                        HttpConst.SN = data.get("sn").toString();
                        break;
                    case "logout":
                        // Logout clears the token to an empty string, not null, and drops the
                        // login flag; the device list is left unchanged.
                        EasyHttp.getInstance().setToken("");
                        MonitorxWrapper.getInstance().isLogin = false;
                        break;
                    case "baseUri":
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("monitorx-error", "setAppConfig:" + e.getMessage());
            return RX.fail("初始化app信息出错！");
        }
        return RX.success("完成app插件初始化！");
    }


    /**
     * 用户添加DID
     * 获取设备的一些信息
     */
    @Override
    public void addDevice(String did) {
        // The current device is read from the wrapper only after getDevByEditText has been called
        // with the entered did, and the status check takes its did from getmDev() rather than from
        // the argument.
        MonitorxWrapper.getInstance().getDevByEditText(did);
        DevicesManage.getInstance().checkStatusWhenAdd(MonitorxWrapper.getInstance().getmDev().did);
    }


    @Override
    public void connDevice(String did, int mode) {
        DevicesManage.getInstance().checkStatusWithMode(did, mode);
    }

    @Override
    public int onlyCheck(String did) {
        return DevicesManage.getInstance().onlyCheck(did);
    }

    @Override
    public void disconnectDevice(String... did) {
        DevicesManage.getInstance().disconnectDevice(did);
    }


    @Override
    public void getDeviceNetwork(String did) {
        // Two requests go out one after the other for the same device: network card info first,
        // then network configuration.
        DevicesManage.getInstance().getNetcardInfo(did);
        DevicesManage.getInstance().getNetcfg(did);

    }

    @Override
    public void getWifiInfo(String berforeFilter, String afterFilter) {
        DevicesManage.getInstance().getWifiInfo(berforeFilter, afterFilter);
    }

    /**
     * 通过sn获取设备列表
     */
    @Override
    public void getDeiveListBySn() {
        // The device list is not returned here; it goes to the wrapper's shared httpHander.
        EasyHttp.getInstance().getDeviceList(MonitorxWrapper.getInstance().httpHander);
    }

    @Override
    public void getBTDeviceList() {
    }

    @Override
    public void checkStatus(String did) {
    }


    @Override
    public void deviceInfo(String did) {
        // Shape shared by most device methods here: a request line of method and path, no body,
        // and an empty third argument to cmd902.
        DevicesManage.getInstance().cmd902(did, "GET /System/DeviceInfo", "");
    }

    @Override
    public void getDeviceSleepInfo(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /System/DeviceSleepInfo", "");
    }

    @Override
    public void deviceDelete(String did) {
        boolean flag = false;
        // A null did throws here on the first element; the comparison is i.did.equals(did), not
        // the reverse.
        // The loop walks a copy, so removing from devList does not disturb it. Every device whose
        // did matches is removed and deleted on the server, and the unknown-device notice is sent
        // only when none matched.
        for (P2PDevice i : new java.util.ArrayList<>(MonitorxWrapper.getInstance().devList)) {
            if (i.did.equals(did)) {
                MonitorxWrapper.getInstance().devList.remove(i);
                EasyHttp.getInstance().deviceDelete(i, MonitorxWrapper.getInstance().httpHander);
                flag = true;
            }
        }
        if (!flag) {
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.DROP_DEVICE_UNKNOWN, did);
        }
    }

    @Override
    public void devInfo(String did) {
        // Four requests go out in this order: the capability query, DevicesManage.getDeviceInfo,
        // then the DeviceInfo and DeviceSleepInfo queries through the two methods above.
        String cmd = "GET /System/DeviceCap";//设备能力
        DevicesManage.getInstance().cmd902(did, cmd, "");
        DevicesManage.getInstance().getDeviceInfo(did);
        deviceInfo(did);
        getDeviceSleepInfo(did);
    }

    @Override
    public void devShareQR(Map<String, Object> data) {
        EasyHttp.getInstance().confirmDeviceShareQR(data);
    }

    @Override
    public void msgNotify(Intent intent) {
        // Only the results "ok" and "invalid command", compared ignoring case, trigger anything,
        // and both send the same P2PV2 query. That query's did comes from the wrapper's current
        // device. Any other result, or a missing result extra, does nothing beyond the log line.
        String result = intent.getStringExtra("result");
        String DID = intent.getStringExtra("DID");
        Log.e("dev_", "notify:" + result);
        if ("ok".equalsIgnoreCase(result)) {
            DevicesManage.getInstance().cmd902(MonitorxWrapper.getInstance().getmDev().did, "GET /Network/P2PV2", "");
        } else if ("invalid command".equalsIgnoreCase(result)) {
            DevicesManage.getInstance().cmd902(MonitorxWrapper.getInstance().getmDev().did, "GET /Network/P2PV2", "");
        }
    }

    @Override
    public void getSystemTime(String did) {
        String cmd = "GET /System/Time";
        I18NUtils.getCurrent();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void setSystemTime(String did, String timeZone) {
        // Both branches format date and time with a single space between them before splitting, so
        // time ends up as a two-element array of date and time.
        String[] time = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime localDateTime = LocalDateTime.now();
            time = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss").format(localDateTime).split(" ");
        } else {
            time = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date()).split(" ");
        }

        // The body is an XML document placed after a blank line (CRLF CRLF) that follows the
        // request line; timeZone is copied into TimeFormat as given.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Time Version=\"1.0\">");
        sb.append("<DateTimeFormat>YYYYMMDDWhhmmss</DateTimeFormat>");
        sb.append("<TimeFormat>").append(timeZone).append("</TimeFormat>");
        // Android O (API 26) and later fill time with java.time; below that SimpleDateFormat is
        // used with the same pattern. Example: a time of 2024-03-05 14:07:09 formats as
        // "20240305 140709", splits into ["20240305","140709"], and is sent as "20240305T140709".
        sb.append("<SystemTime>").append(time[0]).append("T").append(time[1]).append("</SystemTime>");
        sb.append("</Time>");

        String cmd = "PUT /System/Time\r\n\r\n" + sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void getSystemNTP(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /System/NTP", "");
    }

    @Override
    public void getSystemDST(String did) {

    }

    @Override
    public void setSystemDST(String did) {

    }

    @Override
    public void setSystemNTP(Map<String, String> param) {
        // Each value is taken from param by its key and appended as is. A missing key appends the
        // text "null", because StringBuffer.append(Object) writes "null" for a null reference. The
        // target did comes from the same map.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><NTP Version=\"1.0\">");
        sb.append("<Enable>").append(param.get("Enable")).append("</Enable>");
        sb.append("<ServerName>").append(param.get("ServerName")).append("</ServerName>");
        sb.append("<TimeZone>").append(param.get("TimeZone")).append("</TimeZone>");
        sb.append("<TimeSyncInterval>").append(param.get("TimeSyncInterval")).append("</TimeSyncInterval>");
        sb.append("</NTP>");
        Log.e("udp_", "【设置NTP】 操作设备:" + sb.toString());
        String cmd = "PUT /System/NTP\r\n\r\n" + sb.toString();
        DevicesManage.getInstance().cmd902(param.get("did"), cmd, "");
    }


    @Override
    public void getDeviceDiskStorage(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /Disk", "");
    }

    @Override
    public void deviceDiskStorageFormat(String did) {
        DevicesManage.getInstance().cmd902(did, "PUT /Record/Format/Call", "");
    }

    @Override
    public void getRecordConfig(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /Record/1/RecordScheduleV2", "");
    }

    @Override
    public void setRecordConfig(String did, Map<String, String> param) {
        // Enable is fixed to true and RecordType to SequenceRecord. Each map entry then becomes an
        // element named by its key, in the map's iteration order; for example {"Week":"1111100"}
        // adds <Week>1111100</Week>. A key named Enable or RecordType produces a second element of
        // that name.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><RecordScheduleV2>");
        sb.append("<Enable>true</Enable>");
        sb.append("<RecordType>SequenceRecord</RecordType>");
        for (String s : param.keySet()) {
            sb.append("<" + s + ">").append(param.get(s)).append("</" + s + ">");
        }
        sb.append("</RecordScheduleV2>");
        Log.i(Constants.TAG.TAG_DEVICE, sb.toString());
        String cmd = "PUT /Record/1/RecordScheduleV2\r\n\r\n" + sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void getDeviceUUID(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /Network/P2PV2", "");
    }

    @Override
    public void getPeopleDetectV1(String did) {
        DevicesManage.getInstance().cmd902(did, "GET Pictures/ChannelID/PeopleDetectV1", "");
    }

    @Override
    public void getPeopleDetect(String did) {
        DevicesManage.getInstance().cmd902(did, "GET Pictures/ChannelID/PeopleDetect", "");
    }

    @Override
    public void checkServerStatus(String did) {
        DevicesManage.getInstance().checkServerStatus(did);
    }

    @Override
    public void checkServerOffline(String did, int mode) {
        DevicesManage.getInstance().checkServerOffline(did, mode);
    }

    @Override
    public void singleSearchDev(int port) {
        boolean flag = UDPReceiverUtil.getInstance().searching(MonitorxWrapper.getInstance().httpHander, port);
        Log.e("udp_", flag ? ("执行扫描.......对应端口:" + port) : ("正在扫描.......对应端口:" + port));
    }

    @Override
    public void singleSearchClose() {
        UDPReceiverUtil.getInstance().stopSearching();
    }

    @Override
    public void unBind(String did) {

    }

    @Override
    public void shakingDevice(String did) {
        DetectingLANDevices.getInstance().init(MonitorxWrapper.getInstance().getApplicationContext(), did);
    }

    @Override
    public void shakingDeviceClose() {
        DetectingLANDevices.getInstance().onDestroy();
    }

    @Override
    public void reboot(String did) {
        DevicesManage.getInstance().cmd902(did, "PUT /System/Reboot", "");
    }

    @Override
    public String switchSettings(Map<String, Object> param) {
        // did is read first, so a missing "did" entry throws before anything is sent. Without an
        // eventType key the map is treated as a raw command; with one, the eventType selects a
        // prebuilt command.
        String did = param.get("did").toString();
        if (!param.containsKey("eventType")) {
            StringBuilder sb = new StringBuilder(param.get("url").toString());
            // The CRLF CRLF separator and body are appended only when body is present and
            // non-empty, so {"did":..,"url":"GET /Disk"} sends just the request line, and the
            // method returns "SUCCESS".
            if (param.get("body") != null && !TextUtils.isEmpty(param.get("body").toString())) {
                sb.append("\r\n\r\n");
                sb.append(param.get("body").toString());
            }
            Log.i("cmd==>", sb.toString());
            DevicesManage.getInstance().cmd902(param.get("did").toString(), sb.toString(), "");
            return "SUCCESS";
        } else {
            String cmd = "";
            int channel = -1;
            switch (param.get("eventType").toString()) {
                case "alarmouton":
                    // The map's channel is incremented by one before use, so "0" becomes 1; a
                    // non-numeric channel throws NumberFormatException.
                    channel = Integer.parseInt(param.get("channel").toString()) + 1;
                    cmd = CmdConstants.PUT_ALARMOUTON("" + channel);
                    DevicesManage.getInstance().cmd902(did, cmd, "");
                    break;
                case "alarmoutoff":
                    channel = Integer.parseInt(param.get("channel").toString()) + 1;
                    cmd = CmdConstants.PUT_ALARMOUTOFF("" + channel);
                    DevicesManage.getInstance().cmd902(did, cmd, "");
                    break;
                case "zoom":
                    channel = Integer.parseInt(param.get("channel").toString()) + 1;
                    String act = param.get("action").toString();
                    String isStart = param.get("isStart").toString();
                    // Any action other than "zoomin" (ignoring case) selects ZoomOut. Example:
                    // channel "0", action "ZoomIn", isStart "1" and speed "5" give "PUT
                    // /PTZ/1/ZoomIn?Param1=1&Param2=5".
                    String actName = "zoomin".equalsIgnoreCase(act) ? "ZoomIn" : "ZoomOut";
                    int speed = Integer.parseInt(param.get("speed").toString());
                    cmd = new StringBuffer("PUT /PTZ/").append(channel).append("/").append(actName).append("?Param1=")
                            .append(isStart).append("&Param2=").append(speed).toString();
                    DevicesManage.getInstance().cmd902(did, cmd, "");
                    break;
                case "setArea":
                    // The whole map, including did and eventType, is handed to EasyHttp; no device
                    // command is sent for this case.
                    EasyHttp.getInstance().setArea(param);
                    break;
            }

        }
        // Every eventType branch, and an eventType that matches no case, ends here with null, so
        // only the raw-command path returns "SUCCESS".
        return null;
    }

    @Override
    public void getRecordInfo(Map<String, Object> map, Handler handler) {
        String curDid = map.get("curDid").toString();
        Integer curChanel = Integer.parseInt(map.get("curChanel").toString());
        String year = map.get("year").toString();
        String month = map.get("month").toString();
        // Objects.toString with a null default keeps a missing day as null instead of the text
        // "null", and that null selects the month query below. curChanel must parse as an integer,
        // or NumberFormatException is thrown before any request.
        String day = Objects.toString(map.get("day"), null);
        Log.i(Constants.TAG.TAG_INIT, " 【获取录像列表】年：" + year + "月: " + month + "日: " + day + "当前通道数：" + curChanel);
        if (day != null) {
            Log.i(Constants.TAG.TAG_INIT, " 【获取:" + curDid + "天录象】" + "年：" + year + "月: " + month + "日: " + day + "当前通道数：" + curChanel);
            // The by-day query passes 0 and "all" as fixed arguments. On success the list is
            // posted to the caller's handler with what set to GET_RRCORD_LIST. Both failure
            // callbacks do nothing, so the handler receives no message when the query fails.
            DevicesManage.getInstance().getRecordInfoByDay(curDid, 0, curChanel, "all", year, month, day,
                    new DevRetCallback.GetRecordInfoByDayListener() {
                        @Override
                        public void onSuccess(List<RecordListVO> obj) {
                            Log.i(Constants.TAG.TAG_INIT, "  【获取录像列表】长度：" + obj.size() + " 内容：" + obj.toString());
                            Message message = Message.obtain();
                            message.obj = obj;
                            message.what = GET_RRCORD_LIST;
                            handler.sendMessage(message);

                        }

                        public void onFail() {

                        }

                        @Override
                        public void onFail(String msg) {

                        }
                    });
        } else {
            // The month query is given no listener and no handler here, so nothing is posted to
            // handler on this path.
            DevicesManage.getInstance().getRecordinfoByMonth(curDid, 0, curChanel, "all", year, month);
        }

    }

    @Override
    public int getCodeRateByChannel(String did, int channel) {
        // The rate is looked up by DevicesManage and returned unchanged; this method only adds a
        // log line around it.
        int codeRateByChannel = DevicesManage.getInstance().getCodeRateByChannel(did, channel);
        Log.i(Constants.TAG.TAG_INIT, " <====【 获取实时预览码率】 " + codeRateByChannel + "  ->    设备id: " + did + "   channel: " + channel);
        return codeRateByChannel;
    }


    @Override
    public void getRemoteImageCapture(String did, String channel, int streamId, int width, int height) {
        // Example: channel "1", streamId 0, width 640 and height 480 give "GET
        // /Snapshot/1/0/RemoteImageCapture?HorizontalPixel=640&VerticalPixel=480".
        StringBuffer sb = new StringBuffer("GET /Snapshot/");
        sb.append(channel).append("/").append(streamId);
        sb.append("/RemoteImageCapture?HorizontalPixel=").append(width).append("&VerticalPixel=").append(height);
        DevicesManage.getInstance().cmd902(did, sb.toString(), "");
    }

    @Override
    public void getRemoteImageCaptureV2(String did, String channel, int streamId, String imageFormat) {
        StringBuffer sb = new StringBuffer("GET /Snapshot/");
        sb.append(channel).append("/").append(streamId);
        // Same path layout as the first snapshot call but on the V2 endpoint, with an image format
        // in the query instead of a pixel size.
        sb.append("/RemoteImageCaptureV2?ImageFormat=").append(imageFormat);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void getDeviceSIMCardInfo(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /System/DeviceSIMCardInfo", "");
    }

    @Override
    public void get4GCardInfo(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /Network/Interfaces/3/4GCardInfo", "");
    }

    @Override
    public void getDeviceOSD(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /Pictures/1/OSD", "");
    }

    @Override
    public void setDeviceOSD(String did, Map<String, Object> map) {
        // channel is removed from the caller's map, so the caller's map is changed by this call
        // and channel does not become an OSD element. A null or "0" channel maps to 1, so channel
        // 2 gives "PUT /Pictures/2/OSD" and channel 0 gives "PUT /Pictures/1/OSD".
        Object channel = map.remove("channel");
        StringBuffer sb = new StringBuffer("PUT /Pictures/{channel}/OSD".replace("{channel}", Objects.isNull(channel) || channel.toString().equals("0") ? "1" : channel.toString()));
        String xml = XmlUtils.customConvertMapToXmls(map, "OSD");
        sb.append("\r\n\r\n").append(xml);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void getDeviceMultiOSD(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /Pictures/1/MultiOSDV2", "");
    }

    @Override
    public void setDeviceMultiOSD(String did, Map<String, Object> map) {
        // The channel in the path is fixed at 1. The body comes from convertMapToXml with root
        // MultiLineOSD, unlike the single OSD call, which uses customConvertMapToXmls.
        StringBuffer sb = new StringBuffer("PUT /Pictures/1/MultiOSDV2");
        sb.append("\r\n\r\n");
        String xml = XmlUtils.convertMapToXml(map, "MultiLineOSD");
        sb.append(xml);
        DevicesManage.getInstance().cmd902(did, sb.toString(), "");
    }

    @Override
    public void getDeviceSystemTime(String did) {
        DevicesManage.getInstance().getDeviceSysTime(did);
    }


    @Override
    public void getPowerConfig(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /System/PowerConfig", "");
    }

    @Override
    public void getAudioStream(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /Streams/AudioStream", "");
    }

    @Override
    public void setAudioStream(Map<String, Object> param) {
        // The map is converted whole, including its did entry, and the did is then read back from
        // the same map to pick the target device.
        String xml = XmlUtils.customConvertMapToXml(param, "AudioStream");
        StringBuffer sb = new StringBuffer("PUT /Streams/AudioStream");
        sb.append("\r\n\r\n").append(xml);
        Log.i(Constants.TAG.TAG_INIT, "  【设置所有音频流配置信息】 " + xml);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(param.get("did").toString(), cmd, "");
    }

    @Override
    public void getAudioAlarmConfigV1(String did, String channel) {
        // A blank channel or "0" is mapped to "1". Example: channel "2" gives "GET
        // /System/2/AudioAlarmConfigV1", and null gives "GET /System/1/AudioAlarmConfigV1".
        if (StringUtils.isBlank(channel) || channel.equals("0")) {
            channel = "1";
        }
        String spec = "GET /System/ChannelID/AudioAlarmConfigV1".replace("ChannelID", channel);
        DevicesManage.getInstance().cmd902(did, spec, "");
    }

    @Override
    public void setAudioAlarmConfigV1(String did, Map<String, Object> param) {
        Object channelID = param.get("ChannelID");
        // Unlike setDeviceOSD, ChannelID is read with get and left in the map, so it is also
        // converted into the AudioAlarmConfig XML. A null or "0" ChannelID becomes 1 in the path.
        StringBuffer sb = new StringBuffer("PUT /System/ChannelID/AudioAlarmConfigV1".replace("ChannelID", Objects.isNull(channelID) || channelID.toString().equals("0") ? "1" : channelID.toString()));
        sb.append("\r\n\r\n");
        String xml = XmlUtils.customConvertMapToXmls(param, "AudioAlarmConfig");
        sb.append(xml);
        String spec = sb.toString();
        DevicesManage.getInstance().cmd902(did, spec, "");
    }


    @Override
    public void tryListenSelectedAlarmAudio(Map<String, Object> param) {
        // Request line and XML body are built in one string, and values are appended as is, so
        // missing keys yield "null". A missing did throws NullPointerException from requireNonNull
        // after the string is built but before anything is sent.
        StringBuilder sb = new StringBuilder("PUT /System/TryListenSelectedAlarmAudio\r\n\r\n<?xml version=\"1.0\" encoding=\"utf-8\"?><AudioAlarm> ");
        sb.append("<Enable>").append(param.get("Enable")).append("</Enable>");
        sb.append("<Type>").append(param.get("Type")).append("</Type>");
        sb.append("<Delay>").append(param.get("Delay")).append("</Delay>");
        sb.append("<Volume> ").append(param.get("Volume")).append("</Volume>");
        sb.append("</AudioAlarm>");
        DevicesManage.getInstance().cmd902(Objects.requireNonNull(param.get("did")).toString(), sb.toString(), "");
    }

    @Override
    public void getServerPath() {
        EasyHttp.getInstance().getServerPath();
    }

    @Override
    public void getCryScreamDetect(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /AI/CryScreamDetect", "");
    }

    @Override
    public void setAov(int type) {
        DevicesManage.getInstance().setAov(type);
    }

    @Override
    public void deviceSubscribePushMessage(String did) {
        //根据did找到对应的设备
        P2PDevice mDev = MonitorxWrapper.getInstance().getmDev(did);
        // An unknown did sends the UNKONW_DEVICE notice and returns before any state change or
        // device request.
        if (mDev == null) {
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.UNKONW_DEVICE, did);
            return;
        }
        // The device's subscribeStatus is set before the subscribe request goes out, whatever the
        // device later answers.
        mDev.subscribeStatus = true;

        DevicesManage.getInstance().pushNotify(did, "subscribe");

    }

    @Override
    public void deviceUnSubscribePushMessage(String did) {
        //根据did找到对应的设备
        P2PDevice mDev = MonitorxWrapper.getInstance().getmDev(did);
        if (mDev == null) {
            MonitorxWrapper.getInstance().sendNotice(ResponseCode.UNKONW_DEVICE, did);
            return;
        }
        // Unsubscribing clears the flag and then sends the P2PV2 query through getDeviceUUID
        // rather than a pushNotify call.
        mDev.subscribeStatus = false;
        getDeviceUUID(did);
    }

    @Override
    public void stopMsgReceive() {
        // Both push methods fetch the PushSubscribeTools instance with the wrapper's application
        // context.
        PushSubscribeTools.getInstance(MonitorxWrapper.getInstance().getApplicationContext()).stopMsgReceive();
    }

    @Override
    public boolean getMsgReceiveStatus() {
        return PushSubscribeTools.getInstance(MonitorxWrapper.getInstance().getApplicationContext()).getMsgReceiveStatus();
    }

    /**
     * 获取设备的扩展能力
     */
    private void getCapability(String did) {
        String url = "GET /Snapshot/Capability";
        DevicesManage.getInstance().cmd902(did, url, "");
    }

    @Override
    public void getDeviceAICap(String did, String devType, String channel) {
        String spec = null;
        // devType is upper-cased, so "nvr" matches NVR, and a null devType throws. NVR and HVR
        // append the channel to the path and IPC does not. Any other type leaves spec null, and
        // that null is passed on to cmd902.
        switch (devType.toUpperCase()) {
            case "NVR":
            case "HVR":
                spec = "GET /System/AICap/" + channel;
                break;
            case "IPC":
                spec = "GET /System/AICap";
                break;
        }
        DevicesManage.getInstance().cmd902(did, spec, "");
    }

    @Override
    public void getDevicePTZCap(String did) {
        DevicesManage.getInstance().cmd902(did, "GET /System/PTZCap", "");
    }

    @Override
    public void ptzWatchStart(String did, String channel, String param2) {
        // The request line carries " HTTP/1.1" before the blank line, and the body is "Param1="
        // followed by the param2 argument. Example: channel "1" and param2 "30" give "PUT
        // /PTZ/1/Watch/StartWatch HTTP/1.1", CRLF CRLF, then "Param1=30".
        StringBuffer sb = new StringBuffer("PUT /PTZ/").append(channel).append("/Watch/StartWatch HTTP/1.1\r\n\r\n");
        sb.append("Param1=").append(param2);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void ptzWatchStop(String did, String channel, String param1) {
        StringBuffer sb = new StringBuffer("PUT /PTZ/").append(channel).append("/Watch/StopWatch HTTP/1.1\r\n\r\n");
        sb.append("Param1=").append(param1);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd.toString(), "");
    }

    @Override
    public void ptzPresetsSet(String did, String channel, String param) {
        // Preset commands use form-style "Param1=value" bodies, not XML. Example: channel "1" and
        // param "3" give "PUT /PTZ/1/Presets/Set", a blank line, then "Param1=3".
        StringBuffer sb = new StringBuffer("PUT /PTZ/").append(channel).append("/Presets/Set\r\n\r\n");
        sb.append("Param1=").append(param);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void ptzPresetsGoto(String did, String channel, String param) {
        StringBuffer sb = new StringBuffer("PUT /PTZ/").append(channel).append("/Presets/Goto\r\n\r\n");
        sb.append("Param1=").append(param);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void ptzClearPresets(String did, String channel, String... param) {
        // An empty list returns before the timer is set. Otherwise the wrapper's preset timer,
        // keyed "did_channel", is given the number of presets before any remove is sent. Example:
        // presets "3" and "5" on did "A", channel "1" set key "A_1" to 2 and send two remove
        // commands in that order.
        if (param.length <= 0) return;
        MonitorxWrapper.getInstance().setPresetTimer(did + "_" + channel, param.length);
        for (String preset : param) {
            ptzPresetsRemove(did, channel, preset);
        }
    }

    @Override
    public void ptzPresetsRemove(String did, String channel, String param) {
        StringBuffer sb = new StringBuffer("PUT /PTZ/").append(channel).append("/Presets/Remove\r\n\r\n");
        sb.append("Param1=").append(param);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void ptzAutoLeftRight(String did, String channel, String param1, String param2) {
        StringBuffer sb = new StringBuffer("PUT /PTZ/").append(channel).append("/AutoLeftRight\r\n\r\n");
        // Speed is clamped to the range 1 to 10: "15" becomes 10, and "0" or "-3" becomes 1. A
        // non-numeric param2 throws NumberFormatException before anything is sent.
        int pram = Integer.parseInt(param2);
        if (pram > 10) pram = 10;
        if (pram < 1) pram = 1;
        sb.append("Param1=").append(param1).append("&Param2=").append(pram);
        String cmd = sb.toString();
        DevicesManage.getInstance().cmd902(did, cmd, "");
    }

    @Override
    public void ptzNormal(Map<String, String> data) {

        String did = data.get("did");
        // Missing values fall back to speed "10", duration "500" and channel "0". direction and
        // action have no default and are passed on even when null.
        String nSpeed = data.get("nSpeed") == null ? "10" : data.get("nSpeed");
        String nLastTime = data.get("nLastTime") == null ? "500" : data.get("nLastTime");
        String channel = data.get("channel") == null ? "0" : data.get("channel");
        String direction = data.get("direction");
        String action = data.get("action");
        Log.e("udp_", "【操作云台】 操作设备:" + did + " 云台控制速度:" + nSpeed + " 持续时间:" + nLastTime + " 调整类型:" + direction + " 动作：" + action + " 通道：" + channel);
        DevicesManage.getInstance().ptzNormal(did, channel, direction, nSpeed, nLastTime, action);
    }

    @Override
    public void ptzCalibration(String did, String channel) {
        // Calibration, status and the cruise commands below put the given channel straight into
        // the path, with no default applied.
        String url = new StringBuffer("PUT /PTZ/").append(channel).append("/Calibration").toString();
        DevicesManage.getInstance().cmd902(did, url, "");
    }

    @Override
    public void getPTZStatus(String did, String channel) {
        String str = new StringBuffer("GET /PTZ/").append(channel).append("/Status").toString();
        DevicesManage.getInstance().cmd902(did, str, "");
    }


    @Override
    public void startCruise(String did, String channel, String chain) {
        // Start and stop both send their argument as Param1 in the body; their paths differ only
        // in StartCruise versus StopCruise.
        String str = new StringBuffer("PUT /PTZ/").append(channel).append("/Cruise/StartCruise\r\n\r\n").append("Param1=").append(chain).toString();
        DevicesManage.getInstance().cmd902(did, str, "");
    }

    @Override
    public void stopCruise(String did, String channel, String stayTime) {
        String str = new StringBuffer("PUT /PTZ/").append(channel).append("/Cruise/StopCruise\r\n\r\n").append("Param1=").append(stayTime).toString();
        DevicesManage.getInstance().cmd902(did, str, "");
    }

    @Override
    public void getCuriseStatus(String did, String channel) {
        // The get and set calls use the same CuriseStatus path and differ only in GET versus PUT;
        // neither sends a body.
        String url = "GET /PTZ/" + channel + "/CuriseStatus";
        DevicesManage.getInstance().cmd902(did, url, "");
    }

    @Override
    public void setCuriseStatus(String did, String channel) {
        String url = "PUT /PTZ/" + channel + "/CuriseStatus";
        DevicesManage.getInstance().cmd902(did, url, "");
    }

}
