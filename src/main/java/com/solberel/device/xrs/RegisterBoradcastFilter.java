/*
 * Receives result broadcasts from the device SDK on the application context and turns each one
 * into a response sent through MonitorxWrapper. Callers get the single instance from getInstance,
 * must call setApplicationContext before regBaseFilter, and call onDestroyAll to unregister.
 * onReceive first drops a broadcast whose DID disagrees with the device record the wrapper returns
 * and hands message notifications to PushSubscribeTools. It then runs a first switch for
 * connection, login, HTTP-style config replies, playback and server-state actions, and a second
 * switch for network replies, which share a per-device map in TemporaryStorage.network. Login
 * steps chain through device fields such as status, isAddMode, newS and oldS that later broadcasts
 * read back, and results leave either directly through wrapper.sendMessage or through sendNotice,
 * which posts them to the main thread.
 */
package com.solberel.device.xrs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.model.BindConfig;
import com.welteren.gcd10000.core.model.CardInfo;
import com.welteren.gcd10000.core.model.CommonInfo;
import com.welteren.gcd10000.core.model.DEV_CAP;
import com.welteren.gcd10000.core.model.DeviceTime;
import com.welteren.gcd10000.core.model.NTPConfig;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.welteren.gcd10000.core.model.RESPONSESTATUS;
import com.google.gson.Gson;
import com.solberel.common.Constants.Constants;
import com.solberel.common.push.PushSubscribeTools;
import com.solberel.common.response.RX;
import com.solberel.common.response.ResponseCode;
import com.solberel.http.EasyHttp;
import com.solberel.http.HttpDataUtils;
import com.solberel.utils.CommonUtils;
import com.solberel.utils.DeviceNameGenerator;
import com.solberel.utils.HttpCallback;
import com.solberel.utils.HttpUtils;
import com.solberel.utils.JsonUtls;
import com.solberel.utils.StorageUtils;
import com.solberel.utils.Xml2Obj;
import com.solberel.wrapper.MonitorxWrapper;
import com.solberel.wrapper.TemporaryStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose state is the application context, the shared Gson and the
 * receiver field; the intended order is getInstance, then setApplicationContext, then
 * regBaseFilter, and finally onDestroyAll.
 */
public class RegisterBoradcastFilter {
    /** After the package name: the signature permission that guards this app's receivers below API 33. */
    public static final String NOT_EXPORTED_PERMISSION = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    /**
     * Set on the first getInstance call and kept for the life of the process, so every caller
     * shares the same receiver and context.
     */
    private static RegisterBoradcastFilter registerBoradcastFilter;
    /**
     * Used to register and unregister the receiver; it stays null until setApplicationContext
     * runs, so regBaseFilter or onDestroyAll called earlier throws NullPointerException on the
     * first use.
     */
    private Context applicationContext;

    /**
     * One Gson reused to turn the small HashMaps built below into JSON strings for connection
     * failure, device ready, server state, server offline and disconnect notices, and for the NTP
     * log line.
     */
    private Gson gson = new Gson();

    /**
     * 广播过滤器监听设备状态
     */
    public void regBaseFilter() {
        // Besides the SDK actions, the filter also matches this plain action; such a broadcast
        // passes the DID check and then falls to the default of both switches, so it produces no
        // message.
        final String actionFilter = "BaseRegBoradcastFilter";
        IntentFilter bkFilter = new IntentFilter(actionFilter);
        // GET_DEVICES_STATE reports the result of a connection attempt and starts verification
        // when it succeeded.
        bkFilter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        // The three login-related actions: RET_AUTH and RET_AUTHV2 carry login results, and
        // TOO_MANY_CLIENT only changes the device status.
        bkFilter.addAction("com.welteren.gcd10000.RET_AUTH");
        bkFilter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        bkFilter.addAction("com.welteren.gcd10000.RET_AUTHV2");
        // RET_DEVICEINFO carries the channel count and model data and is the point where the
        // device is reported ready and an offline listener is attached.
        bkFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        // HTTP请求
        bkFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");

        // 设备消息到达
        bkFilter.addAction("com.welteren.gcd10000.RET_MSG_NOTIFY");
        //网络参数
        bkFilter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        // RET_GET_NETCFG and RET_GET_WIFI_INFO add entries to the per-device map that
        // RET_GET_NETWORK_INFO creates, so the code expects the netcard reply for a device to
        // arrive before these two.
        bkFilter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        bkFilter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        // Server state and server offline replies are forwarded as JSON strings holding the device
        // id and the reported value.
        bkFilter.addAction("com.welteren.gcd10000.GET_DEVICES_SERVER_STATE");
        bkFilter.addAction("com.welteren.gcd10000.GET_DEVICES_SERVER_OFFLINE");
        // 远程抓图
        bkFilter.addAction("com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP");
        //录像回放相关
        bkFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");
        // Playback close is registered but has no case in either switch, so it ends in both
        // defaults; speed, seek and month record info each send one notice.
        bkFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        bkFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
        bkFilter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        bkFilter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        //设备消息到达
        bkFilter.addAction("com.welteren.gcd10000.RET_MSG_NOTIFY");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach it. Older versions ignore that flag, so there only a sender holding
        // the app's signature permission NOT_EXPORTED_PERMISSION reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out on API 33 and later.
            applicationContext.registerReceiver(baseBocadcastReceiver, bkFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The permission name is this app's package name followed by NOT_EXPORTED_PERMISSION;
            // the null scheduler argument makes delivery run on the main thread.
            applicationContext.registerReceiver(baseBocadcastReceiver, bkFilter, applicationContext.getPackageName() + NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * 基础广播接收器
     */
    private BroadcastReceiver baseBocadcastReceiver = new BroadcastReceiver() {
        // Runs on the main thread for every matched action. Both switches below see every action,
        // so an action handled in one passes through the default of the other. A return inside the
        // first switch, as for an empty HTTP reply, also skips the second switch.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "result" extra is compared with "ok" for logins and with
            // Constants.RESULT_SUCCESS for network replies; it is null when the broadcast carries
            // no such extra, and both comparisons then take the failure side.
            String resultExtra = intent.getStringExtra("result");

            // Most actions identify the device by the "DID" extra; the HTTP config reply uses a
            // separate "deviceId" extra read inside its case.
            String did = intent.getStringExtra("DID");
            MonitorxWrapper wrapper = MonitorxWrapper.getInstance();
            // Fields written below, such as status, isAddMode and sharedDevice, are set on the
            // record returned here, and later broadcasts for the same id read them back through
            // the same lookup.
            P2PDevice mDev = wrapper.getmDev(did);
            // The broadcast is dropped only when both ids are non-empty and differ; for example a
            // lookup for "A" that returns a record whose did is "B" stops here, while a null
            // record or a missing DID lets processing continue.
            if(mDev != null && !mDev.did.isEmpty() && did != null && !did.isEmpty() && !did.equals(mDev.did)){
                // 如果取出来的did与响应的BaseRegBoradcastFilter的did不相同，则直接在此return
                return;
            }
            // 设备消息到达时只交给推送订阅处理
            if (action.equals("com.welteren.gcd10000.RET_MSG_NOTIFY")) {
                // The device record may be null here; the return means neither switch runs for
                // this action.
                PushSubscribeTools.getInstance(context).processBoradcast(intent, mDev);
                return;
            }
            switch (action) {
                // A missing status extra defaults to 2, so anything other than an explicit 1 is
                // handled as a failed connection.
                case "com.welteren.gcd10000.GET_DEVICES_STATE": {
                    //设备能否连接
                    int status = intent.getIntExtra("status", 2);
                    //连接设备成功，进行设备校验
                    if (1 == status) {
                        // Verification is started with the fixed account "admin" and an empty
                        // password, and the success notice is sent right away without waiting for
                        // a login result.
                        DevicesManage devicesManage = DevicesManage.getInstance();
                        devicesManage.verification(did, "admin", "");
                        // 验证
                        wrapper.sendNotice(ResponseCode.DEVICELINKSUCCESS, did);
                    } else {

                        // On failure the notice carries a JSON object with the did and the raw
                        // status, for example a status of 0 with the device id.
                        Log.i(Constants.TAG.TAG_INIT, "【连接设备失败】 >>>>  设备id: " + did + "当前action: " + action + "  结果：" + resultExtra);
                        Map<String, Object> map = new HashMap<>();
                        map.put("did", did);
                        map.put("status", status);
                        wrapper.sendNotice(ResponseCode.DEVICEISONLINE, gson.toJson(map));
                        // A device being added also gets ADD_DEVICE_FAIL, so an add screen waiting
                        // on this device receives a terminal result.
                        if (mDev.isAddMode) {
                            wrapper.sendNotice(ResponseCode.ADD_DEVICE_FAIL, did);
                        }
                    }
                    break;
                }
                case "com.welteren.gcd10000.TOO_MANY_CLIENT":
                    // Status 6 is stored on the record and nothing is sent; whatever reads
                    // mDev.status later sees it.
                    mDev.status = 6;
                    break;
                //登录V1返回处理
                case "com.welteren.gcd10000.RET_AUTH": {

                    // Comparing with the constant first means a missing result extra takes the
                    // else branch instead of throwing.
                    if ("ok".equals(resultExtra)) {
                        // Device info is requested before status is set to 1; the RET_DEVICEINFO
                        // reply later sets status 1 again and sends DEVREADY.
                        wrapper.getDeviceOperation().devInfo(mDev.did);
                        mDev.status = 1;
                        // 如果添加模式并且当前用户处于登录状态
                        if (mDev.isAddMode && wrapper.isLogin) {
                            mDev.isAddMode = false;
                            EasyHttp.getInstance().addDevice(wrapper.httpHander, mDev.did, mDev.username, mDev.password, DeviceNameGenerator.generateDeviceName());
                        }
                    } else {
                        // DeviceShared is only consulted when AutoBind is not "1", so AutoBind
                        // takes precedence.
                        String shareFlag = intent.getStringExtra("DeviceShared");

                        String AutoBind = intent.getStringExtra("AutoBind");
                        // AutoBind "1" marks the record as shared and then either asks the device
                        // for its bind config or reports an expired token, depending on
                        // wrapper.isLogin.
                        if ("1".equals(AutoBind)) {
                            //支持复位绑定设备
                            try {
                                // If this write throws, the catch repeats the lookup with the same
                                // DID extra and writes the flag again.
                                mDev.sharedDevice = true;
                            } catch (Exception e) {
                                did = intent.getStringExtra("DID");
                                mDev = wrapper.getmDev(did);
                                mDev.sharedDevice = true;
                            }

                            if (wrapper.isLogin) {
                                Log.i(Constants.TAG.TAG_INIT, "【支持复位绑定设备】----1---------------");
                                // The reply to this GET arrives as GET_SET_CONFIG_BY_HTTP and is
                                // handled by the DeviceBindConfig branch of that case when its
                                // element name matches.
                                DevicesManage.getInstance().cmd902(did, "GET /System/DeviceBindConfig", "");
                            } else {
                                Log.i(Constants.TAG.TAG_INIT, "【支持复位绑定设备】 未检查到登录！");
                                // Status 5 is the value this file also stores for a failed V2
                                // login.
                                mDev.status = 5;
                                wrapper.sendNotice(ResponseCode.TOKEN_EXPIRE, mDev.did);
                            }
                        } else {
                            // With neither flag set to "1" a failed V1 login sends nothing.
                            if ("1".equals(shareFlag)) {
                                Log.i(Constants.TAG.TAG_INIT, "【仅支持分享】");
                                // Only the share flag leads to a host query; the third argument is
                                // passed as 0.
                                EasyHttp.getInstance().queryHost(mDev, wrapper.httpHander, 0);
                            }
                        }
                    }
                    break;
                }
                //登录V2返回处理
                case "com.welteren.gcd10000.RET_AUTHV2": {
                    // A successful V2 login requests device info and sets status 1 exactly as the
                    // V1 path does.
                    if ("ok".equals(resultExtra)) {
                        wrapper.getDeviceOperation().devInfo(mDev.did);
                        mDev.status = 1;
                        Log.i("RET_AUTHV2 ", " **设备正常登录V2:" + mDev.did);
                        if (mDev.isAddMode) {
                            // serialNo identifies which of the two V2 login requests this reply
                            // belongs to; a missing extra gives 0.
                            short receiveSeg = intent.getShortExtra("serialNo", (short) 0);

                            // 打印当前的intent
                            Log.i("RET_AUTHV2 ", " ====================开始======================" + resultExtra);
                            // The whole intent is dumped between the two marker lines so the
                            // add-device reply can be read in the log.
                            CommonUtils.printIntentDetails(intent);
                            Log.i("RET_AUTHV2 ", " =====================结束=====================" + resultExtra);
                            // newS and oldS are the request numbers stored by the DeviceBindConfig
                            // add-mode callback below when it sends two V2 logins.
                            Log.i("RET_AUTHV2 ", " RET_AUTHV2 添加设备 receiveSeg:" + receiveSeg + "   newS :" + mDev.newS + "  oldS :" + mDev.oldS);
                            // Add mode ends here before the serial check, so a reply whose serial
                            // matches neither request ends the add flow without any notice.
                            mDev.isAddMode = false;

                            // For example with newS 12 and oldS 13, a reply carrying serialNo 13
                            // passes; one carrying 14 sends nothing.
                            if (mDev.newS == receiveSeg || mDev.oldS == receiveSeg) {//判断新老对上

                                // mDev is reassigned elsewhere in this method, so it is not
                                // effectively final and a final copy is needed for the anonymous
                                // callback.
                                P2PDevice finalMDev = mDev;
                                // The callbacks use this class's sendNotice, which posts to the
                                // main thread, so the notices reach the wrapper on the main thread
                                // whichever thread runs the HTTP callback.
                                EasyHttp.getInstance().encryptToHostByEncrypt(mDev, receiveSeg, new HttpCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        //通知添加设备成功
                                        sendNotice(ResponseCode.ADD_DEVICE_SUCCESS, finalMDev.did);
                                        sendNotice(ResponseCode.BINDDEVICESUCCESS, result);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        // A failed encrypt call reports ADD_DEVICE_FAIL with the
                                        // device id only; the error text is dropped.
                                        sendNotice(ResponseCode.ADD_DEVICE_FAIL, finalMDev.did);
                                    }
                                });
                            }
                        }
                    } else {
                        // ScodeFailed is only read when at least one of the two encrypt statuses
                        // is not "2".
                        String scodeFailed = intent.getStringExtra("ScodeFailed");
                        //设备异常
                        if (mDev.newEncryptStatus.equals("2") && mDev.oldEncryptStatus.equals("2")) {
                            wrapper.sendNotice(ResponseCode.DEVICEEXCEPTION, mDev.did);
                        } else {//传加密码登录错误
                            // The flag is trimmed before comparison, so " 1 " counts as "1"; any
                            // other value reports a plain login failure.
                            if (scodeFailed.trim().equals("1")) {
                                //登陆加密后台校验失败
                                wrapper.sendNotice(ResponseCode.LOGIN_DEVICE_ENCRYPT_FAIL, mDev.did);
                            } else {
                                wrapper.sendNotice(ResponseCode.LOGIN_DEVICE_FAIL, mDev.did);
                            }
                        }
                        // Every failed V2 login, whichever notice was sent above, leaves the
                        // record at status 5.
                        mDev.status = 5;

                    }
                    break;
                }
                //登录成功后助手设备信息返回
                case "com.welteren.gcd10000.RET_DEVICEINFO": {
                    //通道号
                    String channel = intent.getStringExtra("channel");
                    // 打印当前的intent
                    CommonUtils.printIntentDetails(intent);

                    // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                    // channel, in which case no status change or notice happens for this
                    // broadcast.
                    mDev.channel = Integer.parseInt(channel);
                    mDev.status = 1;
                    //获取信息
                    int go = Integer.parseInt(channel);
                    // The DEVREADY payload is a JSON object with status 1, the parsed channel, the
                    // did and the raw string extras; extras absent from the intent are put as null
                    // values.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("status", 1);
                    map.put("channel", go);
                    map.put("dev_type", intent.getStringExtra("dev_type"));
                    map.put("model", intent.getStringExtra("model"));
                    map.put("version", intent.getStringExtra("version"));
                    map.put("serial_no", intent.getStringExtra("serial_no"));
                    map.put("json", intent.getStringExtra("json"));
                    map.put("WakeUpServerType", intent.getStringExtra("WakeUpServerType"));
                    map.put("did", did);
                    wrapper.sendNotice(ResponseCode.DEVREADY, gson.toJson(map));
                    // An offline listener is registered each time RET_DEVICEINFO arrives for a
                    // device.
                    listenerDeviceisOnline(did);
                    break;
                }
                //接收soap以http协议发送至设备后台请求参数返回
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP": {
                    // The HTTP reply is keyed by "deviceId" instead of "DID", and dev is looked up
                    // from it; dev is used by the Device, P2PList, DeviceBindConfig and
                    // bind-config status branches.
                    String httpXML = intent.getStringExtra("http");
                    String deviceId = intent.getStringExtra("deviceId");
                    P2PDevice dev = wrapper.getmDev(deviceId);
                    Log.i("dev_", "http:" + httpXML);

                    // httpData is the body extracted from the raw reply and is what most branches
                    // forward; P2PList passes the raw httpXML instead.
                    String httpData = HttpUtils.getResponseXML(httpXML);

                    // xmlInfo is a name compared below against values such as DeviceInfo,
                    // ResponseStatus or Channel to pick one branch.
                    String xmlInfo = HttpUtils.getHttpXmlInfo(httpData);

                    Log.i("dev", "http-xmlinfo:" + xmlInfo + " \n " + httpData);
                    // Returning here ends onReceive, so the network switch further down is skipped
                    // too.
                    if (TextUtils.isEmpty(xmlInfo)) {
                        return;
                    }

                    // The first matching branch wins. Most tests are case-insensitive exact
                    // matches, ResponseStatus is case-sensitive, and NTP, Time, RecordScheduleV2,
                    // IrCutFillter, DiskList, FirmwareList, Channel and HTML are substring tests,
                    // so for example any name containing "NTP" is handled as NTP config even if it
                    // also contains "Time".
                    if (xmlInfo.equalsIgnoreCase("DeviceSleepControl")) {
                        // The first six names go through sendNotice, which posts to the main
                        // thread and so reaches the wrapper after this onReceive returns; the
                        // branches from CryScreamDetect on call wrapper.sendMessage synchronously.
                        wrapper.sendNotice(ResponseCode.DEVICESLEEPCONTROL, new CommonInfo(deviceId, httpData));
                    } else if (xmlInfo.equalsIgnoreCase("WatchCarePreset")) {
                        wrapper.sendNotice(ResponseCode.WATCHCAREPRESET, new CommonInfo(deviceId, httpData));
                    } else if (xmlInfo.equalsIgnoreCase("AssistantInterfaceList")) {
                        wrapper.sendNotice(ResponseCode.ASSISTANTINTERFACECONTROL, new CommonInfo(deviceId, httpData));
                    } else if (xmlInfo.equalsIgnoreCase("CarDetect")) {
                        wrapper.sendNotice(ResponseCode.CARDETECT, new CommonInfo(deviceId, httpData));
                    } else if (xmlInfo.equalsIgnoreCase("PeopleDetectV1")) {
                        wrapper.sendNotice(ResponseCode.PEOPLEDETECTV1, new CommonInfo(deviceId, httpData));
                    } else if (xmlInfo.equalsIgnoreCase("PirDetect")) {
                        wrapper.sendNotice(ResponseCode.PIRDETECT, new CommonInfo(deviceId, httpData));
                    } else if (xmlInfo.equalsIgnoreCase("CryScreamDetect")) {
                        // Each of these branches forwards the XML body unparsed in a CommonInfo
                        // together with the device id, under its own response code.
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETCRYDETECTCONFIG.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.GETCRYDETECTCONFIG.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("DeviceInfo")) {
                        wrapper.sendMessage(RX.customResponse(ResponseCode.DEVICE_INFO.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.DEVICE_INFO.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("DeviceSleepInfo")) {
                        wrapper.sendMessage(RX.customResponse(ResponseCode.DEVICESLEEPINFO.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.DEVICESLEEPINFO.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("Disk")) {
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETDISKINFO.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.GETDISKINFO.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("AudioAlarmConfigV1")) {
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETAUDIOALARMCONFIGV1.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.GETAUDIOALARMCONFIGV1.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("AudioStream")) {
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETAUDIOSTREAM.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.GETAUDIOSTREAM.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("OSD")) {
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETOSD.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.GETOSD.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("MultiLineOSD")) {
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETMULTILINEOSD.getCode(), new CommonInfo(deviceId, httpData), ResponseCode.GETMULTILINEOSD.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("Device")) {
                        // The capability XML is parsed; supportFullDuplex is only ever set to true
                        // here and is never cleared by a later reply.
                        DEV_CAP cap = Xml2Obj.parseCAP(httpData);
                        if (cap != null) {
                            if (cap.FullDuplexTalkback) {
                                dev.supportFullDuplex = true;
                            }
                        }
                        //保存当前能力级
                        cap.did = deviceId;

                        // The parsed capability replaces any earlier entry for the same device id
                        // in devCapMap.
                        TemporaryStorage.getInstance().devCapMap.put(deviceId, cap);
                        Log.i("dev_", "【设备能力" + deviceId + "】:" + httpData);
                        // Two notices follow: the parsed DEV_CAP object under DEVICEINFO, then the
                        // raw XML under DEVICECAP.
                        wrapper.sendNotice(ResponseCode.DEVICEINFO, cap);
                        wrapper.sendNotice(ResponseCode.DEVICECAP, new CommonInfo(deviceId, httpData));
                    } else if (xmlInfo.equalsIgnoreCase("P2PList")) {
                        // 设备订阅消息
                        PushSubscribeTools.getInstance(context).deviceSubscribeMessage(httpXML, dev);
                    } else if (xmlInfo.equalsIgnoreCase("DeviceSIMCardInfo")) {
                        //nvr 获取 SIM 卡信息
                        Log.i(" 获取设备 SIM 卡信息", httpData);
                        // The SIM reply is parsed into a CardInfo list and sent with the device id
                        // in a map.
                        List<CardInfo> list = Xml2Obj.processSIMCardInfoTo(httpData);
                        Map<String, Object> params = new HashMap<>();
                        params.put("did", deviceId);
                        params.put("cards", list);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETSIMCARDINFO.getCode(), params, ResponseCode.GETSIMCARDINFO.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("_4GCardInfo")) {
                        //nvr 获取 SIM 卡信息
                        CommonInfo info = new CommonInfo(deviceId, httpData);
                        // This name uses the same GETSIMCARDINFO code as DeviceSIMCardInfo but
                        // forwards the raw XML instead of a parsed list, so receivers of that code
                        // can get either payload shape.
                        wrapper.sendNotice(ResponseCode.GETSIMCARDINFO, info);
                    } else if (xmlInfo.equals("ResponseStatus")) {
                        //控制
                        RESPONSESTATUS result = HttpUtils.parseResponse(httpData);
                        // deviceId2 reads the same "deviceId" extra as deviceId above.
                        String deviceId2 = intent.getStringExtra("deviceId");
                        // The request URL decides the branch by substring and the first match
                        // wins; for example "/Pictures/1/PeopleDetectV1" is caught by the long
                        // group below before the later "/PeopleDetect" test, while
                        // "/Pictures/1/PeopleDetect" reaches that later test. A URL matching no
                        // test sends no message.
                        Log.i(Constants.TAG.TAG_INIT, "【获取结果】  ->  设置设备: " + result.requestURL);
                        if (result.requestURL.contains("/Streams/AudioStream") || result.requestURL.contains("OSD") || result.requestURL.contains("/System/PowerConfig")
                                || result.requestURL.contains("/Cruise/StopCruise") || result.requestURL.contains("/Presets/Set")
                                || result.requestURL.contains("/System/NTP") || result.requestURL.contains("/System/AudioAlarmConfig")
                                || result.requestURL.contains("/Alarm/OverlayInfo") || result.requestURL.contains("/AI/CryScreamDetect")
                                || result.requestURL.contains("/Pictures/1/PIRDetect") || result.requestURL.contains("/Pictures/1/PeopleDetectV1")
                                || result.requestURL.contains("/Pictures/1/CarDetect") || result.requestURL.contains("/Images/1/IrCutFilter")
                                || result.requestURL.contains("/Images/1/Basic") || result.requestURL.contains("/PTZ/1/WatchCarePreset")
                                || result.requestURL.contains("/PTZ/1/Calibration") || result.requestURL.contains("/System/1/AssistantInterfaceControl")
                                || result.requestURL.contains("/System/DevicePowerManageCfg") || result.requestURL.contains("/System/DeviceSleepControl")) {
                            // A status code of "0" means success; any other value, including a
                            // non-numeric one, sends ERROR. The URL travels in CommonInfo so the
                            // receiver can tell which setting it was.
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.data(ResponseCode.SUCCESS.getCode(), new CommonInfo(deviceId2, result.requestURL)));
                            } else {
                                wrapper.sendMessage(RX.data(ResponseCode.ERROR.getCode(), new CommonInfo(deviceId2, result.requestURL)));
                            }
                        } else if (result.requestURL.contains("/System/TryListenSelectedAlarmAudio")) {
                            // 声音预听
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // Both outcomes go through RX.success and differ only in their
                                // text.
                                wrapper.sendMessage(RX.success("试听完成"));
                            } else {
                                wrapper.sendMessage(RX.success("试听失败"));
                            }
                        } else if (result.requestURL.contains("System/DeviceBindConfig")) {
                            // Only a "0" status acts, logging in again with attr1 as the OWN role;
                            // a failure sends nothing.
                            if ("0".equals(result.statusCode)) {
                                //成功 更新设备密码
                                DevicesManage.getInstance().verificationV2(dev.did, dev.username, dev.password, dev.attr1, "OWN");
                            }
                        } else if (result.requestURL.contains("/Presets/Remove")) {
                            //移除预置位
                            String channel = deviceId2 + "_" + result.requestURL.substring(5, 6);
                            // The channel key built just above is the device id, an underscore and
                            // the single character at index 5 of the URL; for
                            // "/PTZ/1/Presets/Remove" that character is "1", giving the device id
                            // followed by "_1".
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // The success text is only sent when recordReduce returns false
                                // for that key; when it returns true this reply produces no
                                // message.
                                if (!wrapper.recordReduce(channel)) {
                                    wrapper.sendMessage(RX.success("移除预置点成功！"));
                                }
                            } else {
                                wrapper.sendMessage(RX.fail("移除预置点失败！"));
                            }
                        } else if (result.requestURL.contains("/Record/Format/Call")) {
                            //磁盘格式化v1
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // From here each ResponseStatus branch sends one success or one
                                // failure message built from its own pair of texts or response
                                // codes.
                                wrapper.sendMessage(RX.success("格式化成功！"));
                            } else {
                                wrapper.sendMessage(RX.fail("格式化失败！"));
                            }
                        } else if (result.requestURL.contains("/RecordScheduleV2")) {
                            //v2录像计划表
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // The record schedule result carries only the device id string,
                                // not the XML.
                                wrapper.sendMessage(RX.customResponse(ResponseCode.GETRECORDSCHEDULE_SUCESS.getCode(), deviceId2, ResponseCode.GETRECORDSCHEDULE_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.GETRECORDSCHEDULE_FAIL.getCode(), deviceId2, ResponseCode.GETRECORDSCHEDULE_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/Watch/StartWatch")) {
                            //开启守望
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // Start and stop watch use RX.success and RX.fail with fixed texts
                                // and carry no device id.
                                wrapper.sendMessage(RX.success("开启守望"));
                            } else {
                                wrapper.sendMessage(RX.fail("开启守望失败！"));
                            }
                        } else if (result.requestURL.contains("/Watch/StopWatch")) {
                            //关闭守望
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.success("关闭守望"));
                            } else {
                                wrapper.sendMessage(RX.fail("关闭守望失败！"));
                            }
                        } else if (result.requestURL.contains("/Presets/Goto")) {
                            //调用预置位
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.success("调用预置位成功"));
                            } else {
                                wrapper.sendMessage(RX.fail("调用预置位失败！"));
                            }
                        } else if (result.requestURL.contains("/System/Reboot")) {
                            //重启设备
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // Reboot results carry the device id string as their data.
                                wrapper.sendMessage(RX.customResponse(ResponseCode.REBOOTSUCCESS.getCode(), deviceId2, ResponseCode.REBOOTSUCCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.REBOOTFIAL.getCode(), deviceId2, ResponseCode.REBOOTFIAL.getDesc()));
                            }
                        } else if (result.requestURL.contains("System/CloudUpgradeServerInfo")) {
                            //设备云升级指定固件
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // This test has no leading slash, so it matches that path segment
                                // anywhere in the URL.
                                wrapper.sendMessage(RX.customResponse(ResponseCode.PUT_CLOUDUPGRADESERVERINFO_SUCESS.getCode(), deviceId2, ResponseCode.PUT_CLOUDUPGRADESERVERINFO_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.PUT_CLOUDUPGRADESERVERINFO_FAIL.getCode(), deviceId2, ResponseCode.PUT_CLOUDUPGRADESERVERINFO_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/System/CloudUpgradeDownloadStart")) {
                            //开启设备云升级下载任务
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                // The cloud upgrade download start and start upgrade results each
                                // carry the device id string.
                                wrapper.sendMessage(RX.customResponse(ResponseCode.CLOUDUPGRADEDOWNLOADSTART_SUCESS.getCode(), deviceId2, ResponseCode.CLOUDUPGRADEDOWNLOADSTART_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.CLOUDUPGRADEDOWNLOADSTART_FAIL.getCode(), deviceId2, ResponseCode.CLOUDUPGRADEDOWNLOADSTART_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/System/CloudUpgradeStartUpgrade")) {
                            //设备云升级升级
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.CLOUDUPGRADESTARTUPGRADE_SUCESS.getCode(), deviceId2, ResponseCode.CLOUDUPGRADESTARTUPGRADE_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.CLOUDUPGRADESTARTUPGRADE_FAIL.getCode(), deviceId2, ResponseCode.CLOUDUPGRADESTARTUPGRADE_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/PeopleDetect")) {
                            // Catches PeopleDetect URLs not already matched by the longer paths in
                            // the first group.
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.PEOPLEDETECT_SUCESS.getCode(), deviceId2, ResponseCode.PEOPLEDETECT_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.PEOPLEDETECT_FAIL.getCode(), deviceId2, ResponseCode.PEOPLEDETECT_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/Motion")) {
                            // Any URL containing "/Motion" that got this far is treated as a
                            // motion detection setting.
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.MOTIONDETECT_SUCESS.getCode(), deviceId2, ResponseCode.MOTIONDETECT_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.MOTIONDETECT_FAIL.getCode(), deviceId2, ResponseCode.MOTIONDETECT_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/LightWarning")) {
                            // LightWarning, PolygonSchedule and PolygonConfig results carry the
                            // device id string as their data.
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.LIGHTWARNING_SUCESS.getCode(), deviceId2, ResponseCode.LIGHTWARNING_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.LIGHTWARNING_FAIL.getCode(), deviceId2, ResponseCode.LIGHTWARNING_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/PolygonSchedule")) {
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.POLYGONSCHEDULE_SUCESS.getCode(), deviceId2, ResponseCode.POLYGONSCHEDULE_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.POLYGONSCHEDULE_FAIL.getCode(), deviceId2, ResponseCode.POLYGONSCHEDULE_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/PolygonConfig")) {
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.POLYGONCONFIG_SUCESS.getCode(), deviceId2, ResponseCode.POLYGONCONFIG_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.POLYGONCONFIG_FAIL.getCode(), deviceId2, ResponseCode.POLYGONCONFIG_FAIL.getDesc()));
                            }
                        } else if (result.requestURL.contains("/RecordFileList/Attribute")) {//修改录像文件属性
                            // A successful attribute change forwards the XML body with the id,
                            // while a failure carries the id alone.
                            if (result.statusCode.equalsIgnoreCase("0")) {
                                CommonInfo info = new CommonInfo(deviceId2, httpData);
                                wrapper.sendMessage(RX.customResponse(ResponseCode.RECORDFILELISTATTRIBUTE_SUCESS.getCode(), info, ResponseCode.RECORDFILELISTATTRIBUTE_SUCESS.getDesc()));
                            } else {
                                wrapper.sendMessage(RX.customResponse(ResponseCode.RECORDFILELISTATTRIBUTE_FAIL.getCode(), deviceId2, ResponseCode.RECORDFILELISTATTRIBUTE_FAIL.getDesc()));
                            }
                        }
                    } else if (xmlInfo.equalsIgnoreCase("Basic")) {
                        // A Basic element is forwarded as the flip mode setting.
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GETFLIPMODE.getCode(), info, ResponseCode.GETFLIPMODE.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("DeviceBindConfig")) {
                        // A non-empty SCode is stored on the device record; in add mode it leads
                        // to an unbind call, otherwise to a device exception notice.
                        BindConfig bindConfig = HttpDataUtils.parseBindConfig(httpData);
                        if (!TextUtils.isEmpty(bindConfig.SCode)) {
                            dev.sCode = bindConfig.SCode;
                            if (dev.isAddMode) {
                                //添加设备时
                                EasyHttp.getInstance().unBindDevice(dev, wrapper.httpHander);
                            } else {
                                //设置异常
                                wrapper.sendNotice(ResponseCode.DEVICEEXCEPTION, deviceId);
                            }
                        } else {
                            // The did is copied to a local so the callback can look the record up
                            // again by id.
                            String scodeDid = dev.did;
                            Log.i(Constants.TAG.TAG_INIT, "【 responseXML DeviceBindConfig-1-】  ->  cmdDid 设备id: " + dev.did+ "arrt:" + dev.attr1+" mDev.isAddMode："+dev.isAddMode);

                            //添加设备后 调http查询更新设备密码
                            if (dev.isAddMode) {
                                //添加设备时
                                EasyHttp.getInstance().getDeviceEncrypt(dev.did, new HttpCallback() {

                                    // Checks are ordered: a 2213 code reports ALREADY_OWNER first,
                                    // then a null or literal "null" data field reports
                                    // ADD_DEVICE_FAIL2, then only code 200 starts the two V2
                                    // logins, and any other code also reports ADD_DEVICE_FAIL2.
                                    @Override
                                    public void onSuccess(String result) {
                                        // outData is the data part of the response as a string and
                                        // is parsed as JSON only on the code 200 path.
                                        String outData = HttpDataUtils.getData(result);
                                        Log.i(Constants.TAG.TAG_INIT, "【 HttpCallback onSuccess   DeviceBindConfig】 当前数据  - " + outData + "源数据：" + result);
                                        try {
                                            // A result that is not valid JSON, or that lacks an
                                            // integer code, throws JSONException and ends in the
                                            // catch with ADD_DEVICE_FAIL2.
                                            JSONObject rootJsonObject = new JSONObject(result);
                                            int code = rootJsonObject.getInt("code");
                                            if (code == 2213) {
                                                // 设备已被其他用户添加

                                                Log.i(Constants.TAG.TAG_INIT, "【 HttpCallback onSuccess】 当前设备已有主人  did-" + scodeDid);
                                                sendNotice(ResponseCode.ALREADY_OWNER, deviceId);

                                            } else if (outData == null || outData.equals("null")) {
                                                Log.i(Constants.TAG.TAG_INIT, "【 HttpCallback onSuccess】 设备异常 获取设备加密码为空  did-" + deviceId);
                                                sendNotice(ResponseCode.ADD_DEVICE_FAIL2, deviceId);
                                            } else {
                                                if (code == 200) {
                                                    JSONObject encryptJson = new JSONObject(outData);

                                                    // The record is fetched again by id inside the
                                                    // callback instead of using the captured dev.
                                                    P2PDevice targetDevice = wrapper.getmDev(scodeDid);
                                                    // 设置新旧加密串
                                                    targetDevice.newEncrypt = encryptJson.getString("newEncrypt");
                                                    targetDevice.oldEncrypt = encryptJson.getString("oldEncrypt");

                                                    Log.i(Constants.TAG.TAG_INIT, "【 HttpCallback onSuccess  DeviceBindConfig】 分别使用newEncrypt,oldencrypt 登录V2 did-" + scodeDid);

                                                    // 分别用新旧加密串登录，保存各自的请求序号
                                                    targetDevice.newS = DevicesManage.getInstance().verificationV2(scodeDid, targetDevice.username, targetDevice.password, encryptJson.getString("newEncrypt"), "OWN");
                                                    // newS and oldS hold the values returned by the two
                                                    // verificationV2 calls; the RET_AUTHV2 case accepts
                                                    // a reply whose serialNo equals either, which is how
                                                    // it tells that the login used one of these two
                                                    // strings.
                                                    targetDevice.oldS = DevicesManage.getInstance().verificationV2(scodeDid, targetDevice.username, targetDevice.password, encryptJson.getString("oldEncrypt"), "OWN");

                                                    Log.i(Constants.TAG.TAG_INIT, "【 HttpCallback onSuccess  DeviceBindConfig】 mDev.newS = " + targetDevice.newS + " mDev.oldS=" + targetDevice.oldS);

                                                } else {
                                                    Log.i(Constants.TAG.TAG_INIT, "【 HttpCallback onSuccess】 设备异常 未知错误  did-" + deviceId + "  http code:" + code);
                                                    sendNotice(ResponseCode.ADD_DEVICE_FAIL2, deviceId);
                                                }
                                            }


                                        } catch (JSONException e) {
                                            // Handle the JSON parsing error
                                            Log.e("TAG_ERROR", "Error:  " + e.getMessage());

                                            sendNotice(ResponseCode.ADD_DEVICE_FAIL2, deviceId);

                                        }

                                    }

                                    // Failure bodies are parsed as JSON too: code 2213 sends
                                    // ALREADY_OWNER, and every other code, a missing code or an
                                    // unparsable body sends ADD_DEVICE_FAIL2.
                                    @Override
                                    public void onFailure(String result) {
                                        //失败

                                        Log.i(Constants.TAG.TAG_INIT, "【 HttpCallback onFailure  DeviceBindConfig】 -（" + scodeDid + "）>  result  : " + result);
                                        try {
                                            // 解析JSON字符串
                                            JSONObject jsonObject = new JSONObject(result);
                                            // 获取code字段的值
                                            int code = jsonObject.getInt("code");

                                            if (code == 2213) {
                                                // 设备已有主人
                                                sendNotice(ResponseCode.ALREADY_OWNER, deviceId);
                                            } else {
                                                sendNotice(ResponseCode.ADD_DEVICE_FAIL2, deviceId);
                                            }

                                        } catch (Exception e) {
                                            // Handle the JSON parsing error
                                            Log.e("TAG_ERROR", "Error:  " + e.getMessage());

                                            sendNotice(ResponseCode.ADD_DEVICE_FAIL2, deviceId);
                                        }

                                    }
                                });

                            } else if (TextUtils.isEmpty(dev.attr1) || TextUtils.isEmpty(dev.attr3)) {
                                // Outside add mode, an empty attr1 or attr3 reports
                                // STARTBINDDEVICE and queries the host status instead of logging
                                // in.
                                Log.e("TAG_ERROR", "设备scode不为空，Error:  ");
                                //正在绑定设备
                                wrapper.sendNotice(ResponseCode.STARTBINDDEVICE, deviceId);
                                EasyHttp.getInstance().queryHostStatus(dev, wrapper.httpHander);
                            } else {
                                // With both attributes present, attr3 selects the role: host logs
                                // in as OWN, guest first sends GUEPERMISSION and then logs in as
                                // GUE, and a value that is neither sends nothing.
                                if (HttpDataUtils.isHost(dev.attr3)) {
                                    //主人登录授权
                                    DevicesManage.getInstance().verificationV2(dev.did, dev.username, dev.password, dev.attr1, "OWN");
                                } else if (HttpDataUtils.isGuest((dev.attr3))) {
                                    //客人登录授权
                                    wrapper.sendNotice(ResponseCode.GUEPERMISSION, dev.did);
                                    DevicesManage.getInstance().verificationV2(dev.did, dev.username, dev.password, dev.attr1, "GUE");
                                }
                            }
                        }
                    } else if (xmlInfo.contains("NTP")) {
                        // The device id is set on the parsed NTP config before sending; the Gson
                        // string is only logged, and the object itself is the payload.
                        NTPConfig ntpConfig = HttpDataUtils.parseNTPConfig(httpData);
                        ntpConfig.setDid(deviceId);
                        String ntpJson = gson.toJson(ntpConfig);
                        Log.i(Constants.TAG.TAG_INIT, "    NTP 服务 信息：" + ntpJson);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.DEVICENTP.getCode(), ntpConfig, ResponseCode.DEVICENTP.getDesc()));
                    } else if (xmlInfo.contains("Time")) {
                        // Reached only for names containing "Time" that did not already match NTP
                        // above.
                        DeviceTime deviceTime = HttpDataUtils.parseDeviceTime(httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.DEVICETIME.getCode(), deviceTime, ResponseCode.DEVICETIME.getDesc()));
                    } else if (xmlInfo.contains("RecordScheduleV2")) {//录像计划表
                        // Reached only when RecordScheduleV2 is part of the name; the XML is
                        // forwarded with the id under RECODRDCONFIG.
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.RECODRDCONFIG.getCode(), info, ResponseCode.RECODRDCONFIG.getDesc()));
                    } else if (xmlInfo.contains("IrCutFillter")) {//获取红外参数
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_IRCUTFILTER.getCode(), info, ResponseCode.GET_IRCUTFILTER.getDesc()));
                    } else if (xmlInfo.contains("DiskList")) {//获取磁盘信息
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.DISKCONFIG.getCode(), info, ResponseCode.DISKCONFIG.getDesc()));
                    } else if (xmlInfo.contains("FirmwareList")) {//获取设备云升级版本列表
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_FIRMWARELIST_SUCESS.getCode(), info, ResponseCode.GET_FIRMWARELIST_SUCESS.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("PeopleDetect")) {//获取人形侦测参数
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_PEOPLEDETECT.getCode(), info, ResponseCode.GET_PEOPLEDETECT.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("Motion")) {//获取移动侦测参数
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_MOTIONDETECT.getCode(), info, ResponseCode.GET_MOTIONDETECT.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("Status")) {//设备云升级下载状态查询
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.CLOUDUPGRADEDOWNLOADSTATUS_SUCESS.getCode(), info, ResponseCode.CLOUDUPGRADEDOWNLOADSTATUS_SUCESS.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("AlarmOverlayInfo")) {//获取报警布局
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_ALARMOVERLAYINFO.getCode(), info, ResponseCode.GET_ALARMOVERLAYINFO.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("LightCap")) {//获取灯光参数
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_LIGHTCAP.getCode(), info, ResponseCode.GET_LIGHTCAP.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("LightWarning")) {//获取灯光告警
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_LIGHTWARNING.getCode(), info, ResponseCode.GET_LIGHTWARNING.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("AudioAlarm")) {//获取声音告警
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_AUDIOALARMCONFIG.getCode(), info, ResponseCode.GET_AUDIOALARMCONFIG.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("PolygonDetectPlan")) {//智能侦测计划表
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_POLYGONSCHEDULE.getCode(), info, ResponseCode.GET_POLYGONSCHEDULE.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("PolygonConfig")) {//智能侦测 灯光看护
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_POLYGONCONFIG.getCode(), info, ResponseCode.GET_POLYGONCONFIG.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("RecordFileList")) {//录像文件列表
                        String deviceId2 = intent.getStringExtra("deviceId");
                        CommonInfo info = new CommonInfo(deviceId2, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.RECORDLIST_SUCESS.getCode(), info, ResponseCode.RECORDLIST_SUCESS.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("PowerConfig")) {//获取电源设置
                        // PowerConfig and DevicePowerManageCfg use the deviceId read at the top of
                        // the case instead of re-reading the extra.
                        CommonInfo info = new CommonInfo(deviceId, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_POWER_INFO.getCode(), info, ResponseCode.GET_POWER_INFO.getDesc()));
                    } else if (xmlInfo.equalsIgnoreCase("DevicePowerManageCfg")) {//获取电源管理设置
                        CommonInfo info = new CommonInfo(deviceId, httpData);
                        wrapper.sendMessage(RX.customResponse(ResponseCode.GET_POWER_MANAGER_CFG.getCode(), info, ResponseCode.GET_POWER_MANAGER_CFG.getDesc()));
                    } else if (xmlInfo.contains("Channel")) {
                        if (httpData.contains("LightMode")) {
                            String deviceId2 = intent.getStringExtra("deviceId");
                            CommonInfo info = new CommonInfo(deviceId2, httpData);
                            wrapper.sendMessage(RX.customResponse(ResponseCode.GET_LIGHTCAP.getCode(), info, ResponseCode.GET_LIGHTCAP.getDesc()));
                        } else {
                            if (httpData.contains("SmartDetect")) {
                                com.alibaba.fastjson.JSONObject jsonObject = JsonUtls.xml2Json(httpData);
                                jsonObject.put("did", deviceId);
                                wrapper.sendMessage(RX.customResponse(ResponseCode.AIINFO.getCode(), jsonObject, ResponseCode.AIINFO.getDesc()));
                            } else {
                                com.alibaba.fastjson.JSONObject jsonObject = JsonUtls.xml2Json(httpData);
                                jsonObject.put("did", deviceId);
                                wrapper.sendMessage(RX.customResponse(ResponseCode.PTZINFO.getCode(), jsonObject, ResponseCode.PTZINFO.getDesc()));
                            }
                        }
                    } else if (xmlInfo.contains("HTML")) {
                        // An HTML element sends a failure text telling the caller the calls were
                        // made in the wrong order.
                        wrapper.sendMessage(RX.fail("接口调用顺序错误！"));
                    }
                    // Names matched by none of the branches end here without a message.
                    break;
                }
                case "com.welteren.gcd10000.RET_PLAYBACK_SEEK":
                    // Seek and speed results each send one notice carrying the device id.
                    wrapper.sendNotice(ResponseCode.PLAYBACKS_SEEK, did);
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_SPEED":
                    wrapper.sendNotice(ResponseCode.PLAYBACKSPEED_SUCESS, did);
                    break;
                case "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH":
                    String queryResult = intent.getStringExtra("queryResult");
                    // The payload joins the device id and the query result with an underscore, for
                    // example id A1 and result xyz give "A1_xyz".
                    wrapper.sendNotice(ResponseCode.RECORDINFO_BY_MONTH, did + "_" + queryResult);
                    break;
                case "com.welteren.gcd10000.RET_MSG_NOTIFY":
                    // onReceive returns for this action before the switch is reached.
                    wrapper.getDeviceOperation().msgNotify(intent);
                    break;
                case "com.welteren.gcd10000.GET_DEVICES_SERVER_STATE":
                    // A missing status gives -6, and the payload is a JSON string with status and
                    // did.
                    int targetStatus = intent.getIntExtra("status", -6);
                    Map<String, Object> params = new HashMap<>();
                    params.put("status", targetStatus);
                    params.put("did", did);
                    wrapper.sendMessage(RX.success(ResponseCode.DEVSERVERSTATUS.getCode(), gson.toJson(params)));
                    break;
                case "com.welteren.gcd10000.GET_DEVICES_SERVER_OFFLINE":
                    // A missing offline extra gives 0; every extra is then logged before the
                    // result is sent.
                    int offline = intent.getIntExtra("offline", 0);
                    // 遍历intent中的数据并打印

                    Bundle extras = intent.getExtras();
                    for (String key : extras.keySet()) {
                        Log.d("checkServerOffline", key + " : " + extras.get(key));
                    }

                    Map<String, Object> params2 = new HashMap<>();
                    params2.put("offline", offline);
                    params2.put("did", did);

                    // The payload is a JSON string with offline and did.
                    wrapper.sendMessage(RX.customResponse(ResponseCode.DEVSERVEROFFLINE.getCode(), gson.toJson(params2), ResponseCode.DEVSERVEROFFLINE.getDesc()));
                    break;
                case "com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP":
                    //远程抓图
                    String path = StorageUtils.findMonitorRemoteImageCapture(context, did);
                    Log.i(Constants.TAG.TAG_INIT, "【后台 远程抓图】 路径 ->    " + path);
                    wrapper.sendMessage(RX.customResponse(ResponseCode.REMOTEIMAGECAPTURE.getCode(), path, ResponseCode.REMOTEIMAGECAPTURE.getDesc()));
                    break;
                default:
                    break;
            }
            // actionName is the text after the last dot. For example,
            // "com.welteren.gcd10000.RET_GET_NETCFG" gives "RET_GET_NETCFG". It is the key under
            // which each reply is stored in the per-device network map. The "RET_GET_NETWORK_INFO"
            // lookup further down depends on this naming.
            String actionName = action.substring(action.lastIndexOf(".") + 1);
            // 直接进行网络相关操作的返回，不经过目前的逻辑
            switch (action) {
                // Adds the wifi reply to this device's network map and sends the whole map, so the
                // WIFIINFO payload holds every network reply stored for the device so far.
                case "com.welteren.gcd10000.RET_GET_WIFI_INFO":
                    Log.i(Constants.TAG.TAG_INIT, "【插件-测试】 RET_GET_WIFI_INFO  接收wifi信息 ");
                    HashMap<String, Object> wifiMap = new HashMap<>();
                    wifiMap.put("did", did);
                    wifiMap.put("result", resultExtra);
                    // mac, ssid and random are only added when the result equals
                    // Constants.RESULT_SUCCESS; otherwise the entry holds just did and result.
                    if (Constants.RESULT_SUCCESS.equalsIgnoreCase(resultExtra)) {
                        wifiMap.put("mac", intent.getStringExtra("mac"));
                        wifiMap.put("ssid", intent.getStringExtra("ssid"));
                        wifiMap.put("random", intent.getStringExtra("random"));
                    }
                    // The map read here is the one RET_GET_NETWORK_INFO stored; no new map is
                    // created in this case.
                    Map<String, Object> wifiNetwork = (Map<String, Object>) TemporaryStorage.getInstance().network.get(did);
                    wifiNetwork.put(actionName, wifiMap);
                    Log.i(Constants.TAG.TAG_INIT, "【插件-测试】 接收wifi信息 ->    " + wifiNetwork.toString());
                    wrapper.sendMessage(RX.customResponse(ResponseCode.WIFIINFO.getCode(), wifiNetwork, ResponseCode.WIFIINFO.getDesc()));
                    break;
                case "com.welteren.gcd10000.RET_GET_NETWORK_INFO":
                    Log.i(Constants.TAG.TAG_INIT, "【测试】  RET_GET_NETCARD_INFO 接收网络参数 ");
                    // On success netcardType and apMode are added; the RET_GET_NETCFG case later
                    // reads netcardType back from this entry.
                    HashMap<String, Object> networkInfoMap2 = new HashMap<>();
                    networkInfoMap2.put("did", did);
                    networkInfoMap2.put("result", resultExtra);
                    if (Constants.RESULT_SUCCESS.equalsIgnoreCase(resultExtra)) {
                        networkInfoMap2.put("netcardType", intent.getStringExtra("netcardType"));
                        networkInfoMap2.put("apMode", intent.getStringExtra("apMode"));

                    }
                    // A fresh map replaces whatever this device had, so a new netcard reply
                    // discards earlier NETCFG and wifi entries and starts a new round; nothing is
                    // sent for this action.
                    HashMap<String, Object> networkInfoMap3 = new HashMap<>();
                    networkInfoMap3.put(actionName, networkInfoMap2);
                    TemporaryStorage.getInstance().network.put(did, networkInfoMap3);
                    break;

                // Stores the interface list, then either asks for wifi details for the first
                // wireless interface or sends the whole map at once.
                case "com.welteren.gcd10000.RET_GET_NETCFG":
                    Log.i(Constants.TAG.TAG_INIT, "【测试】 RET_GET_NETCFG  接收网络参数 ");
                    HashMap<String, Object> networkMap2 = new HashMap<>();
                    networkMap2.put("did", did);
                    networkMap2.put("result", resultExtra);
                    if (Constants.RESULT_SUCCESS.equalsIgnoreCase(resultExtra)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // From API 33 the typed overload reads the list as NetworkVO; older
                            // versions use the untyped overload.
                            networkMap2.put("network", intent.getParcelableArrayListExtra("network", NetworkVO.class));
                        } else {
                            networkMap2.put("network", intent.getParcelableArrayListExtra("network"));
                        }
                    }
                    // The entry is added to the map created by RET_GET_NETWORK_INFO; putting it
                    // back stores the same object under the same key.
                    HashMap<String, Object> networkInfoMap4 = (HashMap<String, Object>) TemporaryStorage.getInstance().network.get(did);
                    networkInfoMap4.put(actionName, networkMap2);
                    TemporaryStorage.getInstance().network.put(did, networkInfoMap4);
                    // 获取第一个为wifi类型的mac信息
                    String wifiMac2 = null;
                    // A failed reply has no list, so an empty list is used, the loop is skipped
                    // and the map is sent as in the wired case.
                    List<NetworkVO> networkList2 = (List<NetworkVO>) networkMap2.get("network");
                    if (networkList2 == null) {
                        networkList2 = new ArrayList<>();
                    }
                    // Only the first interface whose type equals "wireless" in any case is used;
                    // later wireless entries are ignored.
                    for (NetworkVO item : networkList2) {
                        Log.i(Constants.TAG.TAG_INIT, "【插件-测试】 RET_GET_NETCFG  接收网络参数 网络类型Type:" + item.getType());

                        if (item.getType().equalsIgnoreCase("wireless")) {
                            wifiMac2 = item.getMac();
                            break;
                        }
                    }
                    if (wifiMac2 != null) {
                        // For a wireless device no message is sent from this case; only the wifi
                        // info request is made with the found mac.
                        wrapper.getDeviceOperation().getWifiInfo(did, wifiMac2);
                    } else {
                        String retNetworkInfo = "RET_GET_NETWORK_INFO";
                        // The entry is read under the action-suffix key that the
                        // RET_GET_NETWORK_INFO case used when storing it.
                        Map<String, Object> existingWifiMap = (Map<String, Object>) networkInfoMap4.get(retNetworkInfo);
                        // A failed netcard query left no netcardType; the log then shows "null".
                        String netcardType = String.valueOf(existingWifiMap.get("netcardType"));
                        Log.i(Constants.TAG.TAG_INIT, "【插件-测试】 有线4G 5G 设备，直接返回网络对象 ,网卡类型：" + netcardType);
                        // Devices without a wireless interface get the whole network map right
                        // away under WIFIINFO.
                        wrapper.sendMessage(RX.customResponse(ResponseCode.WIFIINFO.getCode(), networkInfoMap4, ResponseCode.WIFIINFO.getDesc()));
                    }
                    break;

                default:
                    break;
            }
        }

    };

    private BroadcastReceiver netBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String did = intent.getStringExtra("DID");
            switch (action) {
                case "com.welteren.gcd10000.GET_DEVICES_SERVER_STATE":
                    //设备能否连接
                    int status = intent.getIntExtra("status", -6);
                    break;
            }
        }
    };


    /**
     * Each call creates a Handler on the main looper and posts the send, so it returns
     * immediately; posts from one thread run in the order made, after the main thread finishes its
     * current work. The data object is passed as is.
     */
    public void sendNotice(final ResponseCode responseCode, final Object data) {
        //切换主线程
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MonitorxWrapper wrapper = MonitorxWrapper.getInstance();
                wrapper.sendMessage(RX.customResponse(responseCode.getCode(), data, responseCode.getDesc()));
            }
        });
    }

    /**
     * 监听设备断开后回调函数
     */
    private void listenerDeviceisOnline(String did) {
        // When the device's stream goes offline, a DISDEVICE notice is posted with a JSON string
        // holding the did and the error code.
        P2POfflineListener p2POfflineListener = new P2POfflineListener() {
            @Override
            public void onOffline(int errCode) {
                Log.i(Constants.TAG.TAG_INIT, "【插件】 设备断开后回调函数 ，错误码 ：> " + errCode);


                Map<String, Object> map = new HashMap<>();
                map.put("did", did);
                map.put("errCode", errCode);

                sendNotice(ResponseCode.DISDEVICE, gson.toJson(map));
            }
        };
        // The listener is registered under the did; it is registered again on every RET_DEVICEINFO
        // for that device.
        DevicesManage.getInstance().regStreamOfflineListener(did, p2POfflineListener);
    }

    /**
     * The receiver field is set to null after unregistering, so a second call does nothing instead
     * of unregistering again.
     */
    public void onDestroyAll() {
        // 取消广播
        if (baseBocadcastReceiver != null) {
            applicationContext.unregisterReceiver(baseBocadcastReceiver);
            baseBocadcastReceiver = null;
        }
    }


    /**
     * Must be called before regBaseFilter; an application context keeps the registration tied to
     * the process rather than to one screen.
     */
    public void setApplicationContext(Context appContext) {
        applicationContext = appContext;
    }

    /**
     * The method is synchronized, so the inner block only repeats that lock; the instance is
     * created on the first call, between two log lines written with the Flutter log class, and
     * later calls return it unchanged.
     */
    public static synchronized RegisterBoradcastFilter getInstance() {
        if (registerBoradcastFilter == null) {
            synchronized (RegisterBoradcastFilter.class) {
                io.flutter.Log.i(Constants.TAG.TAG_INIT, "开始初始化包装类......");
                registerBoradcastFilter = new RegisterBoradcastFilter();
                io.flutter.Log.i(Constants.TAG.TAG_INIT, "完成包装类初始化......");
            }

        }
        return registerBoradcastFilter;
    }
}
