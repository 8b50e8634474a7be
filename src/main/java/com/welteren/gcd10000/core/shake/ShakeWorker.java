/*
 * Sends an 8-byte probe once a second to the search thread's host and port. It stops after
 * intervalSeconds sends or once running turns false, then ends the search and closes the socket.
 * Socket and settings are shared through ShakeThread's fields.
 */
package com.welteren.gcd10000.core.shake;

import com.welteren.gcd10000.core.recording.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * 搜索工作线程: 每秒向 host:port 发送一次探测包, 共 intervalSeconds 次; 回复由 ShakeThread 接收
 */
public class ShakeWorker extends Thread {
	private final ShakeThread shakeThread;

	public ShakeWorker(ShakeThread shakeThread) throws SocketException {
		this.shakeThread = shakeThread;
		// 发送探测包的 socket, 设备的回复也回到这里
		shakeThread.multicastSocket = new DatagramSocket();
		// Needed so sends to a broadcast address are allowed by the socket.
		shakeThread.multicastSocket.setBroadcast(true);
	}

	public void run() {
		try {
			byte[] probe = new byte[8];// 8 字节探测包
			// A null host falls back to the broadcast address.
			InetAddress address = InetAddress.getByName(shakeThread.host != null ? shakeThread.host : ShakeThread.BROADCAST);
			for (int i = 0; i < shakeThread.intervalSeconds && shakeThread.running; i++) {
				shakeThread.multicastSocket.send(new DatagramPacket(probe, probe.length, address, shakeThread.port));
				// An interrupt during the sleep ends the loop through the catch below.
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			Logger.info("shake_", "shake worker " + e);
		} finally {
			// Runs on a normal end, a stop or an error; the manager ignores it if a newer search
			// has replaced this one.
			ShakeManager.getInstance().onShakingEnded(shakeThread);
			shakeThread.multicastSocket.close();
		}
	}
}
