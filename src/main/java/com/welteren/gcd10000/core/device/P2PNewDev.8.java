package com.welteren.gcd10000.core.device;
import android.media.AudioTrack;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.SpeakHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.RecordFileWriter;
import com.welteren.gcd10000.core.recording.StreamRecorder;
import com.linkwil.audio_process.Apm;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
    private static final String TAG;
    public static final int ERR_TIMEOUT = -5000;
    /**
     * 初始句柄
     */
    public static final int INVALID_HANDLE = -1;
    public static final byte DEFAULT_SEARCH_CODE = 2;
    private static P2PNewDev instance;
    private static final int MODE_LIVE = 0;
    private static final int MODE_PLAYBACK = 1;
    private static final byte[] DEFAULT_BYTES;
    private static int sCounter;
    /**
     * 引用 流录像的全局流输出
     */
    private BufferedOutputStream recordStream;
    private Class reflectClass;
    private Method reflectMethod;
    public int channel;
    public String recordPath;
    private Apm apm;
    public boolean isOnline;
    private Map<Integer, StreamRecorder> channelDecoders;
    private FileReadTask decodeThread;
    private OnRecordingListener recordingListener;
    private StreamRecorder currentChannelInfo;
    Set<Integer> channelSet;
    public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();
    public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, ConnectTask> audioDecoders = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, PlaybackTask> commandTasks = new ConcurrentHashMap<>(4);
    /**
     * 播放标识
     */
    private boolean playing = false;
    private AudioPlayThread2 audioThread = null;
    public boolean autoReconnect = true;
    private String channelKey = "0";
    private boolean audioReady = false;
    private boolean audioCaptureEnabled = false;
    private boolean speakPaused = false;
    private int audioLimitChannel = -1;
    private ConnectTask videoBuffer = new ConnectTask();
    private ConnectTask audioBuffer = new ConnectTask();
    private AudioTrack audioTrack = null;
    private AudioTrack audioTrackAlt = null;
    private int playMode = 0;
    public boolean isRecording = false;
    public boolean m_isPlaybackPauseByUser = false;
    /**
     * 当前是否正在录像
     */
    public boolean recording = false;
    /**
     * 是否需要录像
     */
    public boolean recordEnabled = true;
    public boolean isPaused = false;
    private boolean frameSeen = false;
    private boolean isReconnecting = false;
    private byte[] aecBuffer;
    private int aecOffset;
    short[] renderShorts;
    private Object aecLock;
    private int currentChannel;

    public class DeviceSession implements Serializable {
        private static final long serialVersionUID = -4742548729710406686L;
        /**
         * 设备id
         */
        public String did;
        /**
         * P2P通道
         */
        public int handleSession = INVALID_HANDLE;
        /**
         * 会话信息
         */
        public st_PPCS_Session ppcsSession;
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();
        public boolean isLoadThread = false;
        public ReceiveThread receiveThread = null;

        /**
         * Resets the connection state but keeps the registered listeners, unlike clear().
         */
        public void clearData() {
            handleSession = INVALID_HANDLE;
            ppcsSession = null;
            isLoadThread = false;
        }

        public void clear() {
            handleSession = INVALID_HANDLE;
            ppcsSession = null;
            isLoadThread = false;
            avListeners.clear();
        }

        @Override
        public String toString() {
            return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession + ", avListeners=" + avListeners + "]";
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by did only, and a session with a null did is never equal to anything.
            return did != null && obj != null && did.equals(((DeviceSession) obj).did);
        }
    }

    class AvDispatchTask implements Runnable {
        private int frameType;
        private int maxFrameWait;
        private int frameWaitCount;
        private int packetCount;
        private int codecType;
        private int gopFrameCount;
        private IAVListener firstListener;
        private IAVListener recordListener;
        private IAVListener secondListener;
        private IAVListener thirdListener;
        private IAVListener fifthListener;
        private long curFrameTime;
        private long baseMsec;
        private long lastIFrameTime;
        private long baseTimestamp;
        private byte[] frameBuffer;
        /**
         * 解码线程停止标识
         */
        public boolean running = true;
        private int retryCount = 0;
        private int dropCount = 0;
        private int[] posInfo = new int[4];
        private byte[] outBuffer = new byte[0];
        private boolean firstIFrameSeen = false;
        private long prevTime = 0;
        private long lastTotalBytes = 0;
        private int pendingFrames = 0;
        private int gopCount = 0;
        private int lastFrameNo = 0;
        private long curFrameTimeHolder = 0;
        private int bufferedFrames = 0;
        private int[] decodeLengths = new int[2];
        private byte dataType = -1;
        public boolean pausedByBuffer = false;
        private long lastPauseMs = 0;
        private int decodeRet = -1;
        private Integer countHolder = new Integer(0);
        private Integer sizeHolder = new Integer(0);
        private Integer indexHolder = new Integer(0);
        private int frameCounts[] = new int[3];
        private int frameIndex = 0;
        private int idleCount = 0;
        private boolean isSeeking = false;
        boolean firstFrame = true;
        boolean syncBlocked = false;
        private long curFrameTime1 = 0;
        private long decodeStartMs = 0;
        private int lastFrameType = 0;
        private int decodedBytes = 0;
        private long lastSeekTime = 0;
        private long lastAudioTime = 0;
        private Object[] argsHolder = new Object[1];
        /**
         * 解码缓冲区
         */
        public FrameSink decoder;
        private String deviceKey;
        private String keyTwo;
        private String audioKey;
        private String channelId;
        private String keyFive;
        private String deviceUid;
        private int channel;
        private int location;
        private String decoderKey;
        private ConcurrentHashMap<String, IAVListener> avListenerMap;
        private IAVListener lastListener;

        public AvDispatchTask(String id, String deviceUid, int channel, int mLen, int location, String listenerKey) {
            decoder = new FrameSink(mLen);
            deviceKey = new String(id);
            keyTwo = deviceUid + "_10002";
            audioKey = deviceUid + "_10003";
            channelId = deviceUid + "_10004";
            keyFive = deviceUid + "_10005";
            this.deviceUid = new String(deviceUid);
            this.channel = channel;
            this.location = location;
            decoderKey = String.valueOf(location);
            // Without a session for the device, the task is built with running false, so run()
            // goes straight to cleanup.
            final DeviceSession mP2PVO = P2PNewDev.this.devices.get(deviceUid);
            if (mP2PVO == null) {
                running = false;
                Logger.error("FIFODecode", "p2pvo is null");
                return;
            }
            this.avListenerMap = mP2PVO.avListeners;
            lastListener = avListenerMap.get(listenerKey);

            Logger.error("core_", "FIFODecode 创建解码线程 key:" + id + " avListeners size:" + avListenerMap.size() + " " + avListenerMap.containsKey(id));
        }

        @Override
        public void run() {
            baseMsec = System.currentTimeMillis();
            lastIFrameTime = 0;
            VideoNode frameNode = null;
            Logger.error("FIFODecode", "创建解码线程：" + deviceKey + "  m_location=" + location);
            boolean isFirstFrame = true;
            boolean paused = false;
            try {
                while (running) {
                    // Polls every 20 ms while the queue is empty. The loop exits only when running
                    // is cleared or the thread is interrupted.
                    if (decoder.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    // Until a frame of type 1 (an I-frame) arrives, frames are polled and
                    // discarded, so decoding never starts on a dependent frame. Setting
                    // syncBlocked re-enters this wait.
                    if (firstFrame || syncBlocked) {
                        if (isFirstFrame || syncBlocked) {
                            frameNode = decoder.poll();
                            if (1 == frameNode.m_header.frametype) {
                                syncBlocked = false;
                                Logger.error("core_", "第一个I帧 frameNo:" + frameNode.m_header.frameno);
                                onEvent("first I frame");
                                processFrame(frameNode.m_header, frameNode.pAVData, frameNode.nAVDataSize);
                                isFirstFrame = false;
                            } else {
                                Logger.error("core_", "其他帧类型" + frameNode.m_header.frametype);
                            }
                            continue;
                        } else {
                            // After the first I-frame, frames are held until more than 3 are
                            // queued (or more than 8 once frameSeen is set) before normal dispatch
                            // begins.
                            if (decoder.size() > (frameSeen ? 8 : 3)) {
                                firstFrame = false;
                            } else {
                                Thread.sleep(20);
                                continue;
                            }
                        }
                    }
                    // Playback flow control with hysteresis: ask the device to pause at 100 queued
                    // frames and resume at 30 or fewer, so requests do not toggle on every frame.
                    if (1 == playMode) {
                        // While pausedByBuffer is set, a pause that this loop requested is always
                        // undone and no new one is sent.
                        if (pausedByBuffer) {
                            if (paused) {
                                DevicesManage.getInstance().playbackPause(deviceUid, "false");
                                paused = false;
                            }
                        } else {
                            if (isReconnecting && channel != 0) {
                                // 该通道正在重连，不做处理
                            } else if (decoder.size() >= 100 && !paused) {
                                DevicesManage.getInstance().playbackPause(deviceUid, "true");
                                paused = true;
                            } else if (decoder.size() <= 30 && paused) {
                                DevicesManage.getInstance().playbackPause(deviceUid, "false");
                                paused = false;
                            }
                        }
                        // A user pause stops consuming frames but leaves the queue and the device
                        // pause state as they are.
                        if (m_isPlaybackPauseByUser) {
                            Thread.sleep(20);
                            continue;
                        }
                    }
                    frameNode = decoder.poll();
                    if (frameNode != null) {
                        processFrame(frameNode.m_header, frameNode.pAVData, frameNode.nAVDataSize);
                    }
                }
            } catch (InterruptedException e) {
                Logger.error("FIFODecode", "InterruptedException " + deviceKey + " " + e.getMessage());
            }
            // Cleanup runs on both normal exit and interrupt. After release(), decoder is null, so
            // the task must not be reused.
            releaseDecoder();
            release();
            Logger.error("core_", "FIFODecode 销毁解码线程：" + deviceKey + "  m_location=" + location);
        }

        public void release() {
            decoder = null;
            outBuffer = null;
            firstListener = null;
            lastListener = null;
            Logger.warn("core_", "listenerDefault set null");
        }
    }

    class AudioPlayThread2 implements Runnable {
        ArrayList<byte[]> chunkList = new ArrayList<byte[]>();
        //16bit
        public static final int BUF_BYTES = 5 * 1024;
        public static final int PCM_CHUNK_BYTES = 640;
        public static final int CHUNK_BYTES = 320;
        byte[] pcmBuf = new byte[BUF_BYTES];
        byte[] decodeBuf = new byte[PCM_CHUNK_BYTES];
        private byte[] rawBuf = new byte[1];
        /**
         * 表示{@link #pcmBuf}的当前长度
         */
        private int outPos;
        private int[] decodeLen = new int[1];
        private int chunkCount;
        private int chunkIndex = 0;
        private byte lastPosId = -1;
        private long lastAudioTime = 0;
        private long lastTimeSec = 0;
        private int timestamp90k = 0;
        private long curTimeMs = 0;
        private byte[] pesHeader;

        @Override
        public void run() {
            int nAudioDataSize;
            videoBuffer.clear();//清空解码缓冲区，从头开始音频播放
            RealMediaHeader realMediaHeader = new RealMediaHeader();
            boolean isFirstFrame = true;
            byte[] data = null;
            int nAudioCodecID;
            int value = 0;
            while (playing) {
                if (videoBuffer.isEmpty()) {
                    // Idle back-off: after about 100 empty polls of 20 ms (about 2 s), polling
                    // slows to once a second until data arrives.
                    if (value > 100) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        value++;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                if (1 == playMode) {
                    if (m_isPlaybackPauseByUser) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }
                data = videoBuffer.poll();
                // 取到数据后重新计算空闲次数
                value = 0;
                // Frames shorter than the 32-byte header are skipped. The payload is everything
                // after the header.
                if (data != null && data.length >= 32) {
                    if (isFirstFrame) {
                        Logger.error(TAG, "--initAudioDev(.)=");
                        // The track is initialised lazily on the first valid frame, and init is
                        // retried on each frame until it succeeds.
                        boolean result = initInAudioTrack(8000, 0, 1);
                        if (result) {
                            audioTrack.play();
                            isFirstFrame = false;
                        }
                        Logger.error(TAG, "--initAudioDev(.)=" + result);
                    }
                    realMediaHeader.setData(data);
                    nAudioDataSize = data.length - 32;
                    if (rawBuf.length != nAudioDataSize) {
                        rawBuf = new byte[nAudioDataSize];
                    }
                    Arrays.fill(rawBuf, (byte) 0);
                    System.arraycopy(data, 32, rawBuf, 0, nAudioDataSize);

                    // 先写录像 再进行同步音频
                    writeRecordFrame(realMediaHeader, rawBuf, nAudioDataSize);
                    // With autoReconnect set, the frame is only recorded (and paced in playback)
                    // and never decoded or played. The code below runs only when it is false.
                    if (autoReconnect) {
                        if (1 == playMode) {
                            // Playback pacing sleeps for the gap between consecutive frame
                            // timestamps. A gap above 1 s or not positive (a jump or a rewind)
                            // resets the reference without sleeping.
                            long curTimeMillis = realMediaHeader.tv_msec + realMediaHeader.tv_sec * 1000L;
                            long diff = curTimeMillis - lastAudioTime;
                            if (diff > 1000 || diff <= 0) {
                                Logger.verbose("doAuidoData", " auido > 1000");
                                lastAudioTime = curTimeMillis;
                            } else {
                                try {
                                    Logger.verbose("doAuidoData", " sleep=" + diff);
                                    Thread.sleep(diff);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                lastAudioTime = curTimeMillis;
                            }
                        }
                        continue;
                    }
                    // 这里处理取消正在解码的音频
                    if (isRecording) {
                        // While isRecording is set, frames whose position id equals the last one
                        // seen are treated as stale. The whole queue is flushed and lastPosId is
                        // not updated.
                        if (lastPosId == realMediaHeader.resevered[0]) {
                            videoBuffer.clear();
                            Logger.verbose("doAuidoData", " m_isPlaybackSeek positionId=" + lastPosId);
                            continue;
                        }
                    } else {
                        lastPosId = realMediaHeader.resevered[0];
                    }
                    // 限制只允许播放一个通道
                    if ((audioLimitChannel >= 0) && (audioLimitChannel != realMediaHeader.channel)) {
                        Logger.verbose("doAuidoData", " audioLimitChannel:" + audioLimitChannel);
                        continue;
                    }
                    // 开始解码
                    nAudioCodecID = realMediaHeader.codec_id;
                    decodeAudio(nAudioCodecID, rawBuf, nAudioDataSize);
                }
            }
            releaseInAudioTrack();
            Logger.error(TAG, "---ThreadPlayAudio is exit.");
        }

        private void writeRecordFrame(RealMediaHeader realMediaHeader, byte[] rawBuf, int nAudioDataSize) {
            // Priority order: per-channel recorders when online, then the current-channel
            // recorder, then the raw local file stream. Only the first matching path writes.
            if (isOnline && null != channelDecoders) {
                StreamRecorder decoderPointer = channelDecoders.get(realMediaHeader.channel);
                if (null != decoderPointer) {
                    decoderPointer.writeAudioFrame(realMediaHeader, rawBuf, nAudioDataSize, 1 == playMode);
                }
            }
            else if (recording && realMediaHeader.channel == currentChannel && null != currentChannelInfo) {
                currentChannelInfo.writeAudioFrame(realMediaHeader, rawBuf, nAudioDataSize, 1 == playMode);
            }
            // 写入本地文件进行录像
            else if (recording && isPaused && recordEnabled && realMediaHeader.channel == channel) {
                if (1 == playMode) {
                    // 回放
                    curTimeMs = realMediaHeader.tv_msec + realMediaHeader.tv_sec * 1000L;
                } else {
                    // 直播
                    curTimeMs = realMediaHeader.tv_msec / 1000L + realMediaHeader.tv_sec * 1000L;
                }
                // The first recorded frame starts at 90000 ticks. Each later frame adds the
                // millisecond gap times 90 (90 kHz clock); for example, a 40 ms gap adds 3600.
                if (lastTimeSec == 0) {
                    timestamp90k = 90000;
                } else {
                    timestamp90k += (int) (curTimeMs - lastTimeSec) * 90;
                }
                if (1 == playMode) {
                    // 回放
                    if (138 == realMediaHeader.codec_id) {
                        // In playback, tv_msec is multiplied by 1000 so the header gets the same
                        // unit the live branch passes unchanged.
                        pesHeader = FfmpegIF.P2PtoP6SHead(realMediaHeader.frameno, realMediaHeader.frametype, 1, timestamp90k, realMediaHeader.tv_sec, realMediaHeader.tv_msec * 1000, realMediaHeader.resevered[0], realMediaHeader.media_length);
                    } else {
                        pesHeader = FfmpegIF.P2PtoP6SHead(realMediaHeader.frameno, realMediaHeader.frametype, 2, timestamp90k, realMediaHeader.tv_sec, realMediaHeader.tv_msec * 1000, realMediaHeader.resevered[0], realMediaHeader.media_length);
                    }
                } else {
                    // 直播
                    if (138 == realMediaHeader.codec_id) {
                        pesHeader = FfmpegIF.P2PtoP6SHead(realMediaHeader.frameno, realMediaHeader.frametype, 1, timestamp90k, realMediaHeader.tv_sec, realMediaHeader.tv_msec, realMediaHeader.resevered[0], realMediaHeader.media_length);
                    } else {
                        pesHeader = FfmpegIF.P2PtoP6SHead(realMediaHeader.frameno, realMediaHeader.frametype, 2, timestamp90k, realMediaHeader.tv_sec, realMediaHeader.tv_msec, realMediaHeader.resevered[0], realMediaHeader.media_length);
                    }
                }
                lastTimeSec = curTimeMs;
                if (null != pesHeader) {
                    RecordFileWriter.writeLocked(recordStream, pesHeader, rawBuf);
                }
            } else {
                timestamp90k = 0;
            }
        }

        /**
         * 回放数据按348字节分包，每包取前320字节音频数据重新拼接
         */
        private byte[] repackAudio(byte[] data, int len) {
            // Only playback data is repacked, and only when it is longer than one chunk. Live data
            // is passed through unchanged.
            if (1 == playMode && len > CHUNK_BYTES) {
                chunkList.clear();
                chunkIndex = 0;
                // The source advances 348 bytes per step but copies only the first 320, so the
                // trailing 28 bytes of each block are dropped. For example, len 696 gives blocks
                // at 0 and 348 (668 < 696), which is 640 bytes out. A block that ends exactly at
                // len is not taken here.
                while (chunkIndex + CHUNK_BYTES < len) {
                    byte[] copy = new byte[CHUNK_BYTES];
                    System.arraycopy(data, chunkIndex, copy, 0, CHUNK_BYTES);
                    chunkList.add(copy);
                    chunkIndex = chunkIndex + 348;//348= CHUNK_BYTES + 28;
                }
                // The output length is always a whole multiple of CHUNK_BYTES. If no block fits,
                // the result is an empty array and nothing is decoded.
                data = new byte[(chunkCount = chunkList.size()) * CHUNK_BYTES];
                int index = 0;
                for (byte[] chunk : chunkList) {
                    System.arraycopy(chunk, 0, data, index * CHUNK_BYTES, CHUNK_BYTES);
                    index++;
                }
                return data;
            }
            return data;
        }

        private void decodeAudio(int nAudioCodecID, byte[] rawBuf, int nAudioDataSize) {
            // Only codec ids 137 and 138 are decoded. Frames with any other id are dropped
            // silently after being recorded.
            if (nAudioCodecID == 137 || nAudioCodecID == 138) {// G711
                byte[] repackedData = repackAudio(rawBuf, nAudioDataSize);
                int length = repackedData.length;
                outPos = 0;
                // A trailing partial chunk (length not a multiple of 320) is ignored.
                int chunks = length / CHUNK_BYTES;
                byte[] chunkBuf = new byte[CHUNK_BYTES];
                Arrays.fill(pcmBuf, (byte) 0);
                // The loop stops once pcmBuf is full, so at most 8 chunks (5120 bytes) are played
                // per frame and the rest of a longer frame is discarded.
                for (int offset = 0; offset < chunks && outPos < BUF_BYTES; offset++) {
                    Arrays.fill(chunkBuf, (byte) 0);
                    System.arraycopy(repackedData, offset * CHUNK_BYTES, chunkBuf, 0, CHUNK_BYTES);
                    Arrays.fill(decodeLen, 0);
                    Arrays.fill(decodeBuf, (byte) 0);
                    if (nAudioCodecID == 138) {//G.711 A law
                        AdpcmCodec.G711A_AudioDecode(decodeBuf, decodeLen, chunkBuf, CHUNK_BYTES);
                    } else if (nAudioCodecID == 137) {//G.711 U law
                        AdpcmCodec.G711U_AudioDecode(decodeBuf, decodeLen, chunkBuf, CHUNK_BYTES);
                    }
                    System.arraycopy(decodeBuf, 0, pcmBuf, outPos, PCM_CHUNK_BYTES);
                    outPos += PCM_CHUNK_BYTES;
                }
                // audioTrack is only created by initInAudioTrack on the first frame of at least 32
                // bytes. If that init failed, this write is reached with whatever audioTrack
                // holds.
                audioTrack.write(pcmBuf, 0, outPos);
            }
        }
    }

    class LiveTask implements Runnable {
        ArrayList<byte[]> chunkList = new ArrayList<byte[]>();
        // 16bit
        public static final int BUF_BYTES = 5 * 1024;
        public static final int PCM_CHUNK_BYTES = 640;
        public static final int CHUNK_BYTES = 320;
        byte[] pcmBuf = new byte[BUF_BYTES];
        byte[] decodeBuf = new byte[PCM_CHUNK_BYTES];
        private byte[] rawBuf = new byte[1];
        private int outLen;
        private int[] decodeLen = new int[1];
        private int chunkCount;
        private int chunkIndex = 0;
        public boolean running = true;
        public boolean audioFlag = false;
        private boolean mixMode = false;
        public boolean flushEnabled = true;

        LiveTask(boolean speak) {
            this.mixMode = speak;
        }

        @Override
        public void run() {
            int nAudioDataSize;
            audioBuffer.clear();//清空解码缓冲区，从头开始音频播放
            boolean isFirstFrame = true;
            boolean isFirstInit = true;
            byte[] data = null;
            int value = 0;
            SpeakHeader remoteSpeakHeader = new SpeakHeader();
            Logger.warn("core_", "RemoteSpeakPlayThread is create");
            while (running) {
                if (audioBuffer.isEmpty()) {
                    if (value > 100) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        value++;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                data = audioBuffer.poll();
                // 取到数据后重新计算空闲次数
                value = 0;
                Logger.warn("core_", "RemoteSpeakPlayThread is in while");
                // Speak frames carry a 76-byte header, and anything shorter is dropped. They are
                // always decoded as codec 137, whatever the header says.
                if (data != null && data.length >= 76 && !speakPaused) {
                    if (isFirstFrame) {
                        // A one-time 50 ms delay before the first speak frame is played.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isFirstFrame = false;
                    }
                    if (isFirstInit) {
                        boolean result = initOutAudioTrack(8000, 0, 1);
                        if (result) {
                            audioTrackAlt.play();
                            isFirstInit = false;
                        }
                    }
                    remoteSpeakHeader.setData(data);
                    nAudioDataSize = data.length - 76;
                    Logger.warn("core_", "nAudioDataSize" + nAudioDataSize);

                    if (rawBuf.length != nAudioDataSize) {
                        rawBuf = new byte[nAudioDataSize];
                    }
                    System.arraycopy(data, 76, rawBuf, 0, nAudioDataSize);
                    decodeAudio(137, rawBuf, nAudioDataSize);
                }
            }
            releaseOutAudioTrack();
            Logger.error(TAG, "---ThreadPlayAudio is exit.");
        }

        /**
         * 回放数据按348字节分包，每包取前320字节音频数据重新拼接
         */
        private byte[] repackAudio(byte[] data, int len) {
            if (1 == playMode && len > CHUNK_BYTES) {
                chunkList.clear();
                chunkIndex = 0;
                // Unlike the playback thread's copy, a block ending exactly at len is included
                // here. For example, len 668 still yields blocks at 0 and 348.
                while (chunkIndex + CHUNK_BYTES <= len) {
                    byte[] copy = new byte[CHUNK_BYTES];
                    System.arraycopy(data, chunkIndex, copy, 0, CHUNK_BYTES);
                    chunkList.add(copy);
                    chunkIndex = chunkIndex + 348;//348= CHUNK_BYTES + 28;
                }
                data = new byte[(chunkCount = chunkList.size()) * CHUNK_BYTES];
                int index = 0;
                for (byte[] chunk : chunkList) {
                    System.arraycopy(chunk, 0, data, index * CHUNK_BYTES, CHUNK_BYTES);
                    index++;
                }
                return data;
            }
            return data;
        }

        private void decodeAudio(int nAudioCodecID, byte[] rawBuf, int nAudioDataSize) {
            if (nAudioCodecID == 137 || nAudioCodecID == 138) {// G711
                Logger.warn("core_", "doAudioPlayer");
                byte[] repackedData = repackAudio(rawBuf, nAudioDataSize);
                int offset;
                outLen = 0;
                Arrays.fill(decodeLen, 0);
                for (offset = 0; offset < repackedData.length / CHUNK_BYTES && outLen < BUF_BYTES; offset++) {
                    // Each chunk is moved to the front of repackedData and decoded from offset 0,
                    // overwriting the start of the buffer. This is fine only because later chunks
                    // lie beyond the slot being overwritten.
                    System.arraycopy(repackedData, offset * CHUNK_BYTES, repackedData, 0, CHUNK_BYTES);
                    if (nAudioCodecID == 138) {//G.711 A law
                        AdpcmCodec.G711A_AudioDecode(decodeBuf, decodeLen, repackedData, CHUNK_BYTES);
                    } else if (nAudioCodecID == 137) {//G.711 U law
                        AdpcmCodec.G711U_AudioDecode(decodeBuf, decodeLen, repackedData, CHUNK_BYTES);
                    }
                    System.arraycopy(decodeBuf, 0, pcmBuf, outLen, PCM_CHUNK_BYTES);
                    outLen = outLen + PCM_CHUNK_BYTES;
                }
                if (audioTrackAlt != null) {
                    // In mix mode the PCM is also fed to the echo canceller as the far-end signal.
                    // Otherwise it goes straight to the speaker track.
                    if (mixMode && flushEnabled) {
                        writeSpeakPcm(pcmBuf, outLen);
                    } else {
                        audioTrackAlt.write(pcmBuf, 0, outLen);
                    }
                }
            }
        }

        /**
         * Accumulates PCM in aecBuffer and plays and analyses it in fixed 320-byte blocks. A
         * remainder smaller than one block stays at the front for the next call.
         */
        private void writeSpeakPcm(byte[] buffer, int length) {
            // New data is appended only while the total stays under 4096 bytes. Data that would
            // overflow is dropped whole, but the existing backlog is still drained below.
            if (aecOffset + length < 4096) {
                System.arraycopy(buffer, 0, aecBuffer, aecOffset, length);
                aecOffset += length;
            }
            int offset = 0;
            int remaining = aecOffset;
            while (remaining >= CHUNK_BYTES) {
                if (audioTrackAlt != null) {
                    audioTrackAlt.write(aecBuffer, offset, CHUNK_BYTES);
                }
                // 320 bytes read little-endian are 160 samples. get() reads renderShorts.length
                // shorts, so renderShorts must hold at most 160 or this throws.
                ByteBuffer.wrap(aecBuffer, offset, CHUNK_BYTES).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(renderShorts);
                try {
                    // Render-side processing is serialised on aecLock with any other use of apm,
                    // and it is skipped while apm is null.
                    synchronized (aecLock) {
                        if (apm != null) {
                            apm.ProcessRenderStream(renderShorts, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                offset += CHUNK_BYTES;
                remaining -= CHUNK_BYTES;
            }
            // The unconsumed tail (always fewer than 320 bytes) is shifted to index 0, so
            // aecOffset never exceeds 4096.
            System.arraycopy(aecBuffer, offset, aecBuffer, 0, aecOffset - offset);
            aecOffset = aecOffset - offset;
        }
    }

}
