package com.welteren.gcd10000.core.device;

import android.text.TextUtils;
import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.IPCallback;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.RecordFileWriter;
import com.welteren.gcd10000.core.recording.StreamRecorder;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.p2p.protocol.Protocol_APIs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
	private static final String	TAG;
	public static final int ERR_TIMEOUT = -5000;
	public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();
    private LinkedHashMap<String ,IAVListener> avListenerMap = new LinkedHashMap<>();

	public class DeviceSession implements Serializable{
		private static final long	serialVersionUID	= -4742548729710406686L;
		public String		did;
		public st_PPCS_Session		ppcsSession;
		public int					handleSession = -1;
		public ConcurrentHashMap<String, IAVListener> avListeners;
		public boolean				isLoadThread;
		public ReceiveThread 		receiveThread = null;

		public DeviceSession(){
			avListeners = new ConcurrentHashMap<>();
			isLoadThread = false;
			receiveThread = null;
		}

		public void clearData() {
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
		}

		public void clear() {
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
			avListeners.clear();
		}

		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession + ", avListeners=" + avListeners + "]";
		}

		@Override
		public boolean equals( Object o ) {
			return null != did && null != o && did.equals( ((P2PNewDev.DeviceSession) o).did );
		}
	}

	public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<String, AvDispatchTask>(16);
	public ConcurrentHashMap<String, PlaybackTask> commandTasks = new ConcurrentHashMap<>(4);
	public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
	public ConcurrentHashMap<String, AudioTask> audioTasks = new ConcurrentHashMap<String, AudioTask>(4);

	private boolean hasRecordFlag = false;
	private WorkerTask workerTask = null;
	private AudioQueue audioPlayer;
	public boolean autoReconnect = true;

	private String channelKey = "0";
	private ConnectTask backupBuffer = new ConnectTask();

	private int playMode = 0;

	public String recordPath;
	public boolean recording = false;
	public boolean recordFlaglinkre = true;
	public boolean closingA = false;
	public String currentDid;
	public int ch;
	public boolean isPausedA = false;
	public boolean isRunningA = false;

	private BufferedOutputStream bufferedOutputStream;
	private BufferedOutputStream bufferedOutputStreamA;
	private int recordFrameCount;
	private int recordErrorCount;
	private StreamRecorder channelInfo;
	public String currentUser;
	private OnRecordingListener recordingListener;
	private int count = 0;
	private int errorCount = 0;
	private boolean audioInitCallback = false;
	private boolean audioCallback = false;


	private static final int STATE_IDLE = 0, STATE_ACTIVE = 1;
	LocalPlaybackThread audioListener;
	private ConcurrentHashMap<String, IAVListener> avListenersByDid;
	private boolean isInit, isReady, isBuffering;
	private int lastCode;
	private boolean fastForward;

	public IEasyCamMp4Stream mp4Stream;

	Set<Integer> channelSet;

	public void convertPreviewToMp4(final String previewPath, boolean  dwPts) {
        // 如果路径为空，直接返回
        if (TextUtils.isEmpty(previewPath)) {
            Logger.error("core_", "convertPrv2Mp4 srcPath nullmp4OverListener onFail"   );
            if (mp4ConvertListener != null)
            {
                mp4ConvertListener.onFail();
            }
            return;
        }

        // Swaps the extension for ".mp4", e.g. "/a/rec.prv" becomes "/a/rec.mp4"; a path with no
        // dot makes lastIndexOf return -1 and substring throw.
        final String mp4Path = previewPath.substring(0, previewPath.lastIndexOf(".")) + ".mp4";
		File file = new File(previewPath);
		long fileSize = file.length();
		// A 19-byte file holds only the file header (the duration parser skips 19 bytes before the
		// first frame), so it has no frames to convert; empty or header-only files fail at once.
		if(fileSize == 0 || fileSize == 19){
			Logger.error("core_", "convertPrv2Mp4 mp4OverListener onFail"   );
			if (mp4ConvertListener != null)
			{
				mp4ConvertListener.onFail();
			}
			return;
		}
        //调用转换的方法
		int[] retArr = null;
		// dwPts selects the rate passed to the converter: 16000 for stopRecordNow recordings, 8000
		// for stopRecord ones.
		if (dwPts)
		{
			retArr = Mp4V2Converter.createFile(0, previewPath, mp4Path, 1, 16000, 0);
		}
		else
		{
			retArr = Mp4V2Converter.createFile(
					0, previewPath, mp4Path, 1, 8000, 0);
		}

		// retArr is dereferenced here before the null test below, so a null result throws rather
		// than reaching the failure branch.
		Logger.error("core_", "mp4 array:"+retArr[0]+"/"+retArr[1]);
		// retArr[1] is the converter id; it is destroyed and removed from channelSet on failure,
		// and added to channelSet on success.
		int createId = retArr[1];
		// A nonzero retArr[0] means creation failed; both the listener and mp4Stream get a failure
		// callback before returning.
		if (retArr == null || retArr[0] != 0) {
			Logger.error("core_", "mp4 createFile error:"+retArr[0]);

			int destroyRet = Mp4V2Converter.destroy(createId);
			if (channelSet != null)
			{
				channelSet.remove((Integer)createId);
			}

			if (mp4ConvertListener != null)
			{
				mp4ConvertListener.onFail();
			}

			if (mp4Stream != null)
			{
				mp4Stream.onMp4End(false);
			}

			Logger.error("core_", "mp4 createFile error destroy:"+destroyRet);
			return;
		}
		// channelSet is created lazily and tracks every converter id that was created
		// successfully.
		if (channelSet == null)
		{
			channelSet = new HashSet<Integer>();
		}
		channelSet.add((Integer)createId);

		// Source and destination paths are registered against the id so the converter can find
		// them later by id.
		Mp4V2Converter.getInstance().setSrcPath(createId, previewPath);
		Mp4V2Converter.getInstance().setDesPath(createId, mp4Path);
	}
	
	OnMp4ConvertOver mp4ConvertListener;
   		
	public void setMp4ConvertListener(OnMp4ConvertOver mp4ConvertListener) {
		this.mp4ConvertListener = mp4ConvertListener;
	}

	public void setRecordingListener(OnRecordingListener recordingListener) {
		this.recordingListener = recordingListener;
	}
	
	public void clearRecordingListener(){
		recordingListener=null;
	}

	/**
	 * Returns ERR_TIMEOUT when no session is known for did; otherwise returns the PPCS_Check
	 * result for the stored handle.
	 */
	public synchronized int checkSessionStatus(String did) {
		DeviceSession p2pvo = devices.get(did);
		if( null == p2pvo ){
			return ERR_TIMEOUT;
		}
		int sessionId = p2pvo.handleSession;
		int ret = PPCS_APIs.PPCS_Check(sessionId, p2pvo.ppcsSession);
		Logger.info("checkStatus_", "did:" +did+" session:"+sessionId+" ret:" + ret + "");

		return ret;
	}

	/**
	 * Same as checkSessionStatus, but also hands the session object to cb after the check; cb may
	 * be null.
	 */
	public synchronized int checkSessionStatusWithCallback(String did, IPCallback cb) {
		DeviceSession p2pvo = devices.get(did);
		if (null == p2pvo) {
			return ERR_TIMEOUT;
		}

		int sessionId = p2pvo.handleSession;
		st_PPCS_Session ppcs_Session = p2pvo.ppcsSession;
		int ret = PPCS_APIs.PPCS_Check(sessionId, ppcs_Session);
		if( null != cb ){
			cb.onResult( ppcs_Session );
		}
		Logger.info("checkStatus_", "did:" +did+" session:"+sessionId+" ret:" + ret + "");
		
		return ret;

	}

	public void registerAVListener(String did, int type, IAVListener videoL) {
		String key = did + "_" + type;

		Logger.error("core_","regAVListener"+key+" listener:"+videoL);
		// These did prefixes, and dids whose toLinkDid form is in the link list, keep one listener
		// per did in avListenerMap and ignore type; all other dids keep one per did_type key in
		// their session.
		if( did.startsWith("LBCS") || did.startsWith("LECS") || did.startsWith("GZIOTB") || DevicesManage.getInstance().getLinkDidList().contains(toLinkDid(did))){
			if( null != avListenerMap ) {
				Logger.error("core_","easyCamMonitorListenerMap put "+did);

				avListenerMap.put( did, videoL );
			}
		}
		else {
			DeviceSession p2pvo = devices.get(did);
			if (null != p2pvo) {
				ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
				// A key holds one listener; registering a different listener under an existing key
				// replaces the old one.
				if (!avListeners.containsKey(key)) {
					Logger.error("core_", "listenerDefault put key:" + key);

					avListeners.put(key, videoL);
				} else {
					if (!avListeners.containsValue(videoL)) {
						Logger.error("core_", "listenerDefault put key:" + key);
						avListeners.put(key, videoL);
					} else {
						Logger.error("core_", "listenerDefault put exist");
					}
				}
			}
		}
	}

	public void unregisterAVListener(String did, int type, IAVListener videoL) {
		String key = did + "_" + type;

		Logger.error("core_","unregAVListener"+key+" listener:"+videoL);
		if( did.startsWith("LBCS") || did.startsWith("LECS") || did.startsWith("GZIOTB") || DevicesManage.getInstance().getLinkDidList().contains(toLinkDid(did))){
			if(null != avListenerMap) {
				Logger.error("core_","easyCamMonitorListenerMap remove "+did);

				avListenerMap.remove(did);
			}
		}else {
			DeviceSession p2pvo = devices.get(did);
			if (null != p2pvo) {
				ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
				// containsValue checks every key, so the entry is removed when videoL is
				// registered under any key, even if this key maps to a different listener.
				if (avListeners.containsKey(key) && avListeners.containsValue(videoL)) {
					Logger.error("core_", "listenerDefault remove key:" + key);
					avListeners.remove(key);
				} else {
					Logger.error("core_", "listener remove fail key:" + key+" size:"+avListeners.size());
				}
			}
			else {
				Logger.error("core_","unregAVListener p2pvo null");

			}
		}
	}



	/**
	 * Only stores the recording parameters and sets the flag; nothing is opened here.
	 */
	public void startRecord(String did, int ch, String path, boolean enableHardWarePlay) {
		Logger.error("core_","startRecord");
		currentDid = did;
		this.ch = ch;
		recordPath = path;
		recording = true;
		recordFlaglinkre = enableHardWarePlay;
	}


	private String lastStatus;
	private int lastResult;

	public void setLocalPlaybackFile(String file, int fileLength, String nPath) {
		lastStatus = file;
		lastResult = fileLength;
		channelInfo = new StreamRecorder(nPath);

	}

	/**
	 * Requires setLocalPlaybackFile to have run first, since channelInfo is used without a null
	 * check.
	 */
	public void stopLocalPlayback() {
		String filePath = channelInfo.getFileName();
		channelInfo.stop();
		lastStatus = "";
		lastResult = -1;
		convertPrvToMp4(filePath);
	}

	private Map<Integer, StreamRecorder> channelDecoders;
	public boolean isOnline;

	//开始多通道录像
	public void startMultiRecord(String did, String user, String[] nPathArr) {
		isOnline = true;
		currentDid = did;
		currentUser = user;
		if (channelDecoders == null) {
			channelDecoders = new HashMap<Integer, StreamRecorder>();
		}
		// user is a string of '0'/'1' digits, one per channel; e.g. "101" records channels 0 and 2
		// into nPathArr[0] and nPathArr[2]. Any other character makes parseInt throw.
		for(int i = 0;i < user.length();i++){
			if(Integer.parseInt(user.substring(i,i + 1)) == 1){
				StreamRecorder channelInfo = new StreamRecorder(nPathArr[i]);
				channelDecoders.put(i, channelInfo);
			}
		}
	}

	//停止多通道录像
	public void stopMultiRecord() {
		isOnline = false;
		currentDid = "";
		// Walks the same digit mask saved by startMultiRecord, so each channel started there is
		// stopped and converted.
		for(int i = 0;i<currentUser.length();i++){
			if(Integer.parseInt(currentUser.substring(i,i + 1)) == 1) {
				StreamRecorder channelInfo = channelDecoders.get(i);
				String filePath = channelInfo.getFileName();
				channelInfo.stop();
				convertPrvToMp4(filePath);
			}
		}
		currentUser = "";
		channelDecoders.clear();
	}

	public void startPlayback(String did, int ch) {
		currentDid = did;
		this.ch = ch;
		closingA = true;
		audioInitCallback = false;
		audioCallback = false;
		count = 0;
		errorCount = 0;
	}

	public void stopPlayback2() {
		currentDid = "";
		ch = -1;
		closingA = false;
		audioInitCallback = false;
		audioCallback = false;
		count = 0;
		errorCount = 0;
	}

	public boolean stopRecord() {
		Logger.error("core_","stopRecord");
		// While recording and not paused, stop reports failure to the listener and skips
		// conversion; the state reset further down is skipped too.
		if(recording && !isPausedA && mp4ConvertListener != null) {
			Logger.error("core_","stopRecord mp4OverListener onFail not Prepared");
			recording = false;
			mp4ConvertListener.onFail();
			return false;
		}
		
			Logger.error("core_","stopRecord convertPrv2Mp4");
			recording = false;
			RecordFileWriter.OnClose(bufferedOutputStream);

			convertPreviewToMp4(recordPath, false);
		
		recordFlaglinkre = true;
		isPausedA = false;
		currentDid = "";
		ch = -1;
		recordPath = "";
		return true;
	}

	public void stopRecordNow() {
		Logger.error("core_","stopRecord");
		// isRunningA stays true while the stream closes and conversion runs, and is cleared on
		// both exit paths.
		isRunningA = true;
		if(recording && !isPausedA && mp4ConvertListener != null) {
			Logger.error("core_","stopRecord mp4OverListener onFail");
			mp4ConvertListener.onFail();
			recording = false;
			recordFlaglinkre = true;
			isPausedA = false;
			isRunningA = false;
			return ;
		}
		
			RecordFileWriter.OnClose(bufferedOutputStreamA);

		convertPreviewToMp4(recordPath, true);

		recording = false;
		recordFlaglinkre = true;
		isPausedA = false;
		isRunningA = false;
		recordPath = null;
		recordFrameCount = 0;
		recordErrorCount = 0;
	}

	public void addLocalListener(String did, int ch, IAVListener videoL) {

		String key = did + "_" + ch;
		if (!avListenersByDid.containsKey(key)) {
			avListenersByDid.put(key, videoL);
		} else {
			if (!avListenersByDid.containsValue(videoL)) {
				avListenersByDid.put(key, videoL);
			}
		}
	}

	public void removeLocalListener(String did, int ch, IAVListener videoL) {

		String key = did + "_" + ch;
		if (avListenersByDid.containsKey(key) && avListenersByDid.containsValue(videoL)) {
			avListenersByDid.remove(key);
		}
	}

	public void startPlayerThread(String did,String url) {
		if (audioListener == null) {
			isInit = false; // 是否请求停止
			isReady = false; // 是否暂停
			isBuffering = false; // 是否需要缓冲相应时间
			lastCode = -1;
			fastForward = false;
			audioPlayer.clear();
			audioListener = new LocalPlaybackThread(did,url);
			audioListener.start();
		}
	}

	public void requestStop() {
		isInit = true;
	}

	/**
	 * 0 means no playback thread, 1 a running thread that is not paused, 2 a paused thread.
	 */
	public int getPlayState() {
		if (audioListener == null) {
			return STATE_IDLE;
		} else if (audioListener != null && !isReady) {
			return STATE_ACTIVE;
		} else {
			return 2;
		}
	}

	public void setPaused(boolean isPauseA) {
		isReady = isPauseA;
	}

	public void setBufferEnabled(boolean isNeedBuffer) {
		isBuffering = isNeedBuffer;
		// Turning buffering off drops anything already queued in the audio player.
		if (!isNeedBuffer) {
			audioPlayer.clear();
		}
	}

	/**
	 * Returns the seconds between the first video frame with frametype 1 and the last frame with
	 * frametype 1 or 2, or -1 on an I/O error. E.g. a first frame at 100 s and a last at 160 s
	 * gives 60.
	 */
	public int getMediaDurationSeconds(String filePath) {
		int duration = -1;
		FileInputStream fis = null;
		FileChannel channel = null;
		try {
			fis = new FileInputStream(filePath);
			channel = fis.getChannel();
			long fileSize = channel.size();
			// 跳过 19 字节文件头，每帧前有 28 字节帧头
			int offset = 19;

			long byteCount = 0;
			fis.skip(offset);
			int videoStart = 0;
			byteCount =(byteCount + offset);
			int videoEnd = 0;
			byte[] headData = new byte[28];
			while (byteCount < fileSize) {
				fis.read(headData);
				RealMediaHeader head = Protocol_APIs.getLocalPlayHead(headData);
				// An unreadable frame header ends the scan, so the duration covers only the frames
				// before it.
				if (head == null) {
					break;
				}
				fis.skip(head.media_length);
				byteCount = (byteCount + head.media_length+28);
				// videoStart == 0 marks "not yet set", so a first video frame whose tv_sec is 0 is
				// not recorded as the start.
				if (videoStart==0&&head.frametype == 1) {
					videoStart = head.tv_sec;
				}else if(head.frametype == 1 || head.frametype == 2){
					videoEnd = head.tv_sec;
				}
			}
			duration = videoEnd-videoStart;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return duration;
	}

	public void seekTo(int paramSeekBar) {
		if (audioListener == null) {
			
				Logger.error("test_position", "没有开始回放");
		} else {
			
				lastCode = paramSeekBar;

		}
	}
	


	public void setFastForward(boolean isFastForward) {
		if (audioListener == null) {

				Logger.error("setlocalPlaySeek", "没有开始回放");
		} else {

				fastForward = isFastForward;

			}

	}

	private void writeDownloadData(String path, byte[] downloadData, int offset, int length) {
		try {
			// The stream opens in append mode on first use and is reused for later writes
			// regardless of path until closeDownloadStream clears it.
			if( null == downloadOutput ) {
				downloadOutput = new BufferedOutputStream(new FileOutputStream(path, true));
			}
			downloadOutput.write( downloadData, offset, length );
			downloadOutput.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	BufferedOutputStream downloadOutput;
	private void closeDownloadStream() {
		if( null != downloadOutput ) {
			try {
				downloadOutput.close();
				downloadOutput = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ConcurrentHashMap<String,IFileDownloadListener>downloadListeners;
	public void addDownloadListener(String i, IFileDownloadListener iPDownListener) {
		if (!downloadListeners.containsKey(i)) {
			downloadListeners.put(i, iPDownListener);
		} else {
			if (!downloadListeners.containsValue(iPDownListener)) {
				downloadListeners.put(i, iPDownListener);
			}
		}
	}

	public void removeDownloadListener(String did, IFileDownloadListener iPDownListener) {

		// Removes when the listener is registered under any key, as in unregisterAVListener.
		if (downloadListeners.containsKey(did) && downloadListeners.containsValue(iPDownListener)) {
			downloadListeners.remove(did);
		}
	}

	private void dispatchVideoFrame(RealMediaHeader head, byte[] data, int[] dataSize){
		VideoNode node = new VideoNode(head, data, dataSize[0]);
		dispatchVideoFrame(node.m_header, node.pAVData,node.nAVDataSize);

	}

	private void dispatchAudioFrame(byte[] data, int[] dataSize){
		if (null == backupBuffer) {
			backupBuffer = new ConnectTask();
		}
		// Each chunk carries a 32-byte header ahead of dataSize[0] payload bytes, e.g. 160 payload
		// bytes gives 192.
		int offset = 32 + dataSize[0];
		backupBuffer.addData(data, offset);
		// The buffer reassembles chunks, and nextFrame returns null until a whole frame is ready.
		byte[] d = backupBuffer.nextFrame();
		if (d != null) {
			RealMediaHeader head = new RealMediaHeader();
			head.setData(d);
			if (closingA) {
				// The audio-init callback fires once per playback and only after audioInitCallback
				// has been set; audio frames are delivered only after that.
				if (recordingListener != null && !audioCallback && audioInitCallback) {
					recordingListener.onAudioInit(head.codec_id,1, 8000, 2);
					audioCallback = true;
				}
			}
			int codeSize = d.length - 32;
			byte[] stamp = new byte[1];
			// A payload of exactly one byte reuses the 1-byte array allocated above.
			if (1 != codeSize) {
				stamp = new byte[codeSize];
			}

			System.arraycopy(d, 32, stamp, 0, codeSize);
			// 时间戳换算为微秒
			long pts =0;
			// In playMode 1 tv_msec is taken as milliseconds, otherwise as microseconds; e.g.
			// tv_sec 2 and tv_msec 500000 give 2500 ms, then 2500000 µs.
			if(1 == playMode){
				pts = head.tv_msec + 1000L*head.tv_sec;
			}else{
				pts = head.tv_msec/1000L + 1000L*head.tv_sec;
			}
			pts *=1000;
			if (audioCallback && recordingListener != null) {
				recordingListener.onAudioCallback(head.codec_id,1, 8000, 2,null,stamp,codeSize,pts);
			}
		}
	}

}
