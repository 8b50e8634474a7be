package com.welteren.gcd10000.core.discovery;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import lib.common.util.text.check.EmptyChecker;

public class DiscoveryThread extends Thread {
    //表示成功返回
    public final static int STATUS_OK = 0;
    //重试延时
    public final static int RETRY_DELAY = 999;
    public static final int DEFAULT_PORT = 7777;
    /**
     * Written by stopListening from another thread and by the loop itself; volatile makes each
     * loop check see the latest value.
     */
    volatile boolean running;
    int port;
    public int timeoutSeconds;
    //用于返回UI线程
    private Handler handler;
    DatagramSocket receiveSocket;
    DiscoveryListener listener;

    private DatagramSocket listenSocket;

    public DiscoveryThread(Handler handler, DiscoveryListener listener) {
        this.port = DEFAULT_PORT;
        this.timeoutSeconds = 10;
        this.handler = handler;
        this.listener = listener;
        this.running = true;
    }

    /**
     * Takes milliseconds and keeps whole seconds, truncating: 2500 gives 2.
     */
    public void setTimeout(long timeout) {
        this.timeoutSeconds = (int) (timeout / 1000L);
    }

    public void run() {
        try {
            DatagramPacket dgPkt = null;
            this.listenSocket = new DatagramSocket(7778, InetAddress.getByName(System.getProperty("monitorx.broadcast", "255.255.255.255")));
            // The 5-second receive timeout lets the loop wake up and check running;
            // stopListening closes the socket, which ends a blocking receive at once.
            this.listenSocket.setSoTimeout(5000);
            byte[] buffer = new byte[1024];
            dgPkt = new DatagramPacket(buffer, buffer.length);
            new DiscoveryWorkerThread(this).start();
            while (true) {
                try {
                    if (!this.running) {
                        Log.e("my", "wifi thread end.");
                        break;
                    }

                    try {
                        this.listenSocket.receive(dgPkt);
                    } catch (Exception e1) {
                        Log.e("WifiThread", e1.toString(), e1);
                        // nothing received yet, wait again
                        continue;
                    }

                    try {
                        // Cleared before the payload is handled, so even if decoding or sending
                        // fails, the next check ends the loop after this first packet.
                        this.running = false;

                        byte[] b = dgPkt.getData();
                        // The whole 1024-byte buffer is decoded, including the unused zero bytes
                        // after the packet; the first 16 characters are dropped, and trim strips
                        // those trailing zeros as well as spaces.
                        String result = new String(b);
                        if (!EmptyChecker.isEmpty(result)) {
                            result = result.substring(16, result.length()).trim();
                        }
                        //把扫描到的设备，返回
                        Message msg = new Message();
                        msg.what = 162;
                        msg.obj = result;
                        handler.sendMessage(msg);
                        Log.e("WifiThread", "result:" + result);
                    } catch (Exception e2) {
                        // ignored, the loop ends on the next check
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        } finally {
            // Also reached when creating the socket fails, so the manager and handler hear that
            // discovery ended even then; a close error is only printed.
            DiscoveryManager.getInstance().onDiscoveryEnded(this);

            if (this.handler != null) {
                Message msg = new Message();
                msg.what = 161;
                handler.sendMessage(msg);
            }
            try {
                this.listenSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Can be called from any thread; if the socket does not exist yet, only the flag is cleared
     * and the loop sees it at its next check.
     */
    public void stopListening() {
        if (this.running) {
            this.running = false;
        }
        // 关闭 socket: 阻塞中的 receive 立即结束, 端口 7778 留给下一次搜索
        if (this.listenSocket != null) {
            this.listenSocket.close();
        }
    }
}
