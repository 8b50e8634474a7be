/*
 * Broadcasts an 8-byte zeroed probe from one UDP socket once a second while the owning search
 * runs, then stops the search's listening when the loop ends or fails.
 */
package com.welteren.gcd10000.core.discovery;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 搜索工作线程: 每秒向广播地址的 port 发送探测包, timeoutSeconds 秒后仍无回复则结束搜索
 */
public class DiscoveryWorkerThread extends Thread {
    private final DiscoveryThread discoveryThread;

    public DiscoveryWorkerThread(DiscoveryThread discoveryThread) {
        this.discoveryThread = discoveryThread;
    }

    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] probe = new byte[8];
            // The target defaults to the limited broadcast address and can be changed through the
            // "monitorx.broadcast" system property.
            InetAddress address = InetAddress.getByName(System.getProperty("monitorx.broadcast", "255.255.255.255"));
            for (int i = 0; i < discoveryThread.timeoutSeconds && discoveryThread.running; i++) {
                socket.send(new DatagramPacket(probe, probe.length, address, discoveryThread.port));
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            Log.e("WifiThread", e.toString(), e);
        }
        // Reached whether the loop ends normally or by an exception, including an interrupted
        // sleep.
        discoveryThread.stopListening();
    }
}
