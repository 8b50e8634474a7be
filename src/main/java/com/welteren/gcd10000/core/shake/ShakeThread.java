/*
 * Listens for UDP device-discovery replies and reports each device to a Handler. run binds a
 * socket to BIND_PORT, acquires the multicast lock if one was set and starts a ShakeWorker for
 * this thread. It then receives datagrams until stopShake clears running, turning each packet's
 * fixed-offset fields into a JSON string posted with what 18. On exit it tells ShakeManager,
 * closes the sockets and posts what 17. setHandler and setMulticastLock must be called before
 * start, since run and handlePacket read those fields.
 */
package com.welteren.gcd10000.core.shake;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.recording.Logger;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索设备线程
 *
 */
public class ShakeThread extends Thread {
	public static final int NONE = 0;
	public static final int MAX_VALUE = 999;
	volatile boolean running;
	DatagramSocket multicastSocket;// 接收组播数据的Socket
	private DatagramSocket socket;
	private WifiManager.MulticastLock multicastLock;// 组播锁
	private Handler handler;// 当收到数据后,用此通知
	int port = 5555;
	public final static int LISTEN_PORT = 5555;
	public final static int BIND_PORT = 5556;// 绑定端口
	// 广播地址,可由系统属性 monitorx.broadcast 设置(本机运行时为 127.0.0.1)
	public final static String BROADCAST = System.getProperty("monitorx.broadcast", "255.255.255.255");
	public int intervalSeconds = 10;
	String host;

	public void setIntervalSeconds(long intervalMillis) {
		// Integer division keeps whole seconds, so 2500 gives 2 and anything under 1000 gives 0.
		this.intervalSeconds = (int)(intervalMillis / 1000);
	}

	public ShakeThread(Handler h) {
		// The loop in run continues while this flag is true; stopShake clears it.
		running = true;
	}

	public void setMulticastLock(WifiManager.MulticastLock multicastLock) {
		this.multicastLock = multicastLock;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	public void run(){
		try {
			// If BIND_PORT is still held, this throws and control goes straight to the finally
			// block.
			socket  = new DatagramSocket(BIND_PORT , InetAddress.getByName(BROADCAST));
			
			// A receive that gets no data throws after 5 seconds, and the inner catch logs it, so
			// running is rechecked at least that often.
			socket.setSoTimeout(5000);
			final int DataLen = 2048;
			byte[] buf = new byte[DataLen];
			DatagramPacket multicastPacket = new DatagramPacket(buf, buf.length);
			// Both packets wrap the same buffer, so each receive overwrites the previous bytes;
			// 2048 bytes covers the highest offset handlePacket reads, 463 plus 5.
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			if(multicastLock != null) {
				multicastLock.acquire();
			}
			// 启动搜索工作线程
			new ShakeWorker(this).start();
			while (running) {
				try {
					if (multicastSocket != null)
						multicastSocket.receive(multicastPacket);// 接收组播数据
					handlePacket(multicastPacket);
					if (socket != null)
						socket.receive(packet);// 接收广播数据
					handlePacket(packet);
				} catch (Exception e) {
					// Timeouts, parse errors and the exception raised when stopShake closes the
					// socket all land here; the loop ends only once running is false.
					Logger.info("ShakeThread", e.toString());
				}
			}
			Logger.info("shake_", "shake thread end.");

		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("shake_", "shake thread server socked exception");
		}finally {
			// Each close has its own try, so a null or already closed socket does not skip the
			// rest of the cleanup; the lock is left to stopShake.
			ShakeManager.getInstance().onShakingEnded(this);
			try {
				multicastSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(handler != null) {
				Message msg=new Message();
				msg.what=17;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Reads fixed offsets: MAC is 6 bytes at 17, IP text 16 at 24, sid 4 at 97, DID 32 at 139,
	 * firmware 32 at 171 and qrKey 5 at 463, decoded with the platform default charset.
	 */
	private void handlePacket(DatagramPacket packet) throws JSONException {
		byte[] data=packet.getData();


		String ips=new String(PublicFunction.subByte(data,24,16));
		String did= new String(PublicFunction.subByte(data,139,32));
		String mac= toMacString(PublicFunction.subByte(data, 17, 6));
		String qrKey=new String(PublicFunction.subByte(data,463,5));
		String fmverion=new String(PublicFunction.subByte(data,171,32)).trim();
		int sid=PublicFunction.byteToInt(PublicFunction.subByte(data,97, 4)); 

		String ip=ips;
		if(!TextUtils.isEmpty(ip)){
			// trim removes leading and trailing characters up to U+0020, NUL padding included.
			ip=ip.trim();
		}

		String DID=did;
		if(!TextUtils.isEmpty(DID)){
			// Keeps only the first comma-separated part, so "AB12,XY" becomes "AB12".
			DID=DID.trim().split(",")[0];
		}


		JSONObject object=new JSONObject();
		object.accumulate("ip",ip);
		object.accumulate("DID",DID);
		object.accumulate("mac",mac);
		object.accumulate("sid",sid+"");
		object.accumulate("qrKey",qrKey);
		object.accumulate("firmVersion",fmverion);


		Message msg = Message.obtain();
		msg.what = 18;
		msg.obj =object.toString();
		handler.sendMessage(msg);
	}

	/**
	 * Joins bytes as two-digit upper-case hex with colons: byte -85 gives FFFFFFAB, cut to AB, and
	 * byte 5 gives 5, padded to 05. An empty array gives an empty string.
	 */
	private static String toMacString(byte[] mac1) {
		String macAddress="";
		int i=0;
		for (byte mac2 : mac1) {
			String s = Integer.toHexString(mac2).toUpperCase();
			// 负数字节的十六进制为8位,只取最后两位
			if(s.length()==8){
				s=s.substring(6);
			}
			if (s.length() <= 1) {
				s = "0" + s;
			}
			i++;
			macAddress=i==1?s:macAddress+":"+s;
		}
		return macAddress;
	}

	/**
	 * The lock is released here, so the thread's own cleanup does not need to release it. The
	 * sockets are closed here so a blocking receive ends and BIND_PORT is free for the next search.
	 */
	public void stopShake() {
		// running is volatile, so the loop in run sees this write on its next check.
		if (running)
			running = false;
		if (socket != null)
			socket.close();
		if (multicastSocket != null)
			multicastSocket.close();
		try {
			// isHeld skips release when the lock was never acquired or was already released; any
			// exception from release is still caught and logged.
			if (multicastLock != null && multicastLock.isHeld()) {
				Logger.error("shake_", "lock release");
				multicastLock.release();// 组播锁释放
			}
		} catch (Exception e) {
			Logger.error("shake_", "under-locked");
		}
	}

	/**
	 * Overwrites the file with the whole array, and any failure is rethrown unchanged, so callers
	 * need not declare IOException.
	 */
	public static void saveBytesToFile(String filePath, byte[] data)  {
		try{
			FileOutputStream out=new FileOutputStream(filePath);
			out.write(data);
			out.close();

		}catch(Throwable e){
			throw sneakyThrow(e);
		}

	}

	// 不声明受检异常,原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original checked exception escapes unwrapped;
		// the RuntimeException return type only lets callers write throw sneakyThrow(e), and the
		// method never returns.
		throw (T) thrown;
	}
}
