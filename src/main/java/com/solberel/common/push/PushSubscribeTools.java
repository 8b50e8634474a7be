/*
 * Connects to a push library: init starts it in "dps" mode, and the outcome arrives later on
 * reciveHander, which marks the instance initialised, starts DPS message receiving and replays
 * subscribe requests queued while waiting. deviceSubscribeMessage decides per device whether to
 * subscribe, unsubscribe or skip by comparing the subKey reported by the library with the one
 * cached under "<did>-subKey", and it also caches the licence. Replies to check and subscribe
 * calls come back on subscribeHander, which forwards success or failure as MonitorxWrapper
 * notices, retries setSubkey on -108 and re-initialises on 1009. The device field holds the device
 * last passed to checkDeviceListSubscribe, and subscribeHander acts on it.
 */
package com.solberel.common.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import com.welteren.gcd10000.core.model.P2PDevice;
import com.solberel.common.Constants.Constants;
import com.solberel.common.response.ResponseCode;
import com.solberel.http.HttpDataUtils;
import com.solberel.wrapper.MonitorxWrapper;
import com.velleno.pushclient.DPSMsg;
import com.velleno.pushclient.PushManager;
import com.velleno.pushcore.aipn.PushMsgModel;

/**
 * @brief  订阅消息推送工具类
 */
public class PushSubscribeTools {

    private Context context;
    /**
     * Created once; the context from the first getInstance call is kept and later context
     * arguments are ignored.
     */
    private static PushSubscribeTools instance;
    /**
     * Becomes true only when reciveHander gets 1003; it is reset to false on 1004 and on 1009 in
     * subscribeHander.
     */
    private boolean initStatus = false;
    /**
     * Written only by checkDeviceListSubscribe and read by subscribeHander for -108, 1009 and
     * 1006, so those replies always concern the most recently checked device.
     */
    private P2PDevice device;
    /**
     * Holds requests made before initialisation finishes, keyed by did and guarded by locking on
     * the map itself; a repeat for the same did replaces the device but keeps the first request's
     * position.
     */
    private final Map<String, P2PDevice> pendingSubscribes = new LinkedHashMap<>();

    //获取单例对象
    public static PushSubscribeTools getInstance(Context context) {
        if (instance == null) {
            synchronized (PushSubscribeTools.class) {
                // The second check inside the lock covers a thread that waited while another
                // thread created the instance.
                if (instance == null) {
                    instance = new PushSubscribeTools(context);
                }
            }
        }
        return instance;
    }

    private PushSubscribeTools(Context context) {
        this.context = context;
    }

    //初始化推送，接收消息管道
    public void init() {
        // initStatus turns true only once 1003 reaches reciveHander, so every call made before
        // then repeats these three PushManager calls.
        if (!initStatus) {
            PushManager.getInstance().setInitMode("dps");
            PushManager.getInstance().init(context, reciveHander);
            PushManager.getInstance().setPushLogLevel(2);
        }
    }

    //结束消息的接收
    public void stopMsgReceive() {
        DPSMsg.getInstance().stopMsgReceiveThread();
    }

    public boolean getMsgReceiveStatus() {
        boolean status = DPSMsg.getInstance().getMsgReceiveThreadStatus();
        return status;
    }

    //消息接收状态处理
    public Handler reciveHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1003:
                    //初始化成功
                    initStatus = true;
                    Log.i(Constants.TAG.TAG_INIT, "******************************初始化消息推送 完成");
                    //只有DPS可以启动消息接收
                    String msgName = (String) msg.obj;
                    // msg.obj is cast to String, and message receiving starts only when it names
                    // "dps".
                    if ("dps".equals(msgName)) {
                        Log.i(Constants.TAG.TAG_INIT, "******************************初始化消息接收DPS 完成");
                        DPSMsg.getInstance().startMsgReceiveThread(context, msgCallback);
                    }
                    Map<String, P2PDevice> pending;
                    // The map is copied and cleared under the lock, then replayed outside it, so
                    // deviceSubscribeMessage never changes the map being iterated; because
                    // initStatus is already true, each replayed request goes straight to the
                    // subscribe logic.
                    synchronized (pendingSubscribes) {
                        pending = new LinkedHashMap<>(pendingSubscribes);
                        pendingSubscribes.clear();
                    }
                    for (Map.Entry<String, P2PDevice> entry : pending.entrySet()) {
                        deviceSubscribeMessage(entry.getKey(), entry.getValue());
                    }
                    break;
                case 1004:
                    //初始化失败
                    initStatus = false;
                    Log.i(Constants.TAG.TAG_INIT, "******************************初始化消息推送 失败");
                    break;
            }
        }
    };

    //收到消息的回调
    DPSMsg.OnDpsMsgCallback msgCallback = new DPSMsg.OnDpsMsgCallback() {
        @Override
        public void onMsg(String did, String data, String msg_data, String iotId) {
            Log.i(Constants.TAG.TAG_PUSH, "onMsg:" + did + " payLoad:" + data);
        }

        @Override
        public void onError(String errorMsg) {
        }
    };

    //设备批量订阅消息的处理
    public Handler subscribeHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -108:
                    //订阅返回-108错误，用缓存的licence和subKey重新设置subkey
                    String cacheLicence = getCacheLicence(device.did);
                    String cacheSubKey = MonitorxWrapper.getInstance().getMxCache().getCacheContent(device.did + "-subKey");
                    if (PushManager.getInstance().setSubkey(device.did, cacheLicence, cacheSubKey) == 1) {
                        Log.i(Constants.TAG.TAG_PUSH, "设备：" + device.did + " ， 订阅返回-108错误,重新设置subkey成功");
                    } else {
                        Log.i(Constants.TAG.TAG_PUSH, "设备：" + device.did + " ， 订阅返回-108错误,重新设置subkey失败");
                    }
                    break;
                case 1005:
                    //DPS批量订阅设备返回信息处理
                    msg.getData().getString("PushConstants.SUB_LIST");
                    break;
                case 1002:
                    //订阅成功
                    PushMsgModel pushMsgModel = null;
                    // msg.obj carries a PushMsgModel, and its did goes out with the notice.
                    pushMsgModel = (PushMsgModel) msg.obj;
                    MonitorxWrapper.getInstance().sendNotice(ResponseCode.SUBSCRIPT_MESSAGE_SUCCESS, pushMsgModel.getDid());
                    break;
                case 1001:
                    //订阅失败
                    pushMsgModel = null;
                    pushMsgModel = (PushMsgModel) msg.obj;
                    MonitorxWrapper.getInstance().sendNotice(ResponseCode.SUBSCRIPT_MESSAGE_FAIL, pushMsgModel.getDid());
                    break;
                case 1008:
                    //获取设备订阅列表失败
                    msg.getData().getString("PushConstants.WIPN_CHK_ERROR_INFO");
                    break;
                case 1009:
                    //重新设置连接token
                    MonitorxWrapper.getInstance().getMxCache().remove("TOKEN_SAVE_NAME");
                    initStatus = false;
                    init();
                    checkDeviceListSubscribe(device.did);
                    break;
                case 1006:
                    //没有订阅消息，开启推送
                    PushManager.getInstance().enablePush(context, Constants.APP_NAME, device.did);
                    break;
            }
        }
    };

    //处理对本地设备收到的消息
    public void processBoradcast(Intent intent, P2PDevice device) {
        String action = intent.getAction();
        String result = intent.getStringExtra("result");
        switch (action) {
            case "com.welteren.gcd10000.RET_MSG_NOTIFY":
                // A null or empty result marks the device as able to subscribe, "ok" or "invalid
                // command" leads to a UUID request, and any other result is ignored.
                if (result == null || result.isEmpty()) {
                    //该设备支持订阅消息
                    MonitorxWrapper.getInstance().sendNotice(ResponseCode.IS_SUPPORT_SUBSCRIBE, device.did);
                } else {
                    if (result.equals("ok") || result.equals("invalid command")) {
                        //获取设备UUID
                        MonitorxWrapper.getInstance().getDeviceOperation().getDeviceUUID(device.did);
                    }
                }
                break;
        }
    }

    //检查设备是否能订阅消息
    public void checkDeviceListSubscribe(String did) {
        // Stored in the field so that subscribeHander can act on this device when its reply
        // arrives.
        device = MonitorxWrapper.getInstance().getmDev(did);
        String msgCheckTime = MonitorxWrapper.getInstance().getMxCache().getCacheContent("pre-CheckSubscribeTime");
        //判断上次获取推送状态的时间，避免频繁获取
        if (!msgCheckTime.isEmpty()) {
            // 86400000 ms is 24 hours; for example, a stored time 23 hours old gives an interval
            // below the limit, so the method returns without asking the library.
            long timeInterval = System.currentTimeMillis() - Long.parseLong(msgCheckTime);
            if (timeInterval < 86400000L) {
                return;
            }
        }

        // The result arrives asynchronously on subscribeHander.
        PushManager.getInstance().checkSubscribe(context, subscribeHander, Constants.APP_NAME, did);
    }

    //调用sdk接口订阅设备的推送消息
    public void deviceSubscribeMessage(String did, P2PDevice device) {
        if (!initStatus) {
            init();
            // This check usually still sees false, because success is reported asynchronously
            // through reciveHander. The request is then kept and run when initialisation succeeds.
            if (!initStatus) {
                Log.e(Constants.TAG.TAG_PUSH, "消息订阅,重新初始化失败，取消订阅");
                synchronized (pendingSubscribes) {
                    pendingSubscribes.put(did, device);
                }
                return;
            }
        }
        try {
            // Subscribing needs both a valid did and a non-empty subKey; failing either check ends
            // the request with a log line.
            boolean didIsSupport = PushManager.getInstance().checkDidValid(did);
            String subKey = PushManager.getInstance().checkDidValidAndSubKey(did);
            if (subKey == null || subKey.isEmpty() || !didIsSupport) {
                Log.e(Constants.TAG.TAG_PUSH, "设备：" + device.did + " ，不支持消息订阅！");
                return;
            }

            //获取licence
            String licence = PushManager.getInstance().getLicence(did);
            cacheLicence(device.did, licence);
            //获取缓存中的subKey
            String cacheSubKey = MonitorxWrapper.getInstance().getMxCache().getCacheContent(device.did + "-subKey");

            // subscribeStatus true asks for a subscription and false for an unsubscription.
            Log.i(Constants.TAG.TAG_PUSH, device.subscribeStatus ? device.did + "订阅消息推送功能" : device.did + "退订消息推送功能");
            // An empty cached subKey means this device is not subscribed; an unsubscribe always
            // empties it and is sent, except for a shared device, for which it is only logged. The new
            // subKey is cached even for shared devices, so they are not re-evaluated until it changes.
            if (cacheSubKey.isEmpty() || !device.subscribeStatus) {
                //未获取到缓存中的subKey，表示还没有进行订阅
                if (HttpDataUtils.isGuest(device.attr3)) {
                    Log.e(Constants.TAG.TAG_PUSH, "设备：" + device.did + " ，为分享设备，无需订阅！");
                } else {
                    PushManager.getInstance().subOrUnSub(context, subscribeHander, Constants.APP_NAME, device.did, device.subscribeStatus, subKey);
                }
                // For example, with an empty cache, subscribeStatus true and library subKey "A1",
                // subOrUnSub runs with true and "A1" and then "A1" is cached, so a later call with
                // the same subKey takes the already-subscribed branch.
                cacheSubKey(device.subscribeStatus ? subKey : "", device.did);
            } else {
                // A changed subKey (compared ignoring case) triggers a fresh subscribe.
                if (!cacheSubKey.equalsIgnoreCase(subKey)) {
                    if (HttpDataUtils.isGuest(device.attr3)) {
                        Log.i(Constants.TAG.TAG_PUSH, "设备：" + device.did + " ，为分享设备，无需订阅！");
                    } else {
                        PushManager.getInstance().subOrUnSub(context, subscribeHander, Constants.APP_NAME, device.did, device.subscribeStatus, subKey);
                    }
                    cacheSubKey(subKey, device.did);
                } else {
                    Log.i(Constants.TAG.TAG_PUSH, "设备：" + device.did + " ，已订阅消息推送，无需重复订阅！");
                }
            }
        } catch (Exception e) {
            // Any exception from the library or cache calls is only logged; the request is neither
            // queued nor retried.
            Log.e(Constants.TAG.TAG_PUSH, "消息订阅异常：" + e.getMessage());
        }
    }

    //缓存subkey
    private void cacheSubKey(String subKey, String did) {
        // The key is "<did>-subKey", which is the same key that deviceSubscribeMessage and
        // subscribeHander read.
        MonitorxWrapper.getInstance().getMxCache().cacheContent(did + "-subKey", subKey);
    }

    //缓存licence
    private void cacheLicence(String did, String licence) {
        MonitorxWrapper.getInstance().getMxCache().cacheContent(did + "-licence", licence);
    }

    //根据did获取缓存中的licence
    private String getCacheLicence(String did) {
        return MonitorxWrapper.getInstance().getMxCache().getCacheContent(did + "-licence");
    }

}
