package com.welteren.gcd10000.core.device;

import android.media.AudioTrack;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.StreamRecorder;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev{
	private static final String logTag;
	public static final int ERR_TIMEOUT = -5000;
	public static final int INVALID_HANDLE = -1;
	public static final byte DEFAULT_BYTE_FLAG = 2;
	private static P2PNewDev instance;
	private static final int STATE_IDLE = 0;
	// 子通道与主通道允许的最大时间差
	private static int syncThreshold;
	private LiveTask liveTask;
	public String currentUser;
	public int channel;
	public boolean isOnline;
	public String currentDid;
	private Map<Integer, StreamRecorder> recorders;
	private FileReadTask decodeThread;

	private LinkedHashMap<String, Integer> keys;

	public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<String, AvDispatchTask>(16);
	public ConcurrentHashMap<String, EasyCamDecodeTask> audioTasks = new ConcurrentHashMap<String, EasyCamDecodeTask>(16);
	public ConcurrentHashMap<String, PlaybackTask> playbackTasks = new ConcurrentHashMap<String, PlaybackTask>(4);
	public ConcurrentHashMap<String, P2POfflineListener> devOfflineListeners = new ConcurrentHashMap<String, P2POfflineListener>(4);
	public ConcurrentHashMap<String, AudioTask> audioReceivers = new ConcurrentHashMap<String, AudioTask>(4);

	private boolean bPlay = false;
	private AudioPlayThread2 recPlayerThread = null;
	
	public boolean autoConnect = true;
	private String key = "0";
	private boolean isOk = false; // 终端已准备好
	private AudioPlayThread3 audioDecoderThread = null;
	private boolean bAudioThreadStart = false;
	private boolean isFirstFrame = false;
	private boolean isFirstFrame0 = false;
	private boolean isFirstFrame1 = false;
	
	private int decodeCounter = -1;

	private int lastVideoDataSize = -1;

	private ConnectTask taskThree = new ConnectTask();
	private ConnectTask taskFour = new ConnectTask();
	private ConnectTask taskFive = new ConnectTask();

	private AudioTrack recPlayer = null;
	private AudioTrack AudioDecoder = null;
	
	private int curPlayMode = 0; // 播放类型

	public boolean isSeeking = false;
	public boolean isPlayPause = false;
	public boolean isLoadPlay = false;
	private int	m_nPPPPScaleNumberH263 = 1;
	public boolean isBackPlayback = false;
	public int playmodeSpeed = 0;
	private boolean isStopVideoshows = false;
	private boolean allowDoubleSleep = false;
	private long m_lPlaybackStartTime = 0L;
	private boolean isSyncPlay = false;
	private volatile long mainFrameTime = 0L;
	public ConcurrentHashMap<Integer, Long> recvTimeList = new ConcurrentHashMap<Integer, Long>(4);

	/**
	 * P2P 设备会话
	 */
	public class DeviceSession implements Serializable{
		
		private static final long serialVersionUID = -4742548729710406686L;
		public String did;//设备id
		public st_PPCS_Session ppcsSession;
		public int handleSession = -1;//设备session handle
		public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<String, IAVListener>();
		public boolean isLoadThread = false;
		public ReceiveThread receiveThread=null;
		/**
		 * Resets the connection state but keeps the registered listeners. clear() also drops the
		 * listeners.
		 */
		public void clearData() {
			this.handleSession = -1;
			this.ppcsSession = null;
			this.isLoadThread = false;
		}
		public void clear() {
			this.handleSession = -1;
			this.ppcsSession = null;
			this.isLoadThread = false;
			this.avListeners.clear();
		}
		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession
					+ ", avListeners=" + avListeners + "]";
		}
		@Override
		public boolean equals(Object obj) {
			// Equality depends only on did. A null did is never equal to anything, and an argument
			// of another type fails the cast.
			if(this.did != null && obj != null && this.did.equals(((DeviceSession)obj).did)) {
				return true;
			}
			return false;
		}
		
	}

	class AvDispatchTask implements Runnable {
		private int m_nTvSec;
		private int m_nTvMsec;
		private int m_nFrametype;
		private int m_nYuvSize;
		private int m_nMediaLength;
		private int m_nTimeUsed;
		private long m_lSeekTimeSave;
		private long m_lAlarmStartTime;
		private long m_lCurrentTime;
		public boolean running = true;
		private int m_nCurWidth = 0;
		private int m_nCurHeight = 0;
		private int[] arr_DataSize = new int[4];
		private byte[] m_byDataDecodeSEND = new byte[0];
		private boolean m_bWaitIFrame = false; // 解码失败后等待I帧
		private long m_lStartTime = 0L;
		private long m_lDecodedTime = 0L;
		private int m_nReSleepTime = 0;
		private int m_nRemainTime = 0;
		private int m_nSleepTime = 0;
		private long m_lLastFrameTime = 0L;
		private int m_nLastFrameNo = 0;
		private int[] spsSize = new int[2];
		private byte m_nLastReservered0 = -1;
		public boolean isFreeChannel = false;
		private long m_lCurrentFramenTime = 0L;
		private int m_retdata = -1;
		private Integer spsOffset = new Integer(0);
		private Integer spsLength = new Integer(0);
		private Integer spsExtra = new Integer(0);
		private int[] intSPS = new int[3];
		private int m_nIndexFrame = 0;
		private int failedDecodeFrame = 0;
		private boolean doubleSleep = false;
		boolean firstFrame = true;
		boolean isReceTwoVideo = false;
		public FrameSink decoder; // 待解码数据
		private String key;
		private String streamName;
		private String did;
		private int m_nServerChannel;
		private int m_nLocation;
		private String decoderKey;
		private ConcurrentHashMap<String, IAVListener> listeners;

		private int boundedMediaLength(int mediaLength, byte[] data, int recvLen) {
			// Caps the length to decode at the smallest of three values: the header's
			// media_length, the received length and the buffer size. A null buffer yields 0, so
			// nothing is decoded.
			int limit = Math.min(recvLen, data == null ? 0 : data.length);
			return Math.min(mediaLength, limit);
		}

		/**
		 * Handles one received frame: it is first passed to dispatchFrame, then may be dropped,
		 * held back for channel sync, decoded and paced by sleeping before dispatchDecodedVideo.
		 * This runs on the dispatch task's own thread, so every sleep or wait here stalls only
		 * this channel's queue.
		 */
		private void processFrame(RealMediaHeader mediahead, byte[] mData, int mRevLens) {
			dispatchFrame(mediahead, mData, mRevLens);
			
			this.m_nTvSec = mediahead.tv_sec;
			this.m_nTvMsec = mediahead.tv_msec;
			this.m_nFrametype = mediahead.frametype;
			
			String tmpFlag = Integer.toHexString(mediahead.sync_code);
			
			// Frames whose sync code belongs to the other play mode are ignored after
			// dispatchFrame, so they are never decoded.
			if((P2PNewDev.this.curPlayMode == 0 && "ff0001a6".equalsIgnoreCase(tmpFlag)) || ( 1 == P2PNewDev.this.curPlayMode && "ff0001a5".equalsIgnoreCase(tmpFlag)))
			{
				return;
			}
			
			if(1 == P2PNewDev.this.curPlayMode){
				// In playback mode the header holds seconds plus milliseconds. Example: tv_sec 12,
				// tv_msec 345 gives 12345 ms.
				m_lCurrentFramenTime = this.m_nTvMsec + this.m_nTvSec * 1000L;
				
				if(P2PNewDev.this.isSyncPlay && !this.isFreeChannel){
					if(mediahead.channel == 0){
						P2PNewDev.this.mainFrameTime = m_lCurrentFramenTime;
						try{
							if(P2PNewDev.this.recvTimeList.size() > 0){
								
								boolean flag = false;
								Iterator<Map.Entry<Integer, Long>> it = P2PNewDev.this.recvTimeList.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<Integer, Long> entry = it.next();
									long time = entry.getValue().longValue();
									int key0 = entry.getKey().intValue();
									Logger.error("core_", "sync 开始遍历 主:"+P2PNewDev.formatTime(P2PNewDev.this.mainFrameTime) + "子:"+P2PNewDev.formatTime(time));
									
									// 子通道已接近主通道，唤醒等待的子通道
									if(P2PNewDev.this.mainFrameTime - time > -syncThreshold + 1500){
										Logger.error("core_", "sync 开始唤醒");
										AvDispatchTask o = decodeTasks.get(did + "_" + key0);
										if(o != null) {
											synchronized (o) {
												o.notify();
												flag = true;
											}
										}
									}
								}
								if(flag){
									// The list is cleared only if at least one waiting task was
									// notified. Entries whose task was not found, or not yet close
									// enough, stay for the next main-channel frame.
									P2PNewDev.this.recvTimeList.clear();
								}
							}
						}catch(Exception e){
							Logger.error("core_", "sync e:"+e);
						}
					}
					if(mediahead.channel != 0){
						if(P2PNewDev.this.mainFrameTime == 0L){
							Logger.error("core_", "sync 主通道还没开始播放子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime > syncThreshold){
							Logger.error("core_", "sync 子通道视频在前主:"+P2PNewDev.formatTime(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime < -syncThreshold){
							Logger.error("core_", "sync 子通道视频在后 < -2000 主:"+P2PNewDev.formatTime(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
							P2PNewDev.this.recvTimeList.put(mediahead.channel, m_lCurrentFramenTime);
							// 视频主动让步
							try {
								synchronized (this) {
									// Blocks this dispatch thread until channel 0 calls notify on
									// this task while draining recvTimeList. Nothing else in this
									// method wakes it. An interrupt here becomes a
									// RuntimeException.
									this.wait();
								}
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
						}
					}
				}else if(this.isFreeChannel){
					
					if(mediahead.channel == 0){
						P2PNewDev.this.mainFrameTime = 0L;
					}
					// While the channel is being freed after a seek, an unchanged resevered[0]
					// marks frames from before the seek. These frames are discarded together with
					// the queued data.
					if(m_nLastReservered0 == mediahead.resevered[0]){
						decoder.clear();
						return;
					}
					if(this.m_nFrametype != 1){
						return;
					}
					Logger.error("core_", "sync seek free channel:" + this.m_nServerChannel + "CurrentFramenTime:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
					m_nLastReservered0 = mediahead.resevered[0];
					// This is the first frame after the seek. Clearing m_lLastFrameTime makes the
					// pacing code treat it as a fresh start and use the 40 ms default interval.
					this.isFreeChannel = false;
					this.m_lLastFrameTime = 0L;
					if(mediahead.channel == 0){
						P2PNewDev.this.mainFrameTime = m_lCurrentFramenTime;
						P2PNewDev.this.isSeeking = false;
					}
					
					if(P2PNewDev.this.isSyncPlay && mediahead.channel != 0){
						if(P2PNewDev.this.mainFrameTime == 0L){
							Logger.error("core_", "sync seek free 主通道还没开始播放子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime > syncThreshold){
							Logger.error("core_", "sync seek free 子通道视频在前主:"+P2PNewDev.formatTime(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime < -syncThreshold){
							Logger.error("core_", "sync seek free 子通道视频在后 < -2000 主:"+P2PNewDev.formatTime(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
							P2PNewDev.this.recvTimeList.put(mediahead.channel, m_lCurrentFramenTime);
							// 视频主动让步
							try {
								synchronized (this) {
									this.wait();
								}
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
						}
					}
				}
				
				m_nLastReservered0 = mediahead.resevered[0];
				
				// Unlike the checks above, an out-of-sync child frame here is simply dropped and
				// the thread does not wait.
				if(P2PNewDev.this.isSyncPlay && mediahead.channel != 0){
					if(P2PNewDev.this.mainFrameTime == 0L){
						Logger.error("core_", "sync after seek 主通道还没开始播放子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
						return;
					}
					
					if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime > syncThreshold){
						Logger.error("core_", "sync after seek 子通道视频在前主:"+P2PNewDev.formatTime(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
						return;
					}
					if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime < -syncThreshold){
						Logger.error("core_", "sync after seek 子通道视频在后 < -2000 主:"+P2PNewDev.formatTime(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatTime(m_lCurrentFramenTime));
						return;
					}
				}
			}
			else
				m_lCurrentFramenTime = this.m_nTvMsec / 1000L + this.m_nTvSec * 1000L;
			
			m_lSeekTimeSave = (m_lCurrentTime = System.currentTimeMillis()) - m_lAlarmStartTime;

			int codecId = mediahead.codec_id;
			if (codecId == 80) {
				if (ConstantsCore.m_nInitH265DecoderMore[this.m_nLocation] == -1 && this.m_nFrametype != 1) {
					Logger.debug(logTag, "clear not I frame data key=" + this.key + ",framteType=" + this.m_nFrametype);
				} else if (!this.m_bWaitIFrame || this.m_nFrametype == 1) {
					this.m_bWaitIFrame = false;
					if (this.m_nFrametype == 1) {
						// 获取 PPS SPS 信息
						int spsRet = HWH265_GetWidth_APIs.getSpsInfoFromFrame(mData, mRevLens, this.intSPS, 80);
						this.spsOffset = this.intSPS[0];
						this.spsLength = this.intSPS[1];
						this.spsExtra = this.intSPS[2];
						if (spsRet < 0) {
							onEvent("265_getSpsInfoFromFrame:" + spsRet);
							Logger.error("core_", "getSpsInfoFromFrame 265_I Ret:" + spsRet);
							return;
						}
						Arrays.fill(this.spsSize, 0);
						int parseRet = HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(mData, this.spsLength, this.spsSize, this.spsOffset);
						if (parseRet < 0) {
							onEvent("265_h265ParseSequenceParameterSet:" + parseRet);
						}
						// If the SPS gives no usable size, 1920x1080 is used so the decoder can
						// still be created.
						if (this.spsSize[0] <= 0 || this.spsSize[1] <= 0) {
							this.spsSize[0] = 1920;
							this.spsSize[1] = 1080;
							Logger.warn("core_", "dataSize <= 0 resize 1920:1080");
						}
						if (ConstantsCore.m_nInitH265DecoderMore[this.m_nLocation] == -1) {
							ConstantsCore.m_nInitH265DecoderMore[this.m_nLocation] = HWH265_APIs.createWithChannel(this.m_nLocation, this.spsSize[0], this.spsSize[1]);
							this.m_nCurWidth = this.spsSize[0];
							this.m_nCurHeight = this.spsSize[1];
						} else if (this.spsSize[0] != this.m_nCurWidth || this.spsSize[1] != this.m_nCurHeight) {
							Logger.error("core_", "h265 w h change decode reinit");
							HWH265_APIs.delete(this.m_nLocation);
							ConstantsCore.m_nInitH265DecoderMore[this.m_nLocation] = -1;
							ConstantsCore.m_nInitH265DecoderMore[this.m_nLocation] = HWH265_APIs.createWithChannel(this.m_nLocation, this.spsSize[0], this.spsSize[1]);
							this.m_nCurWidth = this.spsSize[0];
							this.m_nCurHeight = this.spsSize[1];
						}
						if (this.m_lLastFrameTime == 0L) {
							this.m_lStartTime = System.currentTimeMillis();
						}
					}
					
					if (mediahead.frameno != this.m_nLastFrameNo + 1 && this.m_nFrametype != 1 && !mediahead.frameTypeSmartP && this.m_nLastFrameNo != 0) {
						Logger.error("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + this.m_nLastFrameNo + "cur frameno:" + mediahead.frameno + "frametype:" + mediahead.frametype + "key:" + this.key);
						return;
					}

					// aov
					if (P2PNewDev.this.isBackPlayback && P2PNewDev.this.m_lPlaybackStartTime > 0L && P2PNewDev.this.m_lPlaybackStartTime - this.m_lCurrentFramenTime > 5000L) {
						Logger.warn("core_", "aov 定位后丢帧:" + this.m_lCurrentFramenTime);
						onEvent("aovSeekTime - CurrentFramenTime > 5 * 1000");
						return;
					}
					P2PNewDev.this.m_lPlaybackStartTime = 0L;

					// This loop body runs at most once, because i is set to 0 after the first
					// pass. It is skipped entirely when the bounded length is 0 or negative.
					for (int i = boundedMediaLength(mediahead.media_length, mData, mRevLens); i > 0; i = 0) {
						try {
							if (this.m_nCurWidth <= 0) {
								return;
							}
							if (this.m_nCurHeight <= 0) {
								return;
							}
							// Sizes above 19200x10800 are treated as bogus and replaced by
							// 1920x1080 before the output buffer is sized.
							if ((this.m_nCurWidth > 19200) || (this.m_nCurHeight > 10800)) {
								this.m_nCurWidth = 1920;
								this.m_nCurHeight = 1080;
							}
							// The output is YUV 4:2:0, which needs width*height*3/2 bytes.
							// Example: 1920x1080 needs 3110400 bytes. The buffer is reallocated
							// only when this size changes.
							int j = this.m_nCurWidth * this.m_nCurHeight * 3 / 2;
							this.m_nYuvSize = j;
							if (this.m_byDataDecodeSEND.length != j) {
								this.m_byDataDecodeSEND = new byte[j];
							}
							int decodeRet = HWH265_APIs.decodeAU(this.m_nLocation, mData, i, this.m_byDataDecodeSEND, j, this.arr_DataSize);
							if (decodeRet <= 0) {
								onEvent("265_decodeAU:" + decodeRet + " type:" + this.m_nFrametype);
								Logger.error("core_", "decodeAU 265_ Ret:" + decodeRet);
								this.m_bWaitIFrame = true;
								return;
							}
							// The decoder's reported size wins over the SPS size and is used for
							// the next buffer and for display.
							if ((this.m_nCurWidth != this.arr_DataSize[0]) || (this.m_nCurHeight != this.arr_DataSize[1])) {
								Logger.verbose(logTag,
										"retH265 yuv width or height is chang: " + this.m_nCurWidth + " "
												+ this.m_nCurHeight + " " + this.arr_DataSize[0] + " "
												+ this.arr_DataSize[1] + " " + this.key);
								this.m_nCurWidth = this.arr_DataSize[0];
								this.m_nCurHeight = this.arr_DataSize[1];
							}
							// Frames marked frameTypeIgnore are still decoded to keep the
							// decoder's reference state, but they are not paced or displayed.
							if (mediahead.frameTypeIgnore) {
								return;
							}
							this.m_lDecodedTime = System.currentTimeMillis();
							if (this.m_lLastFrameTime != 0L) {
								// The wanted gap between frames is the difference of their
								// timestamps. A zero or negative difference, such as repeated or
								// backward timestamps, falls back to 40 ms.
								this.m_nSleepTime = (int) (this.m_lCurrentFramenTime - this.m_lLastFrameTime);
								Logger.verbose("core_", "m_nSleepTime:" + this.m_nSleepTime);
								if (this.m_nSleepTime <= 0) {
									this.m_nSleepTime = 40;
								}
							}

							// On the first frame, or after a gap of at least 1000 ms live or 6000
							// ms in playback at normal speed, pacing restarts at 40 ms instead of
							// sleeping through the gap.
							if (!P2PNewDev.this.isBackPlayback && (this.m_lLastFrameTime == 0L
									|| (P2PNewDev.this.curPlayMode == 0 && this.m_nSleepTime >= 1000)
									|| (1 == P2PNewDev.this.curPlayMode && this.m_nSleepTime >= 6000))) {
								if (P2PNewDev.this.m_nPPPPScaleNumberH263 == 1) {
									Logger.verbose("core_", "playbackSpeed:1 m_nSleepTime:40");
									this.m_nSleepTime = 40;
								}
							}
							if (!P2PNewDev.this.isBackPlayback && this.m_nSleepTime > 8000 && P2PNewDev.this.m_nPPPPScaleNumberH263 > 1) {
								this.m_nSleepTime = 40;
							}
							if (!P2PNewDev.this.isBackPlayback && mediahead.frameno != this.m_nLastFrameNo + 1 && P2PNewDev.this.m_nPPPPScaleNumberH263 == 1) {
								this.m_nSleepTime = 40;
								this.m_nRemainTime = 0;
							}
							
							this.m_nLastFrameNo = mediahead.frameno;
							this.m_lLastFrameTime = this.m_lCurrentFramenTime;
							// Time used is wall time since the previous frame, minus the sleep
							// already done. Values over 1000 ms, non-positive values or an unset
							// start time fall back to 40 ms.
							this.m_nTimeUsed = (int) (this.m_lDecodedTime - this.m_lStartTime - this.m_nReSleepTime);
							if ((this.m_nTimeUsed > 1000) || (this.m_lStartTime == 0L) || (this.m_nTimeUsed <= 0)) {
								this.m_nTimeUsed = 40;
							}
							if (P2PNewDev.this.isStopVideoshows && this.firstFrame) {
								this.m_lStartTime = 0L;
							} else {
								this.m_lStartTime = System.currentTimeMillis();
							}
							Logger.verbose("H265_", "m_nSleepTime:" + this.m_nSleepTime + " nTimeUsed:" + this.m_nTimeUsed
									+ " m_nRemainTime:" + this.m_nRemainTime + " sleep m_nReSleepTime: " + this.m_nReSleepTime
									+ " m_nReSleepTime / playbackSpeed:" + (this.m_nReSleepTime / P2PNewDev.this.m_nPPPPScaleNumberH263)
									+ " channel:" + this.m_nServerChannel + " type:" + this.m_nFrametype + "size:" + this.decoder.size()
									+ " no:" + mediahead.frameno + " type:" + mediahead.frametype);

							if (P2PNewDev.this.curPlayMode == 0) {
								// When more than 15 frames are queued (30 when isStopVideoshows is
								// set), pacing is skipped so the backlog drains.
								if (this.decoder.size() > (P2PNewDev.this.isStopVideoshows ? 30 : 15)) {
									this.m_nRemainTime = 0;
									this.m_nReSleepTime = 0;
								} else if (this.m_nSleepTime > this.m_nTimeUsed + this.m_nRemainTime) {
									this.m_nReSleepTime = this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime;
									// doubleSleep has hysteresis. It turns on at 3 or fewer queued
									// frames and off at 6 or more, and while it is on the sleep is
									// doubled to let the queue refill.
									if (P2PNewDev.this.isStopVideoshows && P2PNewDev.this.allowDoubleSleep && this.decoder.size() <= 3 && !this.doubleSleep) {
										Logger.verbose("live_H264_", "doubleSleep:" + this.doubleSleep);
										this.doubleSleep = true;
									}
									if (P2PNewDev.this.isStopVideoshows && P2PNewDev.this.allowDoubleSleep && this.decoder.size() >= 6 && this.doubleSleep) {
										Logger.verbose("live_H264_", "doubleSleep:" + this.doubleSleep);
										this.doubleSleep = false;
									}
									if (this.doubleSleep) {
										this.m_nReSleepTime *= 2;
									}
									Thread.sleep(this.m_nReSleepTime);
									this.m_nRemainTime = 0;
								} else {
									// When decoding took longer than the frame gap, the overrun is
									// carried into m_nRemainTime and shortens later sleeps.
									// Example: a gap of 40 ms with 55 ms used leaves 15 ms carried
									// over.
									this.m_nRemainTime = this.m_nTimeUsed + this.m_nRemainTime - this.m_nSleepTime;
									this.m_nReSleepTime = 0;
								}
							} else {//back
								if (this.m_nSleepTime > this.m_nTimeUsed + this.m_nRemainTime) {
									// In playback, gaps of 900 ms or more sleep a fixed interval
									// instead. The interval is 250 ms when playmodeSpeed is 1 or
									// the scale is 4, and 1000 ms otherwise.
									if (P2PNewDev.this.isBackPlayback && this.m_nSleepTime >= 900) {
										int interval;
										if (P2PNewDev.this.playmodeSpeed != 1 && P2PNewDev.this.m_nPPPPScaleNumberH263 != 4) {
											interval = 1000;
										} else {
											interval = 250;
										}
										if ((this.m_nReSleepTime = interval - this.m_nTimeUsed - this.m_nRemainTime) < 0) {
											this.m_nReSleepTime = 0;
										}
										Logger.info("back_H265_", "m_nSleepTime:" + this.m_nSleepTime + " nTimeUsed:"
												+ this.m_nTimeUsed + " m_nRemainTime:" + this.m_nRemainTime + " sleep m_nReSleepTime: " + this.m_nReSleepTime + " interval:" + interval);
										try {
											Thread.sleep(this.m_nReSleepTime);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									} else {
										// In playback the remaining sleep is divided by the speed
										// scale. Example: 80 ms at scale 2 sleeps 40 ms.
										this.m_nReSleepTime = (this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime) / P2PNewDev.this.m_nPPPPScaleNumberH263;
										try {
											Thread.sleep(this.m_nReSleepTime);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									this.m_nRemainTime = 0;
								} else {
									this.m_nRemainTime = this.m_nTimeUsed + this.m_nRemainTime - this.m_nSleepTime;
									this.m_nReSleepTime = 0;
									// In playback the carried overrun is dropped once it exceeds
									// 1000 ms, so one slow frame cannot suppress sleeping for
									// long.
									if (this.m_nRemainTime > 1000) {
										this.m_nRemainTime = 0;
									}
								}
							}
							dispatchDecodedVideo(this.did, this.m_nServerChannel, this.m_nCurWidth, this.m_nCurHeight,
									this.m_nTvSec, this.m_nIndexFrame, this.m_byDataDecodeSEND);
						} catch (Exception localException1) {
							Logger.error(logTag, localException1.toString());
						}
					}
				}
			} else if (codecId == 78) {
				if (this.m_bWaitIFrame && this.m_nFrametype != 1) {
					return;
				}
				this.m_bWaitIFrame = false;
				if ((this.m_nMediaLength = boundedMediaLength(mediahead.media_length, mData, mRevLens)) > 0) {
					if (this.m_nFrametype == 1) {
						// 获取 PPS SPS 信息
						int spsRet = HWH265_GetWidth_APIs.getSpsInfoFromFrame(mData, mRevLens, this.intSPS, 78);
						this.spsOffset = this.intSPS[0];
						this.spsLength = this.intSPS[1];
						this.spsExtra = this.intSPS[2];
						if (spsRet < 0) {
							onEvent("264_getSpsInfoFromFrame:" + spsRet);
							Logger.error("core_", "getSpsInfoFromFrame 264_I Ret:" + spsRet);
							return;
						}
						Arrays.fill(this.spsSize, 0);
						int parseRet = HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(mData, this.spsLength, this.spsSize, this.spsOffset);
						if (parseRet < 0) {
							Logger.error("core_", "h264ParseSequenceParameterSet 264_I Ret:" + parseRet);
							onEvent("264_h264ParseSequenceParameterSet:" + parseRet);
						}
						this.m_nCurWidth = this.spsSize[0];
						this.m_nCurHeight = this.spsSize[1];
						if (this.m_lLastFrameTime == 0L) {
							this.m_lStartTime = System.currentTimeMillis();
						}
						if ((this.m_nCurWidth <= 0) || (this.m_nCurHeight <= 0)) {
							this.m_nCurWidth = 1920;
							this.m_nCurHeight = 1080;
						}
						if ((this.m_nCurWidth > 19200) || (this.m_nCurHeight > 10800)) {
							this.m_nCurWidth = 1920;
							this.m_nCurHeight = 1080;
						}
					}
					if (this.m_nCurWidth > 0 && this.m_nCurHeight > 0) {
						if (mediahead.frameno != this.m_nLastFrameNo + 1 && this.m_nFrametype != 1 && !mediahead.frameTypeSmartP && this.m_nLastFrameNo != 0) {
							Logger.error("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + this.m_nLastFrameNo + "cur frameno:" + mediahead.frameno + "frametype:" + mediahead.frametype + "key:" + this.key);
							return;
						}

						// aov
						if (P2PNewDev.this.isBackPlayback && P2PNewDev.this.m_lPlaybackStartTime > 0L && P2PNewDev.this.m_lPlaybackStartTime - this.m_lCurrentFramenTime > 5000L) {
							Logger.verbose("core_", "aov 定位后丢帧:" + this.m_lCurrentFramenTime);
							onEvent("264_ovSeekTime - CurrentFramenTime > 5 * 1000");
							return;
						}
						P2PNewDev.this.m_lPlaybackStartTime = 0L;

						int j = this.m_nCurWidth * this.m_nCurHeight * 3 / 2;
						this.m_nYuvSize = j;
						if (this.m_byDataDecodeSEND.length != j) {
							this.m_byDataDecodeSEND = new byte[j];
						}
						if ((this.m_retdata = FfmpegIF.DecodingNewYUVWithStringChannel(this.decoderKey, this.m_byDataDecodeSEND, j,
								mData, this.m_nMediaLength, this.arr_DataSize)) != 1) {
							onEvent("264_DecodingNewYUVWithStringChannel:" + this.m_retdata + " type:" + this.m_nFrametype);
							Logger.error("doVideoData264", " ret=" + this.m_retdata + " m_width=" + this.m_nCurWidth + " m_height="
									+ this.m_nCurHeight + " key=" + this.key + " arrDataSize[0]=" + this.arr_DataSize[0] + "  arrDataSize[1]=" + this.arr_DataSize[1]
									+ " m_location=" + this.m_nLocation + " frametype=" + this.m_nFrametype);
							this.m_bWaitIFrame = true;
							// 连续解码失败则重建解码器
							if (++this.failedDecodeFrame > 5) {
								FfmpegIF.DecodeReleaseWithStringChannel(this.decoderKey);
								ConstantsCore.m_nInitH264DecoderMore[this.m_nLocation] = FfmpegIF.DecodeInitWithStringChannel(this.decoderKey, 640, 360, 28);
								Logger.error("doVideoData", "销毁解码器  m_location=" + this.m_nLocation + " key=" + this.key);
							}
							return;
						}
						this.failedDecodeFrame = 0;
						if ((this.m_nCurWidth != this.arr_DataSize[0]) || (this.m_nCurHeight != this.arr_DataSize[1])) {
							Logger.warn("doVideoData",
									"yuv width and height is change: " + this.m_nCurWidth + " " + this.m_nCurHeight + " "
											+ this.arr_DataSize[0] + " " + this.arr_DataSize[1] + " " + this.key);
							this.m_nCurWidth = this.arr_DataSize[0];
							this.m_nCurHeight = this.arr_DataSize[1];
						}
						if (mediahead.frameTypeIgnore) {
							return;
						}
						this.m_lDecodedTime = System.currentTimeMillis();
						if (this.m_lLastFrameTime != 0L) {
							this.m_nSleepTime = (int) (this.m_lCurrentFramenTime - this.m_lLastFrameTime);
							Logger.verbose("core_", "m_nSleepTime:" + this.m_nSleepTime);
							if (this.m_nSleepTime <= 0) {
								this.m_nSleepTime = 40;
							}
						}
						// The default playback interval is 1000 ms. It is lowered to 250 ms below
						// under the same condition as in the codec 80 branch.
						int interval = 1000;
						if (!P2PNewDev.this.isBackPlayback && (this.m_lLastFrameTime == 0L
								|| (P2PNewDev.this.curPlayMode == 0 && this.m_nSleepTime >= 1000)
								|| (1 == P2PNewDev.this.curPlayMode && this.m_nSleepTime >= 6000))) {
							if (P2PNewDev.this.m_nPPPPScaleNumberH263 == 1) {
								this.m_nSleepTime = 40;
							}
						}
						if (!P2PNewDev.this.isBackPlayback && this.m_nSleepTime > 8000 && P2PNewDev.this.m_nPPPPScaleNumberH263 > 1) {
							this.m_nSleepTime = 40;
						}
						if (!P2PNewDev.this.isBackPlayback && mediahead.frameno != this.m_nLastFrameNo + 1 && P2PNewDev.this.m_nPPPPScaleNumberH263 == 1) {
							this.m_nSleepTime = 40;
							this.m_nRemainTime = 0;
						}
						this.m_nLastFrameNo = mediahead.frameno;
						this.m_lLastFrameTime = this.m_lCurrentFramenTime;
						this.m_nTimeUsed = (int) (this.m_lDecodedTime - this.m_lStartTime - this.m_nReSleepTime);
						if ((this.m_nTimeUsed > 1000) || (this.m_lStartTime == 0L) || (this.m_nTimeUsed <= 0)) {
							Logger.verbose("core_", "nTimeUsed:" + this.m_nTimeUsed);
							this.m_nTimeUsed = 40;
						}
						Logger.verbose("264_", " m_nSleepTime" + this.m_nSleepTime + " nTimeUsed:" + this.m_nTimeUsed + " m_nRemainTime:" + this.m_nRemainTime
								+ " channel:" + this.m_nServerChannel + "type:" + this.m_nFrametype + "size:" + this.decoder.size()
								+ " no:" + mediahead.frameno + " type:" + mediahead.frametype);
						if (P2PNewDev.this.isStopVideoshows && this.firstFrame) {
							this.m_lStartTime = 0L;
						} else {
							this.m_lStartTime = System.currentTimeMillis();
						}

						if (P2PNewDev.this.curPlayMode == 0) {
							if (this.decoder.size() <= (P2PNewDev.this.isStopVideoshows ? 30 : 15)) {
								int usedTotal = this.m_nTimeUsed + this.m_nRemainTime;
								if (this.m_nSleepTime > usedTotal) {
									this.m_nReSleepTime = this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime;
									if (P2PNewDev.this.isStopVideoshows && P2PNewDev.this.allowDoubleSleep && this.decoder.size() <= 3 && !this.doubleSleep) {
										Logger.verbose("live_H264_", "doubleSleep:" + this.doubleSleep);
										this.doubleSleep = true;
									}
									if (P2PNewDev.this.isStopVideoshows && P2PNewDev.this.allowDoubleSleep && this.decoder.size() >= 6 && this.doubleSleep) {
										Logger.verbose("live_H264_", "doubleSleep:" + this.doubleSleep);
										this.doubleSleep = false;
									}
									try {
										if (this.doubleSleep) {
											this.m_nReSleepTime *= 2;
										}
										Thread.sleep(this.m_nReSleepTime);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									this.m_nRemainTime = 0;
								} else {
									this.m_nRemainTime = usedTotal - this.m_nSleepTime;
									Logger.verbose("live_H264_", "m_nRemainTime: " + this.m_nRemainTime + " nTimeUsed:" + this.m_nTimeUsed + " m_nSleepTime" + this.m_nSleepTime);
									this.m_nReSleepTime = 0;
								}
							} else {
								this.m_nRemainTime = 0;
								this.m_nReSleepTime = 0;
							}
						} else {//back
							int usedTotal = this.m_nTimeUsed + this.m_nRemainTime;
							if (this.m_nSleepTime > usedTotal) {
								if (P2PNewDev.this.isBackPlayback && this.m_nSleepTime >= 900) {
									if (P2PNewDev.this.playmodeSpeed == 1 || P2PNewDev.this.m_nPPPPScaleNumberH263 == 4) {
										interval = 250;
									}
									if ((this.m_nReSleepTime = interval - this.m_nTimeUsed - this.m_nRemainTime) < 0) {
										this.m_nReSleepTime = 0;
									}
									Logger.info("back_H264_", "m_nSleepTime:" + this.m_nSleepTime + " nTimeUsed:"
											+ this.m_nTimeUsed + " m_nRemainTime:" + this.m_nRemainTime + " sleep m_nReSleepTime: " + this.m_nReSleepTime + " interval:" + interval);
									try {
										Thread.sleep(this.m_nReSleepTime);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									this.m_nReSleepTime = (this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime) / P2PNewDev.this.m_nPPPPScaleNumberH263;
									try {
										Thread.sleep(this.m_nReSleepTime);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								this.m_nRemainTime = 0;
							} else {
								this.m_nRemainTime = usedTotal - this.m_nSleepTime;
								this.m_nReSleepTime = 0;
								if (this.m_nRemainTime > 1000) {
									this.m_nRemainTime = 0;
								}
							}
						}
						dispatchDecodedVideo(this.did, this.m_nServerChannel, this.m_nCurWidth, this.m_nCurHeight,
								this.m_nTvSec, this.m_nIndexFrame, this.m_byDataDecodeSEND);
					} else {
						onEvent("264_m_width <= 0 || m_height <= 0");
					}
				}
			}
		}
	}
}
