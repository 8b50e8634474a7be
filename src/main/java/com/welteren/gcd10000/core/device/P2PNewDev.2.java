package com.welteren.gcd10000.core.device;

import android.text.TextUtils;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.audio.AudioPlayThread;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.SdkUtils;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class P2PNewDev{

	private final static String TAG;

	/** 错误 */
	public final static int ERR_TIMEOUT = -5000;

	private static P2PNewDev instance;

	private final static int STATE_IDLE = 0;

	private static final byte[] KEY_TABLE;
	private static int TIMEOUT_MS;

	private BufferedOutputStream logStream;

	private Class callbackClass;
	private Method receiverMethod;
	private FileReadTask decodeThread;
	private LinkedHashMap<String, Integer> channelIndexMap;
	private AudioPlayThread fifoStreamTask;
	public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();
	public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<>(16);
	public ConcurrentHashMap<String, EasyCamDecodeTask> audioDecoders = new ConcurrentHashMap<>(16);
	public ConcurrentHashMap<String, PlaybackTask> commandTasks = new ConcurrentHashMap<>(4);
	public ConcurrentHashMap<String, AudioTask> audioTasks = new ConcurrentHashMap<>(4);
	public boolean autoReconnect = true;
	private String channelKey = "0";
	private boolean audioReady = false;
	private boolean audioCaptureEnabled = false;
	private int lastYuvSize = -1;
	private int audioLimitChannel = -1;
	private ConnectTask videoBuffer = new ConnectTask();

	private int playMode = 0;
	public boolean isRecording;
	public ConcurrentHashMap<String, Integer> channelIds = new ConcurrentHashMap<>(16);
	public ConcurrentHashMap<String, Integer> locationCounter = new ConcurrentHashMap<>(4);
	private ConcurrentHashMap<Integer, String> blockedChannels = new ConcurrentHashMap<>();

	private byte[] sendBuffer = new byte[1];

	public boolean addressChanged = false;
	public String lanAddress = "";

	public int easyCamHandle = -1;
	public boolean isBackPlayback = false;
	private boolean frameSeen = false;
	private boolean isVideoOn = false;
	private long lastActivityTime = 0L;
	public ConcurrentHashMap<String, IAVListener> pendingListeners = new ConcurrentHashMap<>();
	public ConcurrentHashMap<Integer, Long> connTimeMap = new ConcurrentHashMap<>(4);

	public class DeviceSession implements Serializable {

		private static final long serialVersionUID = -4742548729710406686L;

		/** handle session */
		public int handleSession = -1;

		/** st session */
		public st_PPCS_Session ppcsSession;

		/** 设备ID */
		public String did;

		/** 注册的监听集合 */
		public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();

		public boolean isLoadThread = false;

		public void clearData() {
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
		}

		public ReceiveThread receiveThread = null;

		public void clear() {
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
			avListeners.clear();
		}

		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession
					+ ", avListeners=" + avListeners + "]";
		}

		@Override
		public boolean equals(Object o) {
			if (this.did == null || o == null) {
				return false;
			}
			DeviceSession vo = (DeviceSession) o;
			if (this.did.equals(vo.did)) {
				return true;
			}
			return false;
		}
	}

	private int connectDevice(String deviceId, byte searchCode, boolean onlyDirectConnect,
							  boolean onlyServerConnect) {
		if (TextUtils.isEmpty(deviceId) || deviceId.length() <= 5) {
			return -1;
		}
		int result = -1;

		// The device ID must be longer than five characters, so both six-character prefix checks
		// here are in range; the "NGLS" test can only match where "NGL" already matched.
		if (deviceId.substring(0, 6).contains("NGL") || deviceId.substring(0, 6).contains("NGLS")) {
			result = connectByServer(deviceId, searchCode,
					"EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH",
					onlyDirectConnect, onlyServerConnect);
		} else if ("KYPTP".equalsIgnoreCase(deviceId.substring(0, 5))) {
			result = connectByServer(deviceId, searchCode,
					"EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH",
					onlyDirectConnect, onlyServerConnect);
		} else if ("SZWAAA".equalsIgnoreCase(deviceId.substring(0, 6))) {
			result = connectByServer(deviceId, searchCode,
					"EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:SZWP2PKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("IOTB")) {
			result = connectByServer(deviceId, searchCode,
					"EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH:ZWIOTBPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("IOTD")) {
			result = connectByServer(deviceId, searchCode,
					"EJGNFJBAKMIIGMJFFPHKFBEGGONJHINJHJFABICAAGJCLNLPDDAGCIOIGOLPJEKPAHMCLDCBONMCACDIJCNLIPBMMO:RSIOTDPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("IOTE")) {
			result = connectByServer(deviceId, searchCode,
					"EBGDENBNKCJJGFJKEOGLFJEGHDMBHPNOGEFCBICNALJELKKODPANDLPGGIKGIPLJBBNDKHCDPDNKAC:RSIOTEPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("IOTF")) {
			result = connectByServer(deviceId, searchCode,
					"EBGAEKBKKGJNGBJOEJHDFNEHHFNPHMNNGDFFBBCCAEJALOLNDBAECJOOGILJJBKHAPMKLNCFOJMGACDGJMNGICBDMB:RSIOTFPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("GZIOTA")) {
			result = connectByServer(deviceId, searchCode,
					"ECGCEKBKKDJPHLJLEOGDEMEMHNMOHANKGEEOBNCNBDIDLDLICDBECAOBHPLDJPKNBJMDLACMPIMIANDGIBNHIEBBMD:RSGZIOPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("YLIOTA")) {
			result = connectByServer(deviceId, searchCode,
					"EBGJEGBGKGICGBJIEIHCFMEDHDNJHKNLGBFHBPDAAJJILDKHDEACDEPBGCLGIGLBBJNPKNDCPONEBCDM:RSYLIOPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("BOTD")) {
			result = connectByServer(deviceId, searchCode,
					"EBGAEMBMKGJMHLJLEOGMEEEEHBMEGFNBGOEEAKCFBPINKKLOCNBJDHONHGKCIIKGBBNMKOCKPBNNAHDHICMJIBBDNPPB:RSBOTDPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("BOTC")) {
			result = connectByServer(deviceId, searchCode,
					"EBGHEJBJKAJPHPJPEKGHFFEOGGNBHGNOHOFHBJCOAIJPLFLPDDAFCLONGLLIIILIAMMPKDDIONMKBACFJBMF:RSBOTCPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("BOTE")) {
			result = connectByServer(deviceId, searchCode,
					"EBGJFNBCKDJNGBJNEJGLFJEDHCNIHCNDHDFKBBCIAOJNLEKADDACCKPCGJLKJELIAIMNKBDKOKMHBNCKJGMC:RSBOTEPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("YLTB")) {
			result = connectByServer(deviceId, searchCode,
					"EJGNFJBAKMIIGLJBEAHKFHENHONEHPNDHDFMBFDKADJBLKKODNANCPPHGELAIALFAHNNKODAOHNHBCCFJDMH:RSYLTBPKEY@",
					onlyDirectConnect, onlyServerConnect);
		}  else if (deviceId.startsWith("IOTG")) {
			result = connectByServer(deviceId, searchCode,
					"EBGCEBBBKIJHHMJMEKGOECECHHMFGANEGLEGACCNBEIBKHLDCABEDNOHHLKNJPKMBINMLACOPKMKAPDFIJNPILBONDPN:RSIOTGPKEY@",
					onlyDirectConnect, onlyServerConnect);
		} else {
			Logger.error("core_", "PPCS_APIs.PPCS_Connect default");
			result = PPCS_APIs.PPCS_Connect(deviceId, searchCode, 0);
		}
		return result;
	}

	private int connectByServer(String deviceId, byte searchCode, String key, boolean onlyDirectConnect,
								boolean onlyServerConnect) {
		boolean isLowPower = false;
		for (String str : DevicesManage.getInstance().getLowPowerDidList()) {
			if (deviceId.startsWith(str)) {
				isLowPower = true;
				// Low-power device IDs override the caller's search code with 0x7D before it is
				// used both in the init string log and in the connect call itself.
				searchCode = (byte) 0x7D;
				break;
			}
		}
		String initString = buildInitString(key, searchCode, onlyDirectConnect, onlyServerConnect, isLowPower);
		return PPCS_APIs.PPCS_ConnectByServer(deviceId, searchCode, 0, initString);
	}

	/**
	 * The parameter order here is onlyServerConnect then onlyDirectConnect, the reverse of the
	 * order connectByServer passes them, so the first flag received is the caller's
	 * onlyDirectConnect.
	 */
	private String buildInitString(String key, byte searchCode, boolean onlyServerConnect,
								   boolean onlyDirectConnect, boolean isLowPower) {
		Logger.error("core_", "getInitStringByAdd");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("InitString", key);
			// The shorter timeout of 10 applies only when the first flag and the low-power match
			// both hold; every other case gets 15.
			if (onlyServerConnect && isLowPower) {
				jsonObject.accumulate("0x7X_Timeout", 10);
			} else {
				jsonObject.accumulate("0x7X_Timeout", 15);
			}
			if (onlyServerConnect || onlyDirectConnect) {
				jsonObject.accumulate("SkipDeviceRelay", 1);
			}
			Logger.error("core_", "conn:" + jsonObject.toString() + " search:" + searchCode);
			return jsonObject.toString();
		} catch (Exception e) {
			Logger.error("core_", "conn json e:" + e.toString());
			return key;
		}
	}

	public void closeSession(String did) {
		if (!devices.containsKey(did))
			return;
		int sessionReconnect = devices.get(did).handleSession;
		Logger.info("reconnectDev_Close", "did: handleSession" + sessionReconnect);
		if (sessionReconnect >= 0) {
			sendPacket(sessionReconnect, 2, null, 0);
			sendPacket(sessionReconnect, 4, null, 0);
			PPCS_APIs.PPCS_Close(sessionReconnect);
			devices.get(did).clearData();
		}
	}

	public void disconnectDev(String... dids) {
		Logger.error("core_", "disconnectDev");
		if (dids != null && dids.length > 0) {
			for (String did : dids) {
				if (devices.containsKey(did)) {
					DeviceSession vo = devices.get(did);
					int sessionHandle = vo.handleSession;
					if (sessionHandle >= 0) {
						sendPacket(sessionHandle, 2, null, 0);
						sendPacket(sessionHandle, 4, null, 0);
						int ret = PPCS_APIs.PPCS_Close(sessionHandle);
						vo.clear();
						Logger.error("core_", "disconnectDev and clear did:" + did + " ret:" + ret);
						devices.remove(vo.did);
					}
					try {
						if (channelIndexMap != null) {
							if (channelIndexMap.containsKey(did)) {
								int sessionId = channelIndexMap.get(did);
								if (sessionId >= 0) {
									sendPacket(sessionId, 2, null, 0);
									sendPacket(sessionId, 4, null, 0);
									PPCS_APIs.PPCS_Close(sessionId);
									channelIndexMap.remove(did);
									Logger.error("core_", "disconnectDev Lan did:" + did);
								}
							}

						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void disconnectDevKeepListeners(String... dids) {
		Logger.error("core_", "disconnectDev");
		if (dids != null && dids.length > 0) {
			for (String did : dids) {
				if (devices.containsKey(did)) {
					DeviceSession vo = devices.get(did);
					int sessionHandle = vo.handleSession;
					if (sessionHandle >= 0) {
						sendPacket(sessionHandle, 2, null, 0);
						sendPacket(sessionHandle, 4, null, 0);
						int ret = PPCS_APIs.PPCS_Close(sessionHandle);
						pendingListeners.putAll(vo.avListeners);
						vo.clear();
						Logger.error("core_", "disconnectDev and clear did:" + did + " ret:" + ret);
						devices.remove(vo.did);
					}
					try {
						if (channelIndexMap != null) {
							if (channelIndexMap.containsKey(did)) {
								int sessionId = channelIndexMap.get(did);
								if (sessionId >= 0) {
									sendPacket(sessionId, 2, null, 0);
									sendPacket(sessionId, 4, null, 0);
									PPCS_APIs.PPCS_Close(sessionId);
									channelIndexMap.remove(did);
									Logger.error("core_", "disconnectDev Lan did:" + did);
								}
							}

						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public int sendPacket(int session, int channel, byte[] data, int length) {
		if (length < 0 || channel < 0)
			return ERR_TIMEOUT;
		// The packet has an 8-byte header followed by the payload; for example, a 10-byte payload
		// gives an 18-byte buffer whose first word encodes 14 (length + 4).
		int totalLength = 8 + length;
		byte[] buffer = new byte[totalLength];
		Arrays.fill(buffer, (byte) 0);
		System.arraycopy(SdkUtils.intToBytes(length + 4), 0, buffer, 0, 4);
		// Byte 3 is overwritten with 3 after the length word is copied, so this line must stay
		// after the arraycopy above.
		buffer[3] = (byte) 3;
		// The channel is stored little-endian in bytes 4 and 5; only its low 16 bits are kept.
		buffer[4] = (byte) (channel);
		buffer[5] = (byte) (channel >>> 8);
		// With null data the payload length bytes stay zero but the buffer is still sized by
		// length, so callers pass 0 with null.
		if (data != null) {
			buffer[6] = (byte) (length);
			buffer[7] = (byte) (length >>> 8);
			System.arraycopy(data, 0, buffer, 8, length);
		}
		// Every packet from this method goes out on PPCS channel 2.
		return PPCS_APIs.PPCS_Write(session, (byte) 2, buffer, totalLength);
	}

	private Object[] invokeArgs = new Object[1];

	/**
	 * This does nothing unless the logger is configured; the single shared argument array is
	 * overwritten on each call.
	 */
	public void notifyReceiver(String receive) {
		if (!Logger.isConfigured())
			return;
		invokeArgs[0] = receive;
		try {
			if (receiverMethod != null) {
				receiverMethod.invoke(callbackClass, invokeArgs);
			}
		} catch (IllegalAccessException e) {
			Logger.error(TAG, "---ThreadReceive is IllegalAccessException.");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Logger.error(TAG, "---ThreadReceive is InvocationTargetException.");
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized short sendCommand(String deviceId, int command, byte[] data, int length, String... location) {
		try {
			Logger.debug("sendCommand_", "did:" + deviceId + " code:" + command + " data:"+new String(data));
		} catch (Exception e) {
			Logger.debug("sendCommand_", "did:" + deviceId + " code:" + command);
		}

		DeviceSession vo = devices.get(deviceId);

		if (vo == null) {
			// These stop commands still drop the local channel mapping when the device session is
			// already gone, so the mapping does not leak; location[0] must be present.
			if ( 101 == command || 410 == command || 406 == command) {
				Logger.error("core", "did:"+deviceId+" cmd:"+command + " 连接断开后关流");
				deleteLocation(deviceId, location[0]);
			}
			return ERR_TIMEOUT;
		}

		// The check on negative length or command comes after the session lookup, so the
		// stop-command cleanup above runs even for these inputs.
		if (length < 0 || command < 0)
			return ERR_TIMEOUT;

		if ( command == 100) {
			playMode = 0;
			prepareChannel(deviceId, location[0]);
			try {
				int number = Integer.parseInt(location[0]);
				// Only location "0" records the preview start time and notifies the receiver; a
				// non-numeric location is silently ignored.
				if (number == 0) {
					DevicesManage.getInstance().cmdMap.put(deviceId, System.currentTimeMillis());
					notifyReceiver("开始预览 did:"+deviceId);
				}
			} catch (Exception e) {
			}
		}
		else if (command == 409) {
			prepareChannel(deviceId, location[0]);
		}
		else if (command == 101) {
			audioLimitChannel = -1;
			frameSeen = false;
			isVideoOn = false;
			deleteLocation(deviceId, location[0]);
		}
		else if ( command == 410) {
			deleteLocation(deviceId, location[0]);
		}
		 else if (command == 402) {
			playMode = 1;
			autoReconnect = true;
			prepareChannel(deviceId, location[0]);
			try {
				lastYuvSize = Integer.parseInt(location[0]);
			} catch (Exception e) {
			}
		} else if (command == 406) {
			isBackPlayback = false;
			lastActivityTime = 0;
			autoReconnect = true;
			isRecording = false;
			channelKey = "0";
			deleteLocation(deviceId, location[0]);
		} else if (command == 405) {
			playMode = 1;
			isRecording = true;
			// Starting a recording marks every dispatch task as paused by buffer and wakes those
			// on nonzero channels that may be waiting on their own monitor.
			for (Map.Entry<String, AvDispatchTask> entry : decodeTasks.entrySet()) {
				AvDispatchTask task = entry.getValue();
				if (null != task) {
					task.pausedByBuffer = true;
					if (task.channel != 0) {
						synchronized (task) {
							task.notify();
						}
					}
				}
			}
			connTimeMap.clear();
		} else if (command == 104) {
			audioReady = true;
		} else if (command == 106) {
			audioReady = false;
		} else if (command == 107) {
			// Only one file read task runs at a time: the previous one is told to stop before a
			// new one replaces it.
			if (null != decodeThread ) {
				decodeThread .running = false;
				decodeThread  = null;
			}
			decodeThread  = new FileReadTask(deviceId, location[0]);
			DevicesManage.getInstance().cachedThreadPool.execute(decodeThread );
		} else if (command == 109) {
			if (null != decodeThread )
				decodeThread .paused = true;
		} else if (command == 102) {
			try {
				lastYuvSize = Integer.parseInt(location[0]);
			} catch (Exception e) {
			}
		}
		// The command frame is a 16-byte header plus payload; the shared buffer only grows and is
		// never shrunk, so its tail may hold bytes from earlier calls beyond totalSize.
		int totalSize = 16 + length;
		if (sendBuffer.length < totalSize) {
			sendBuffer = new byte[totalSize];
		}
		// The first four header bytes come from the key table, the command code is stored
		// little-endian in bytes 4 and 5, and the sequence number goes in from byte 6.
		System.arraycopy(KEY_TABLE, 0, sendBuffer, 0, 4);
		sendBuffer[4] = (byte) (command);
		sendBuffer[5] = (byte) (command >>> 8);
		short uuid = CmdSeqManager.getInstance().nextSeq();
		byte[] temp1 = SdkUtils.shortToBytes(uuid);
		System.arraycopy(temp1, 0, sendBuffer, 6, temp1.length);
		// The payload length is written at bytes 12 to 15 only when data is present; otherwise
		// those bytes keep whatever the last call left there.
		if (data != null) {
			byte[] temp2 = SdkUtils.intToBytes(length);
			System.arraycopy(temp2, 0, sendBuffer, 12, 4);
			System.arraycopy(data, 0, sendBuffer, 16, length);
		}
		int ret = PPCS_APIs.PPCS_Write(vo.handleSession, (byte) 0, sendBuffer, totalSize);
		if (ret < 0) {
			Logger.error(TAG, "send command failed,did=" + deviceId + " nCommandCode:" + command + ",ret=" + ret);
			// On write errors -12 or -13 the cached search code for this device is refreshed, so
			// the next connect can use a different code.
			if (-12 == ret || -13 == ret) {
				SearchCodeCache.getInstance().updateSearchCodeWhenTimeout(deviceId);
			}
			// Errors are narrowed to a short; values below -23768 collapse to -9999 so they cannot
			// wrap into a positive value that looks like a sequence number.
			return (short) (ret < -23768 ? -9999 : ret);
		}
		return uuid;
	}

	public void stopDispatcher() {
		if (videoBuffer != null)
			videoBuffer.stop();
	}

	private synchronized void prepareChannel(String deviceId, String location) {
		// This waits in 150 ms steps while an existing read task for the device has not yet
		// reached its running state, before deciding whether to start a new one.
		while (commandTasks.containsKey(deviceId) && !commandTasks.get(deviceId).isReadRun) {
			try {
				Thread.sleep(150);
				Logger.error("test_location", "之前的码流接收线程还没有销毁： "+deviceId);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!commandTasks.containsKey(deviceId)) {
			PlaybackTask readTask = new PlaybackTask(deviceId);
			commandTasks.put(deviceId, readTask);
			DevicesManage.getInstance().cachedThreadPool.execute(readTask);
		}
		if (location.contains("mask")) {
			addChannels(deviceId, location);
		} else {
			// Each device_location key gets one slot from 0 to 15. The search starts at the
			// rolling counter and wraps; for example, with the counter at 14 and slots 14 and 15
			// taken, slot 0 is chosen and the counter becomes 1.
			String k = deviceId + "_" + location;
			if (!channelIds.containsKey(k)) {
				// This assumes the "location" counter entry already exists; if it is absent,
				// unboxing throws.
				int preLen = locationCounter.get("location") + 16;
				for (int i = locationCounter.get("location"); i < preLen; i++) {
					// If all 16 slots are taken, no slot is assigned and the key stays unmapped.
					if (!channelIds.containsValue(i % 16)) {
						channelIds.put(k, i % 16);
						locationCounter.put("location", i % 16 + 1);
						break;
					}
				}
				Logger.error("test_location", " addLocation  key=" + k + " location=" + channelIds.get(k));
			} else {
				return;
			}
		}
	}

	public synchronized void startChannel(String did, int decodeStatus, int inputState) {
		addressChanged = false;
		// The live channel always uses location 0, so its key matches the one stopChannel removes.
		String channelKey = did + "_" + 0;

		if (null != did && did.length() > 0 && !channelIds.containsKey(channelKey)) {
			int preLen = locationCounter.get("location") + 16;
			for (int i = locationCounter.get("location"); i < preLen; i++) {
				if (!channelIds.containsValue(i % 16)) {
					channelIds.put(channelKey, i % 16);
					locationCounter.put("location", i % 16 + 1);
					break;
				}
			}
			Logger.error("test_location",
					" addLocation  key=" + channelKey + " location=" + channelIds.get(channelKey));
		}
		if (1 == decodeStatus) {
			EasyCamDecodeTask fifoDecodeTask = audioDecoders.get(channelKey);
			if (null == fifoDecodeTask) {
				try {
					// The decoder is created with the slot just assigned; if none was free,
					// unboxing the null throws and is caught here.
					fifoDecodeTask = new EasyCamDecodeTask(channelKey, did, 0, 60, channelIds.get(channelKey));
					audioDecoders.put(channelKey, fifoDecodeTask);
					DevicesManage.getInstance().cachedThreadPool.execute(fifoDecodeTask);
				} catch (Exception e) {
					Logger.error("core_", "FIFODecode Integer.intvalue error");
				}
			}
		}
		if (1 == inputState) {
			// Only one audio play thread exists at a time, shared across devices, and stopChannel
			// releases it.
			if (null == fifoStreamTask) {
				fifoStreamTask = new AudioPlayThread(easyCamHandle);
				DevicesManage.getInstance().cachedThreadPool.execute(fifoStreamTask);
			}
		}

		if (!TextUtils.isEmpty(lanAddress)) {
			if (null != logStream) {
				logStream = null;
			}
		}

	}

	/**
	 * This undoes startChannel: it frees the location-0 slot, stops that key's decoder, and stops
	 * the shared audio play thread.
	 */
	public synchronized void stopChannel(String did) {
		String channelKey = did + "_" + 0;

		if (channelIds.containsKey(channelKey)) {
			Logger.error("test_location", "  deleteLocation  key=" + channelKey + " location=" + channelIds.get(channelKey));
			channelIds.remove(channelKey);
		}

		EasyCamDecodeTask fifo = audioDecoders.get(channelKey);
		if (null != fifo) {
			fifo.running = false;
			audioDecoders.remove(channelKey);
		}
		if (null != fifoStreamTask ) {
			fifoStreamTask .running = false;
			fifoStreamTask  = null;
		}
	}

	public synchronized void putCodeName(String ipc, int location) {
		blockedChannels.put(location, ipc);
	}

}
