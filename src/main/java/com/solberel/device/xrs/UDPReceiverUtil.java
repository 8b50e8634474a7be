/*
 * Runs a one-off UDP discovery through DiscoveryManager and relays its results on the main thread.
 * Message 162 is re-sent as message 20, with the same obj, to the Handler given to searching;
 * message 161 is only logged.
 */
package com.solberel.device.xrs;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welteren.gcd10000.core.discovery.DiscoveryManager;

/**
 * 局域网单次搜索: 把 DiscoveryThread 搜到的设备 (消息 162) 转成插件的消息 20 发给调用方的 Handler
 */
public class UDPReceiverUtil {
    private static UDPReceiverUtil instance;
    private Handler target;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 162 && target != null) {
                target.sendMessage(Message.obtain(target, 20, msg.obj));
            } else if (msg.what == 161) {
                Log.e("udp_", "扫描结束");
            }
        }
    };

    public static synchronized UDPReceiverUtil getInstance() {
        if (instance == null) {
            instance = new UDPReceiverUtil();
        }
        return instance;
    }

    /**
     * @return false 表示已在扫描
     */
    public boolean searching(Handler handler, int port) {
        // The target is stored before discovery starts so the first result can reach it. A later
        // call replaces it, and startDiscovery's boolean is passed back unchanged.
        this.target = handler;
        return DiscoveryManager.getInstance().startDiscovery(this.handler, port);
    }

    public void stopSearching() {
        DiscoveryManager.getInstance().stopDiscovery();
    }
}
