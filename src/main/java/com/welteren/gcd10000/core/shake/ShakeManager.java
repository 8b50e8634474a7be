/*
 * Singleton that owns at most one search thread at a time. Its instance methods are synchronized,
 * so start, stop and the end callback can't interleave. startShaking starts a thread aimed at the
 * broadcast address. stopShaking asks the thread to stop and forgets it. onShakingEnded lets a
 * finishing worker clear the slot only while it is still the current search.
 */
package com.welteren.gcd10000.core.shake;

import android.net.wifi.WifiManager;
import android.os.Handler;

import com.welteren.gcd10000.core.recording.Logger;

/**
 * 摇一摇搜索管理: 同一时间只运行一个 ShakeThread
 */
public class ShakeManager {
	private static ShakeManager instance;
	private ShakeThread shakeThread;

	public static synchronized ShakeManager getInstance() {
		if (instance == null) {
			instance = new ShakeManager();
		}
		return instance;
	}

	/**
	 * 开始搜索; 已在搜索时返回 false
	 */
	public synchronized boolean startShaking(WifiManager.MulticastLock multicastLock, Handler handler) {
		if (shakeThread != null) {
			return false;
		}
		shakeThread = new ShakeThread(handler);
		shakeThread.setHandler(handler);
		shakeThread.setMulticastLock(multicastLock);
		shakeThread.setHost(ShakeThread.BROADCAST);
		shakeThread.start();
		Logger.info("shake_", "start shaking");
		return true;
	}

	public synchronized void stopShaking() {
		if (shakeThread != null) {
			shakeThread.stopShake();
			// Cleared at once, so a new startShaking can begin even while the old thread is still
			// winding down.
			shakeThread = null;
		}
	}

	/**
	 * 搜索线程结束时调用: 只停止仍是当前搜索的线程, 已关闭的旧搜索结束时不影响新的搜索
	 */
	public synchronized void onShakingEnded(ShakeThread thread) {
		if (shakeThread == thread) {
			stopShaking();
		}
	}
}
