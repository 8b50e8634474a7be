/*
 * Holds one lazily created manager that owns at most one search thread at a time. Every method
 * locks the manager, and the thread reports its end so that a new search can start.
 */
package com.welteren.gcd10000.core.discovery;

import android.os.Handler;

/**
 * 局域网单次搜索管理: 同一时间只运行一个 DiscoveryThread
 */
public class DiscoveryManager {
    private static DiscoveryManager instance;
    private DiscoveryThread discoveryThread;

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    /**
     * 开始搜索; 已在搜索时返回 false
     */
    public synchronized boolean startDiscovery(Handler handler, int port) {
        if (discoveryThread != null) {
            return false;
        }
        // The thread gets the handler and no listener; a port of 0 or less keeps the thread's own
        // default port.
        discoveryThread = new DiscoveryThread(handler, null);
        if (port > 0) {
            discoveryThread.port = port;
        }
        discoveryThread.start();
        return true;
    }

    public synchronized void stopDiscovery() {
        if (discoveryThread != null) {
            discoveryThread.stopListening();
            // The reference is dropped at once, so startDiscovery can start a new thread while the
            // stopped one is still finishing.
            discoveryThread = null;
        }
    }

    /**
     * 搜索线程结束时调用: 已关闭的旧搜索结束时不影响新的搜索
     */
    public synchronized void onDiscoveryEnded(DiscoveryThread thread) {
        if (discoveryThread == thread) {
            discoveryThread = null;
        }
    }
}
