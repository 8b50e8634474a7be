/*
 * Bridges Flutter method-channel calls to device, cache, Bluetooth, Wi-Fi and video-player
 * operations on Android, and pushes results back to Dart as JSON strings on one shared event
 * channel. A single shared instance holds the state that every path uses: the list of known
 * P2PDevice objects and the current one, the cache, the per-channel video players and their views,
 * and a preset countdown map. Most method calls are handed to a DeviceOperation, which must be
 * supplied first through setDeviceOperation. Many of these calls leave the method result
 * unanswered and report only through sendMessage. Asynchronous callbacks come back through
 * handleMessage, which turns message codes into event-channel notices or updates to the device
 * list.
 */
package com.solberel.wrapper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.model.DEV_CAP;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.google.gson.Gson;
import com.solberel.common.Constants.Constants;
import com.solberel.common.bluetooth.BluetoothTools;
import com.solberel.common.cache.MxCache;
import com.solberel.common.response.RX;
import com.solberel.common.response.ResponseCode;
import com.solberel.device.DeviceOperation;
import com.solberel.http.EasyHttp;
import com.solberel.http.HttpConst;
import com.solberel.http.HttpDataUtils;
import com.solberel.utils.CommonUtils;
import com.solberel.utils.FileUtils;
import com.solberel.utils.Login;
import com.solberel.view.INativeVideo;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the plugin's shared state. Obtain it through getInstance so that the method handler, the
 * event stream and the Handler callbacks all read and write the same device list and sink.
 */
public class MonitorxWrapper {
    /**
     * Dispatches one Flutter call by its name. Branches that call result.success reply directly.
     * Branches that only forward to deviceOperation or BluetoothTools never touch result, so any
     * outcome from them has to arrive through the event channel. Unknown names end in
     * notImplemented. applicationContext and deviceOperation must be set before the branches that
     * use them; the cache, by contrast, is created lazily from the binding's context.
     */
    public void onFlutterMethodCall(MethodCall call, MethodChannel.Result result, FlutterPlugin.FlutterPluginBinding binding) {
        switch (call.method) {
            case "getServerPath":
                deviceOperation.getServerPath();
                break;
            case "addDevice":
                android.util.Log.i(Constants.TAG.TAG_INIT, "【添加设备】：" + call.<String>argument("did"));
                deviceOperation.addDevice(call.<String>argument("did"));
                // Replies true as soon as the request is forwarded, so the reply does not show
                // whether adding the device worked.
                result.success(true);
                break;
            case "delDevice":
                // delDevice returns false only when its loop throws, so an unknown did still
                // yields true.
                result.success(delDevice(call.<String>argument("did")));
                break;
            case "deviceDelete":
                deviceOperation.deviceDelete(call.<String>argument("did"));
                break;
            case "remove":
                String removeKey = call.argument("key");
                // The cache is built on first use from the binding's application context. The same
                // lazy step is repeated in each cache branch, so whichever cache call comes first
                // creates it.
                if (this.mxCache == null) {
                    this.mxCache = new MxCache(binding.getApplicationContext());
                }
                result.success(this.mxCache.remove(removeKey));
                break;
            case "cacheContent":
                String key = call.<String>argument("key");
                String content = call.<String>argument("content");
                Log.i(Constants.TAG.TAG_INIT, "添加缓存：key: " + key + " value:" + content);
                if (this.mxCache == null) {
                    this.mxCache = new MxCache(binding.getApplicationContext());
                }
                result.success(this.mxCache.cacheContent(key, content));
                Log.i(Constants.TAG.TAG_INIT, "添加缓存成功：key: " + key + " value:" + content);
                break;
            case "getCacheContent":
                String cacheKey = call.argument("key");
                if (this.mxCache == null) {
                    this.mxCache = new MxCache(binding.getApplicationContext());
                }
                // A missing entry comes back as an empty string rather than null, so Dart always
                // receives a String here.
                String cacheContent = this.mxCache.getCacheContent(cacheKey.toString());
                result.success(cacheContent != null ? cacheContent : "");
                break;
            case "clear":
                if (this.mxCache == null) {
                    this.mxCache = new MxCache(binding.getApplicationContext());
                }
                result.success(this.mxCache.clear());
                break;
            case "clearDevice":
                clearDevice();
                break;
            case "clearDeviceById":
                clearDeviceById(call.<String>argument("did"));
                break;
            case "singleSearchDev":
                deviceOperation.singleSearchDev(call.argument("port"));
                break;
            case "singleSearchClose":
                deviceOperation.singleSearchClose();
                break;
            case "connectBle":
                // The Bluetooth branches use the BluetoothTools instance for applicationContext
                // and give no direct reply.
                BluetoothTools.getInstance(applicationContext).connectBle(call.<String>argument("deviceAddress"));
                break;
            case "configureNetwork":
                BluetoothTools.getInstance(applicationContext).configureNetwork(call.<String>argument("wifiSsid"), call.<String>argument("wifiPwd"));
                break;
            case "getWifiSignalStrength":
                int rssi = CommonUtils.getWifiSignalStrength(applicationContext);
                result.success(rssi);
                break;
            case "getWifiFrequency":
                String frequencyBand = CommonUtils.getWifiFrequency(applicationContext);
                result.success(frequencyBand);
                break;
            case "shakingDevice":
                deviceOperation.shakingDevice(call.<String>argument("wifiName"));
                break;
            case "shakingDeviceClose":
                deviceOperation.shakingDeviceClose();
                break;
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                // Besides the direct reply, this sends a test notice on the event channel so Dart
                // can check that its stream listener is attached.
                sendMessage(RX.success(" 测试能通道消息，当接收到此信息说明通道正常！ "));
                break;
            case "getAndroidVersion":
                result.success(android.os.Build.VERSION.SDK_INT);
                break;
            case "getBTDeviceList":
                BluetoothTools.getInstance(applicationContext).searchBle();
                break;
            case "checkServerStatus":
                String did = call.<String>argument("did");
                // did holds a comma-separated list and blank pieces are skipped. For example, "a,
                // ,b" checks only a and b. The reply is true whatever the checks find.
                for (String id : did.split(",")) {
                    if (id != null && !id.trim().equals("")) {
                        deviceOperation.checkServerStatus(id);
                    }
                }
                result.success(true);
                break;
            case "checkServerOffline":
                // Replies true once the offline check is forwarded; the outcome of the check is
                // not part of the reply.
                deviceOperation.checkServerOffline(call.<String>argument("did"), call.<Integer>argument("wakeupQuery"));
                result.success(true);
                break;
            case "onlyCheck":
                // Unlike most device branches, the return value of onlyCheck is the reply itself.
                result.success(deviceOperation.onlyCheck(call.<String>argument("did")));
                break;
            case "connectDevice":
                // Each comma-separated did is connected with the same wakeupMode. For "a,b",
                // connDevice runs twice, and the reply is true after both calls.
                String[] p2pArr = call.argument("did").toString().split(",");
                for (String p2p : p2pArr) {
                    deviceOperation.connDevice(p2p, call.<Integer>argument("wakeupMode"));
                }
                result.success(true);
                break;
            case "disconnectDevice":
                try {
                    // A failure while splitting dids or disconnecting becomes a failure notice on
                    // the event channel instead of a method-channel error. result is not answered
                    // in either case.
                    String[] dids = call.argument("dids").toString().split(",");
                    deviceOperation.disconnectDevice(dids);
                } catch (Exception e) {
                    sendMessage(RX.fail("设备断开错误！"));
                }
                break;
            case "deviceInfo":
                deviceOperation.deviceInfo(call.<String>argument("did"));
                break;
            case "reboot":
                deviceOperation.reboot(call.<String>argument("did"));
                break;
            case "getDevicePTZCap":
                deviceOperation.getDevicePTZCap(call.<String>argument("did"));
                break;
            case "getDeviceTime":
                deviceOperation.getSystemTime(call.<String>argument("did"));
                break;
            case "get4GCardInfo":
                deviceOperation.get4GCardInfo(call.<String>argument("did"));
                break;
            case "getNTPInfo":
                deviceOperation.getSystemNTP(call.<String>argument("did"));
                break;
            case "getDeviceSleepInfo":
                deviceOperation.getDeviceSleepInfo(call.<String>argument("did"));
                break;
            case "getDeviceSIMCardInfo":
                deviceOperation.getDeviceSIMCardInfo(call.<String>argument("did"));
                break;
            case "getDeviceDiskStorage":
                deviceOperation.getDeviceDiskStorage(call.<String>argument("did"));
                break;
            case "deviceDiskStorageFormat":
                deviceOperation.deviceDiskStorageFormat(call.<String>argument("did"));
                break;
            case "getDeviceUUID":
                deviceOperation.getDeviceUUID(call.<String>argument("did"));
                break;
            case "getPowerConfig":
                deviceOperation.getPowerConfig(call.<String>argument("did"));
                break;
            case "setRecordConfig":
                try {
                    Map<String, Object> params = call.argument("arguments");
                    // remove both takes out the did and drops it from the map, so only the
                    // remaining settings are forwarded. Each value is turned into a String: for
                    // example, {did: A, fps: 15} gives did1 = A and the map {fps: "15"}.
                    String did1 = (String) params.remove("did");
                    deviceOperation.setRecordConfig(did1, params.entrySet().stream().collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue()))));
                } catch (Exception e) {
                    sendMessage(RX.fail("设置录像配置信息错误"));
                }
                break;
            case "getRecordConfig":
                deviceOperation.getRecordConfig(call.<String>argument("did"));
                break;
            case "getPeopleDetect":
                // Human detection is queried only when the stored capabilities for this did have
                // HumanSensitivity set; otherwise a notice says the device lacks it. If the
                // capability map itself is null, nothing is sent at all.
                if (TemporaryStorage.getInstance().devCapMap != null) {
                    DEV_CAP devCap = TemporaryStorage.getInstance().devCapMap.get(call.argument("did"));
                    if (devCap != null && devCap.HumanSensitivity) {
                        deviceOperation.getPeopleDetect(call.<String>argument("did"));
                    } else {
                        sendMessage(RX.success("该设备不支持人形侦测！"));
                    }
                }
                break;
            case "getPeopleDetectV1":
                deviceOperation.getPeopleDetectV1(call.<String>argument("did"));
                break;
            case "setAov":
                // Only the mode is passed; no did goes with this call.
                deviceOperation.setAov(call.<Integer>argument("aovMode"));
                break;
            case "getDeviceMultiOSD":
                deviceOperation.getDeviceMultiOSD(call.<String>argument("did"));
                break;
            case "setDeviceMultiOSD":
                deviceOperation.setDeviceMultiOSD(call.<String>argument("did"), call.<Map<String, Object>>argument("osdArgs"));
                break;
            case "getDeviceOSD":
                deviceOperation.getDeviceOSD(call.<String>argument("did"));
                break;
            case "setDeviceOSD":
                deviceOperation.setDeviceOSD(call.<String>argument("did"), call.<Map<String, Object>>argument("osdArgs"));
                break;
            case "getDeviceSystemTime":
                deviceOperation.getDeviceSystemTime(call.argument("did"));
                break;
            case "getDeviceAICap":
                deviceOperation.getDeviceAICap(call.argument("did"), call.argument("devType"), call.<String>argument("channel"));
                break;
            case "getCodeRateByChannel":
                // The code rate for the given did and integer channel is returned directly in the
                // reply.
                result.success(deviceOperation.getCodeRateByChannel(call.<String>argument("did"), call.<Integer>argument("channel")));
                break;
            case "getPTZStatus":
                deviceOperation.getPTZStatus(call.<String>argument("did"), call.<String>argument("channel"));
                break;
            case "getCuriseStatus":
                deviceOperation.getCuriseStatus(call.<String>argument("did"), call.<String>argument("channel"));
                break;
            case "setCuriseStatus":
                deviceOperation.setCuriseStatus(call.<String>argument("did"), call.<String>argument("channel"));
                break;
            case "startCruise":
                deviceOperation.startCruise(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("param1"));
                break;
            case "stopCruise":
                deviceOperation.stopCruise(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("param1"));
                break;
            case "ptzAutoLeftRight":
                deviceOperation.ptzAutoLeftRight(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("param1"), call.<String>argument("param2"));
                break;
            case "getRemoteImageCapture":
                deviceOperation.getRemoteImageCapture(call.<String>argument("did"), call.<String>argument("channelId"), call.<Integer>argument("imageFormat"), call.<Integer>argument("horizontalPixel"), call.<Integer>argument("verticalPixel"));
                break;
            case "getRemoteImageCaptureV2":
                deviceOperation.getRemoteImageCaptureV2(call.<String>argument("did"), call.<String>argument("channelId"), call.<Integer>argument("streamId"), call.<String>argument("imageFormat"));
                break;
            case "getAudioAlarmConfigV1":
                deviceOperation.getAudioAlarmConfigV1(call.<String>argument("did"), call.<String>argument("channelId"));
                break;
            case "getRecordInfo":
                Map<String, Object> mapInfo = call.argument("args");
                // The current httpHander is passed along with the query map. It must be set
                // through setHttpHander beforehand, or null is passed.
                deviceOperation.getRecordInfo(mapInfo, httpHander);
                break;
            case "tryListenSelectedAlarmAudio":
                deviceOperation.tryListenSelectedAlarmAudio(call.<Map<String, Object>>argument("arguments"));
                break;
            case "getCryDetectConfig":
                deviceOperation.getCryScreamDetect(call.<String>argument("did"));
                break;
            case "ptzCalibration":
                deviceOperation.ptzCalibration(call.<String>argument("did"), call.<String>argument("channel"));
                break;
            case "ptzPresetsSet":
                // Any exception from the preset call becomes a failure notice instead of escaping
                // the handler. The remove, watch-start and watch-stop branches follow the same
                // pattern.
                try {
                    deviceOperation.ptzPresetsSet(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("preset"));
                } catch (Exception unused) {
                    sendMessage(RX.fail("设置预置位异常！"));
                }
                break;
            case "ptzPresetsGoto":
                try {
                    deviceOperation.ptzPresetsGoto(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("preset"));
                } catch (Exception unused) {
                    sendMessage(RX.fail("调用预置位异常！"));
                }
                break;
            case "ptzPresetsRemove":
                try {
                    deviceOperation.ptzPresetsRemove(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("preset"));
                } catch (Exception unused) {
                    sendMessage(RX.fail("移除预置位异常！"));
                }
                break;
            case "ptzClearPresets":
                ArrayList<String> objects = (ArrayList<String>) call.argument("presets");
                // The Dart list arrives as an ArrayList and is copied into a String array of the
                // same length for ptzClearPresets.
                String[] p = objects.toArray(new String[objects.size()]);
                deviceOperation.ptzClearPresets(call.<String>argument("did"), call.<String>argument("channel"), p);
                break;
            case "ptzWatchStart":
                try {
                    deviceOperation.ptzWatchStart(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("param1"));
                } catch (Exception e) {
                    sendMessage(RX.fail("开始守望失败！"));
                }
                break;
            case "ptzWatchStop":
                try {
                    deviceOperation.ptzWatchStop(call.<String>argument("did"), call.<String>argument("channel"), call.<String>argument("param1"));
                } catch (Exception e) {
                    sendMessage(RX.fail("关闭守望失败！"));
                }
                break;
            case "ptzNormal":
                deviceOperation.ptzNormal(call.<Map<String, String>>argument("args"));
                break;
            case "setAudioStream":
                deviceOperation.setAudioStream(call.<Map<String, Object>>argument("audioArgs"));
                break;
            case "getAudioStream":
                deviceOperation.getAudioStream(call.<String>argument("did"));
                break;
            case "setNTPInfo":
                deviceOperation.setSystemNTP(call.<Map<String, String>>argument("arguments"));
                break;
            case "setAppConfig":
                Log.i(Constants.TAG.TAG_INIT, " ==============  开始初始化共用消息管道，以及事件派发流对象....==============");
                // The object returned by setAppConfig is serialized with Gson, so Dart receives a
                // JSON string.
                result.success(gson.toJson(deviceOperation.setAppConfig(call.<Map<String, String>>argument("args"))));
                break;
            case "switchSettings":
                result.success(deviceOperation.switchSettings(call.<Map<String, Object>>argument("args")));
                break;
            case "shareQR":
                Map<String, Object> shareMap = call.<Map<String, Object>>argument("arguments");
                // The serial number from HttpConst is written into the Dart-supplied map itself
                // before the map is forwarded.
                shareMap.put("sn", HttpConst.SN);
                deviceOperation.devShareQR(shareMap);
                break;
            case "testLogin":
                new Login().login(call.<String>argument("userName"), call.<String>argument("pwd"));
                break;
            case "isPortAvailable":
                // Replies with whether the given port is free, as decided by CommonUtils.
                result.success(CommonUtils.isPortAvailable(call.<Integer>argument("port")));
                break;
            case "setBlueWifiSsid":
                BluetoothTools.getInstance(applicationContext).setBlueWifiSsid(call.<String>argument("wifiSsid"));
                break;
            case "setBlueWifiPwd":
                BluetoothTools.getInstance(applicationContext).setBlueWifiPwd(call.<String>argument("wifiPwd"));
                break;
            case "openWifiSettings":
                // After the Wi-Fi settings open, control runs on into the destroyView branch, and
                // neither branch answers result.
                CommonUtils.openWifiSettings(applicationContext);
                // 继续执行清除播放器视图
            case "destroyView":
                destroyNativeView();
                break;
            case "openSettings":
                // Opens the system details screen for this app. FLAG_ACTIVITY_NEW_TASK is required
                // because the launch comes from an application context rather than an Activity.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", applicationContext.getPackageName(), null);
                intent.setData(uri);
                applicationContext.startActivity(intent);
                break;
            case "deviceSubscribePushMessage":
                deviceOperation.deviceSubscribePushMessage(call.<String>argument("did"));
                result.success(true);
                break;
            case "deviceUnSubscribePushMessage":
                deviceOperation.deviceUnSubscribePushMessage(call.<String>argument("did"));
                result.success(true);
                break;
            case "stopMsgReceive":
                deviceOperation.stopMsgReceive();
                result.success(true);
                break;
                // 返回当前消息接收状态
            case "getMsgReceiveStatus":
                result.success(deviceOperation.getMsgReceiveStatus());
                break;
            case "getPathFromContent":
                // Converts the given content string to a file path through FileUtils and replies
                // with that path.
                result.success(FileUtils.getPathFromContent(applicationContext, call.<String>argument("content")));
                break;
            case "operatePlaybackVideoEvent":
                // With no playback player registered, the call still reports true. false is
                // returned only when eventProcess throws.
                if (playbackVideo != null) {
                    final Map<String, Object> playBackArguments = call.argument("arguments");
                    try {
                        playbackVideo.eventProcess(playBackArguments);
                        result.success(true);
                    } catch (Exception e) {
                        result.success(false);
                    }
                } else {
                    result.success(true);
                }
                break;
            case "operateVideoEvent":
                String videoState = "";
                // Players are keyed by did, or by did_channel when openChannel is given and is not
                // -1. For example, did X with openChannel 2 looks up X_2, while -1 or a missing
                // value looks up X.
                if (nativeVideo.size() > 0) {
                    final Map<String, Object> arguments = call.argument("arguments");
                    final String did2 = arguments.get("did").toString();
                    String openChannel;
                    String channelKey = did2;
                    if (arguments.get("openChannel") != null && !arguments.get("openChannel").toString().equals("-1")) {
                        openChannel = arguments.get("openChannel").toString();
                        channelKey = channelKey + "_" + openChannel;
                    }
                    INativeVideo iNativeVideo1 = nativeVideo.get(channelKey);
                    if (iNativeVideo1 != null) {
                        // Any non-null videoState argument turns the call into a query: the
                        // player's state map is returned as JSON and no event is processed.
                        // Otherwise the arguments go to the player's eventProcess.
                        String stateFlag = arguments.get("videoState") != null ? arguments.get("videoState").toString() : null;
                        if (stateFlag != null) {
                            Map<String, Object> videoStateMap = iNativeVideo1.getVideoState();
                            videoState = gson.toJson(videoStateMap);
                        } else {
                            iNativeVideo1.eventProcess(arguments);
                        }
                    } else {
                        android.util.Log.i(Constants.TAG.TAG_INIT, "当前操作的事件为channelKey：【" + channelKey + "】 获取视频对象为空");
                    }
                } else {
                    android.util.Log.i(Constants.TAG.TAG_INIT, "当前操作的事件为：【" + call.method + "】 获取视频对象为空：" + nativeVideo.size());
                }
                // videoState stays empty unless a state query found a player, so every other path
                // replies with an empty string.
                result.success(videoState);
                break;
            case "getNetcfg":
                String ids = call.argument("did");
                // Uses the same comma split as checkServerStatus: each non-blank id triggers a
                // network-parameter request. result is never answered here.
                String[] src = ids.split(",");
                android.util.Log.i(Constants.TAG.TAG_INIT, "【获取网络参数】：" + ids);
                for (String cId : src) {
                    if (cId != null && !cId.trim().equals("")) {
                        android.util.Log.i(Constants.TAG.TAG_INIT, "【获取网络参数】：id:" + cId);
                        deviceOperation.getDeviceNetwork(cId);
                    }
                }
                break;
            case "getNetcartdInfo":
                break;
            case "getDeviceList":
                deviceOperation.getDeiveListBySn();
                // Replies null at once; the device list itself is not part of this reply.
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

//    *******************************************基础方法*********************************************************

    private EventChannel eventChannel;

    /**
     * 缓存对象
     */
    private MxCache mxCache;

    /**
     * APK上下文对象
     */
    private Context applicationContext;
    private MethodChannel.Result result;

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static MonitorxWrapper monitorxWrapper = null;
    /**
     * Set when Dart starts listening on the event channel. It is null before that and after a
     * cancel or destroy, in which case sendFlutterMessage holds the message back until someone
     * listens.
     */
    private EventChannel.EventSink eventSinks = null;
    /**
     * Live players keyed by did or did_channel. setNativeVideo adds entries, nativeViewDispose
     * removes them, and operateVideoEvent reads them. As a ConcurrentHashMap it needs no outside
     * locking for single reads and writes.
     */
    private ConcurrentHashMap<String, INativeVideo> nativeVideo = new ConcurrentHashMap<>();
    /**
     * View视图
     * key -> did
     */
    private final ConcurrentHashMap<String, View> nativeViews = new ConcurrentHashMap<>();

    /**
     * The one playback player, kept apart from the live players. While it is null, playback events
     * are acknowledged without any action.
     */
    private INativeVideo playbackVideo;

    /**
     * Set through setDeviceOperation. Every forwarding branch of onFlutterMethodCall dereferences
     * it.
     */
    private DeviceOperation deviceOperation;

    // 是否登录
    public boolean isLogin;
    // 通道是否被成功初始化
    public boolean isInit;

    //  添加设备相关属性
    // 是否为添加设备模式
    public boolean isAddMode = false;

    public Map<String, Boolean> someThinkMode = new HashMap<>();

    /**
     * Creates the one instance lazily. Because the method itself is synchronized, two threads
     * cannot both see null and create two instances.
     */
    public static synchronized MonitorxWrapper getInstance() {
        if (null == monitorxWrapper) {
            synchronized (MonitorxWrapper.class) {
                Log.i(Constants.TAG.TAG_INIT, "开始初始化包装类......");
                monitorxWrapper = new MonitorxWrapper();
                Log.i(Constants.TAG.TAG_INIT, "完成包装类初始化......");
            }
        }
        return monitorxWrapper;
    }

    /**
     * The shared serializer for every JSON string sent to Dart.
     */
    private Gson gson = new Gson();

    // 当前操作的设备对象
    private static P2PDevice mDev;

    /**
     * The known devices. The field is public and is replaced as a whole by handleMessage code 1003
     * and by destroy, so a reference held across those calls points to the old list.
     */
    public List<P2PDevice> devList = new ArrayList<P2PDevice>();

    /**
     * 设备预置位守望定时器
     *
     * //  key:  操作预置位对象唯一标识
     * //  value: 剩余计数
     */
    private Map<String, Integer> presetTimer = new HashMap<>();

    /**
     * 清空所有设备
     */
    private void clearDevice() {
        // Empties the list in place, so anyone holding this same list object sees it empty as
        // well.
        devList.clear();
    }

    /**
     * 清空所有设备
     */
    private void clearDeviceById(String did) {
        // Removes only entries whose did equals the argument exactly, with case counting.
        // Objects.equals lets a null argument match devices whose did is null.
        devList.removeIf(dev -> Objects.equals(dev.did, did));
    }

    /**
     * 删除单个设备
     */
    private boolean delDevice(String did) {
        // Only the first device with an exactly equal did is removed and then unbound over HTTP
        // with httpHander. The break is required: removing from devList while its for-each loop
        // carries on would throw ConcurrentModificationException on the next step. A did with no
        // match still returns true.
        try {
            for (P2PDevice device : devList) {
                if (device.did.equals(did)) {
                    devList.remove(device);
                    EasyHttp.getInstance().onlyUnBindDevice(device, httpHander);
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 应用层管道集合
     * 不走监控的事件
     *
     * @param method flutter端的事件
     * @return true/false
     */
    private boolean excludeMethod(String method) {
        // Returns false only for getCacheContent and true for every other method name.
        switch (method) {
//            1.缓存
            case "getCacheContent":
                return false;
        }
        return true;
    }

    /**
     * 根据did 设置当前操作对象
     */
    private void setCurrentDevOptions(String did) {
        // Matches case-insensitively and keeps the last match. If nothing matches, mDev keeps its
        // earlier value.
        for (P2PDevice dev : devList) {
            if (dev.did.equalsIgnoreCase(did)) {
                mDev = dev;
            }
        }
    }

//    ==================================设置并派发事件对象==========================================================

    /**
     * 设置共用消息通道，以及事件流
     *
     * @param eventChannel 共用消息通道
     */
    public void setEventChannel(EventChannel eventChannel) {
        Log.i(Constants.TAG.TAG_INIT, " 开始初始化共用消息管道，以及事件派发流对象....");
        this.eventChannel = eventChannel;
        // Installs whatever streamHandler holds at this moment. If sendFlutterMessage has already
        // replaced it with a deferred handler, that handler is installed instead, and its held
        // message is delivered when Dart listens.
        this.eventChannel.setStreamHandler(streamHandler);
        Log.i(Constants.TAG.TAG_INIT, " 完成初始化共用消息管道，以及事件派发流对象....");
    }

    /**
     * The default handler. onListen stores the sink, and onCancel closes and drops it, so later
     * sends fall back to the deferred path.
     */
    private EventChannel.StreamHandler streamHandler = new EventChannel.StreamHandler() {

        @Override
        public void onListen(Object arguments, EventChannel.EventSink eventSinks) {
            Log.i(Constants.TAG.TAG_INIT, "初始化事件派发对象");
            MonitorxWrapper.this.eventSinks = eventSinks;
        }

        @Override
        public void onCancel(Object arguments) {
            if (eventSinks != null) {
                eventSinks.endOfStream();
                eventSinks = null;
            }
            Log.i(Constants.TAG.TAG_INIT, "销毁事件派发对象");
        }
    };

    /**
     * app 回馈flutter方法
     *
     * @param responseCode RX回馈码枚举
     * @param data         数据对象
     */
    public void sendNotice(ResponseCode responseCode, Object data) {
        // Wraps the code and description of responseCode around data and sends the result like any
        // other RX message.
        sendMessage(RX.customResponse(responseCode.getCode(), data, responseCode.getDesc()));
    }

    /**
     * app 发送消息给flutter端
     *
     * @param responseCode 发送编码对象
     */
    public void sendMessage(RX responseCode) {
        String message;
        // A null RX is replaced by RX.fail(), so Dart still receives a JSON failure message.
        if (responseCode != null) {
            message = gson.toJson(responseCode);
        } else {
            message = gson.toJson(RX.fail());
        }
        sendFlutterMessage(message);
    }

    /**
     * 向flutter 端发送数据
     *
     * @param message 消息体
     */
    public void sendFlutterMessage(String message) {
        Log.i(Constants.TAG.TAG_INIT, "向flutter 端发送数据 当前发送对象是否为\u5025" + Objects.isNull(eventSinks));
        // When a sink is present, the message goes out at once.
        if (eventSinks != null) {
            eventSinks.success(message);
        } else {
            // Without a sink, a new handler is built that keeps this one message and sends it as
            // soon as Dart listens. Each such call replaces the previous deferred handler, so only
            // the latest undelivered message survives and earlier ones are dropped.
            streamHandler = new EventChannel.StreamHandler() {

                @Override
                public void onListen(Object arguments, EventChannel.EventSink events) {
                    Log.i(Constants.TAG.TAG_INIT, "初始化事件派发对象");
                    eventSinks = events;
                    eventSinks.success(message);
                }

                @Override
                public void onCancel(Object arguments) {
                    eventSinks.endOfStream();
                    eventSinks = null;
                    Log.i(Constants.TAG.TAG_INIT, "销毁事件派发对象");
                }
            };
            // When no channel exists yet, the handler is only stored; setEventChannel installs it
            // later.
            if (eventChannel != null) {
                eventChannel.setStreamHandler(streamHandler);
            }
        }
    }

    /**
     * 设置设备预置位 定时器
     *
     * @param key 当前操作预置位设备对象 标识
     */
    public void setPresetTimer(String key, int num) {
        // Recreates the map if recordReduce has set it to null, then sets or overwrites the count
        // for key.
        if (presetTimer == null) presetTimer = new HashMap<>();
        presetTimer.put(key, num);
    }

    /**
     * 设备预置位 定时器 递减
     *
     * @param key 当前操作预置位设备对象 标识
     */
    public boolean recordReduce(String key) {
        if (presetTimer == null) {
            return false;
        }
        Integer degree = presetTimer.get(key);
        System.out.print("删除预置点 => 执行前结果：" + key + " => " + degree);
        // A missing or zero count, or one that reaches zero after the decrement, sets the whole
        // map to null and returns false. This drops the counts for every key, not just this one.
        // For example, a count of 3 becomes 2 and returns true, while a count of 1 becomes 0,
        // clears the map and returns false.
        if (degree == null || degree == 0) {
            presetTimer = null;
            return false;
        }
        degree = degree - 1;
        if (degree <= 0) {
            presetTimer = null;
            return false;
        }
        presetTimer.put(key, degree);
        return true;
    }

    /**
     * 获取设备操作对象
     *
     * @return 设备对象实例
     */
    public P2PDevice getmDev() {
        return mDev;
    }

    /**
     * 获取设备操作对象
     *
     * @return 设备对象实例
     */
    public P2PDevice getmDev(String did) {
        // Delegates to setCurrentDevice, so a lookup that finds nothing also clears mDev.
        return setCurrentDevice(did);
    }

    /**
     * 根据did获取操作设备实例
     *
     * @param did 查询设备did
     * @return 设备实例
     */
    public P2PDevice setCurrentDevice(String did) {
        P2PDevice dev = null;
        // Returns null for a null did or an empty list without touching mDev. Otherwise it returns
        // the last case-insensitive match. mDev is set to null when no device matches but is not
        // assigned when one does.
        if (did == null || devList.size() == 0) return null;
        for (P2PDevice p2PDevices : devList) {
            if (p2PDevices.did.equalsIgnoreCase(did)) {
                dev = p2PDevices;
            }
        }
        if (dev == null) {
            mDev = null;
        }
        return dev;
    }

    /**
     * flutter 根据输入内容生成设备信息
     *
     * @param did 设备号
     */
    public void getDevByEditText(String did) {
        // This assignment makes mDev either the found device or null. On null, a new add-mode
        // device with the default credentials takes its place.
        if ((mDev = getmDev(did)) == null) {//如果找不到devlist中的对象，就会新建设备对象
            mDev = new P2PDevice();
            mDev.username = Constants.DEFAULT_USER_NAME;
            mDev.password = Constants.DEFAULT_PASSWORD;
            mDev.isAddMode = true;
        }
        mDev.did = did;
        // A did that contains a dot is rewritten with a prefix and a port, so a.b becomes
        // p6s---a.b:6060. The rewrite comes after the lookup, so the lookup used the raw input.
        if (mDev.did.contains(".")) mDev.did = "p6s---" + mDev.did + ":6060";
        // setDevList adds mDev only if no listed device already has the same did.
        setDevList(mDev);
    }

    /**
     * 添加设备，已存在相同did时不重复添加
     *
     * @param dev 设备实例
     */
    public void setDevList(P2PDevice dev) {
        Log.i(Constants.TAG.TAG_ADDDEVICE, "【插件】当前对象添加到列表：" + mDev.toString());
        Boolean isExits = false;
        // An empty list takes the device directly. Otherwise duplicates are detected by exact,
        // case-sensitive did equality, unlike the case-insensitive lookups elsewhere, so two dids
        // that differ only in case can both be listed.
        if (devList.size() == 0) {
            devList.add(dev);
            return;
        }
        for (P2PDevice p2PDevices : devList) {
            if (p2PDevices.did.equals(dev.did)) {
                isExits = true;
            }
        }
        if (!isExits) devList.add(dev);
    }

    /**
     * 检查是否存在设备列表
     *
     * @param did 设备号
     * @return true/false
     */
    public boolean checkDeviceIsExist(String did) {
        // Returns false for a null did or an empty list; otherwise returns true on the first
        // case-insensitive did match.
        if (did == null || devList.size() == 0) return false;
        for (P2PDevice p2PDevices : devList) {
            if (p2PDevices.did.equalsIgnoreCase(did)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 实际业务逻辑处理方法
     *
     * @param msg
     */
    public void handleMessage(Message msg) {
        Log.i(Constants.TAG.TAG_ADDDEVICE, "实际消息处理方法  处理状态码：" + msg.what);
        RX rx;
        // Codes not listed here are ignored after the log line. Every branch that notifies Dart
        // does so through the shared instance's sendMessage.
        switch (msg.what) {
            // 单绑平台成功后执行事件
            case 1009:
                // Codes 1009 and 1007 both send BINDDEVICESUCCESS with the device as the data.
                P2PDevice busobj = (P2PDevice) msg.obj;
                Log.i(Constants.TAG.TAG_ADDDEVICE, "*************设备绑定成功回调，下一步开始上传sCode**********【" + busobj.getsCode() + "】*********************");
                getInstance().sendMessage(RX.customResponse(ResponseCode.BINDDEVICESUCCESS.getCode(), busobj, ResponseCode.BINDDEVICESUCCESS.getDesc()));
                break;
            // 获取设备列表接口
            case 1003:
                String data = (String) msg.obj;
                // The device list is replaced only for a non-empty payload. An empty one keeps the
                // old list and sends no notice, though the payload is still logged.
                if (!TextUtils.isEmpty(data)) {
                    getInstance().devList = HttpDataUtils.getDevices(data);
                    getInstance().sendMessage(RX.success(" 获取设备列表成功！设备数：" + getInstance().devList.size()));
                }
                Log.i(Constants.TAG.TAG_DEVICE, data);
                break;
            // 设备解绑接口
            case 1019:
                String unbiddevice = (String) msg.obj;
                Log.i(Constants.TAG.TAG_ADDDEVICE, "******************设备解绑成功*****【" + unbiddevice + "】*********************");
                getInstance().sendMessage(RX.customResponse(ResponseCode.UNBINDSUCCESS.getCode(), unbiddevice, ResponseCode.UNBINDSUCCESS.getDesc()));
                break;
            // 绑定设备过程
            case 1007: //Login操作(设备操作),P2P添加成功后的回调
                P2PDevice obj = (P2PDevice) msg.obj;
                Log.i(Constants.TAG.TAG_ADDDEVICE, "设备添加成功！");
                getInstance().sendMessage(RX.customResponse(ResponseCode.BINDDEVICESUCCESS.getCode(), obj, ResponseCode.BINDDEVICESUCCESS.getDesc()));
                break;
            case 20:
                String devHttp = (String) msg.obj;
                System.out.println(devHttp);
                // The raw string payload is sent as the data of a PROBEDEVICE response.
                rx = RX.customResponse(ResponseCode.PROBEDEVICE.getCode(), msg.obj, ResponseCode.PROBEDEVICE.getDesc());
                getInstance().sendMessage(rx);
                break;
            case 1020:
                P2PDevice errDev = (P2PDevice) msg.obj;
                getInstance().sendMessage(RX.customResponse(ResponseCode.DEVICEADDFIAL.getCode(), errDev, ResponseCode.DEVICEADDFIAL.getDesc()));
                break;
            case 1008:
                P2PDevice alreadyBind = (P2PDevice) msg.obj;
                // Before ALREADYANOWNER is reported, delDevice takes the device out of devList and
                // issues an unbind request.
                delDevice(alreadyBind.did);
                getInstance().sendMessage(RX.customResponse(ResponseCode.ALREADYANOWNER.getCode(), alreadyBind, ResponseCode.ALREADYANOWNER.getDesc()));
                break;
            case 8001:
                String account = "";
                try {
                    // The owner account is read with optString, which yields an empty string when
                    // the field is absent. A parse failure is rethrown as a RuntimeException, so
                    // the verification call below is skipped.
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    account = jsonObject.optString("account");
                    getInstance().sendMessage(RX.success("当前设备已有主人无法添加！用户：" + account));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // Runs verificationV2 with the current mDev's did and credentials, so mDev must be
                // set by this point.
                DevicesManage.getInstance().verificationV2(mDev.did, mDev.username, mDev.password, "86", "GUE");
                break;
            case 9000:
                List<?> recordBins = (List<?>) msg.obj;
                // The list is passed unchanged as the data of a RECORDLIST response.
                rx = RX.customResponse(ResponseCode.RECORDLIST.getCode(), recordBins, ResponseCode.RECORDLIST.getDesc());
                getInstance().sendMessage(rx);
                break;
        }
    }

    /**
     * http 请求Handler
     */
    public Handler httpHander;

    public Handler getHttpHander() {
        return httpHander;
    }

    public void setHttpHander(Handler httpHander) {
        this.httpHander = httpHander;
    }

//    *******************************************用户交互方法*********************************************************

    /**
     * 设置应用层视频播放器对象
     */
    public void setNativeVideo(String channelKey, INativeVideo iNativeViewFactory) {
        // Registering under an existing channelKey replaces the earlier player.
        nativeVideo.put(channelKey, iNativeViewFactory);
    }

    /**
     * 移除指定视频对象
     */
    public void nativeViewDispose(String channelKey) {
        nativeVideo.remove(channelKey);
    }

    /**
     * 获取视频视图列表的长度
     *
     * @return 视频视图列表的长度
     */
    public int getNativeSize() {
        return nativeVideo.size();
    }

    /**
     * APK 上下文对象
     */
    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * APK 上下文对象
     */
    public void setApplicationContext(Context context) {
        this.applicationContext = context;
    }

    /**
     * 获取缓存对象
     * 每次获取新的实例
     */
    public MxCache getMxCache() {
        // Builds a new MxCache from the shared instance's context on every call. It neither
        // returns nor sets the mxCache field used by onFlutterMethodCall.
        return new MxCache(MonitorxWrapper.getInstance().applicationContext);
    }

    /**
     * 设置缓存对象
     */
    public void setMxCache(MxCache mxCache) {
        this.mxCache = mxCache;
    }

    /**
     * 应用层视频播放器对象
     */
    public INativeVideo getNativeVideo(String channelKey) {
        return nativeVideo.get(channelKey);
    }

    /**
     * 获取设备操作对象
     */
    public DeviceOperation getDeviceOperation() {
        return deviceOperation;
    }

    /**
     * 设置设备操作对象
     */
    public void setDeviceOperation(DeviceOperation deviceOperation) {
        this.deviceOperation = deviceOperation;
    }

    /**
     * 添加视频视图对象
     *
     * @param did  设备实例
     * @param view 视频视图对象
     */
    public void addNativeViews(String did, View view) {
        // A view already registered for the same did is detached from its parent before the new
        // view takes its place.
        View lastView = nativeViews.get(did);
        if (lastView != null) {
            destroyVideoView(lastView);
        }
        nativeViews.put(did, view);
    }

    /**
     * 清除播放器View
     *
     * @param view 视频播放视图
     */
    private void destroyVideoView(View view) {
        // Only attached views are removed, and the parent is cast to ViewGroup to do it.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * 清除播放器所有View
     */
    private void destroyNativeView() {
        // Detaches every registered view and then empties the map. The live players in nativeVideo
        // are left untouched.
        for (View view : nativeViews.values()) {
            destroyVideoView(view);
        }
        nativeViews.clear();
    }

    /**
     * 获取回放视频实例
     */
    public INativeVideo getPlaybackVideo() {
        return playbackVideo;
    }

    /**
     * 设置回放视频实例
     */
    public void setPlaybackVideo(INativeVideo playbackVideo) {
        this.playbackVideo = playbackVideo;
    }

    /**
     * destroy
     */
    public void destroy() {
        Log.i(Constants.TAG.TAG_INIT, "开始销毁事件派发对象，共用消息通道......");
        // Closes the stream if Dart is listening and forgets the channel. Later sends then go to a
        // deferred handler that nothing installs until setEventChannel runs again.
        if (eventSinks != null) {
            eventSinks.endOfStream();
            eventSinks = null;
        }
        eventChannel = null;
        // devList becomes a new empty list, so later device calls start with no devices until the
        // list is filled again, for example by case 1003.
        devList = new ArrayList<P2PDevice>();
        // The current device is dropped too, while the cache, players, views and preset counts are
        // left as they are.
        mDev = null;
        Log.i(Constants.TAG.TAG_INIT, "完成销毁事件派发对象，共用消息通道......");
    }

}
