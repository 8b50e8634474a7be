/*
 * Runs a shake search for devices on the local network through the shared ShakeManager and relays
 * results on the main thread. Message 18 is re-sent as message 20, with the same obj, to the
 * Handler currently held in MonitorxWrapper, and is dropped if that Handler is null. Message 17 is
 * only logged. init starts the search and onDestroy stops it.
 */
package com.solberel.device.xrs;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solberel.wrapper.MonitorxWrapper;
import com.welteren.gcd10000.core.shake.ShakeManager;

/**
 * 摇一摇搜索局域网设备: 把 ShakeThread 搜到的设备 (消息 18) 转成插件的消息 20
 */
public class DetectingLANDevices {
    private static DetectingLANDevices instance;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Handler target = MonitorxWrapper.getInstance().httpHander;
            if (msg.what == 18 && target != null) {
                target.sendMessage(Message.obtain(target, 20, msg.obj));
            } else if (msg.what == 17) {
                Log.e("shake_", "搜索结束");
            }
        }
    };

    public static synchronized DetectingLANDevices getInstance() {
        if (instance == null) {
            instance = new DetectingLANDevices();
        }
        return instance;
    }

    public void init(Context context, String wifiName) {
        Log.e("shake_", "开始搜索设备, wifi:" + wifiName);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When the Wi-Fi service is unavailable, no multicast lock is passed; wifiName is used
        // only in the log line.
        ShakeManager.getInstance().startShaking(wifiManager == null ? null : wifiManager.createMulticastLock("shake"), handler);
    }

    public void onDestroy() {
        ShakeManager.getInstance().stopShaking();
    }
}
