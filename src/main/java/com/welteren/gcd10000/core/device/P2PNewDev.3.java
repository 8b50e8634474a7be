package com.welteren.gcd10000.core.device;

import android.media.AudioTrack;
import android.text.TextUtils;

import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.audio.AudioPlayThread;
import com.welteren.gcd10000.core.entity.CodeRate;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.RecordFileWriter;
import com.linkwil.audio_process.Apm;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IVPRect;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

    private static final String TAG;

    public class DeviceSession implements Serializable {

        private static final long serialVersionUID = -4742548729710406686L;

        public ReceiveThread receiveThread = null;

        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();

        public String did;

        public boolean isLoadThread = false;

        public st_PPCS_Session ppcsSession;

        public int handleSession = -1;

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
            return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession
                    + ", avListeners=" + avListeners + "]";
        }

        @Override
        public boolean equals(Object other) {
            if (did != null && other != null) {
                return did.equals(((DeviceSession) other).did);
            }
            return false;
        }

    }

    OnMp4ConvertOver mp4ConvertListener;
    Set<Integer> channelSet;
    public static final int ERR_TIMEOUT = -5000;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();
    public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, EasyCamDecodeTask> audioDecoders = new ConcurrentHashMap<>(16);
    public IEasyCamMp4Stream mp4Stream;
    public ConcurrentHashMap<String, PlaybackTask> commandTasks = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, AudioTask> audioTasks = new ConcurrentHashMap<>(4);
    private AudioPlayThread3 audioThread2 = null;
    private LiveTask connectTask;
    private boolean flagB = false;
    private boolean flagC = false;
    private boolean flagD = false;
    private ConnectTask audioBuffer = new ConnectTask();
    private AudioTrack audioTrack = null;
    private AudioTrack audioTrackAlt = null;
    private Apm apm;
    private static P2PNewDev instance;
    private static int TIMEOUT_MS;
    private int playMode = 0;
    public String currentDid;
    public boolean recording = false;
    public boolean isPaused = false;
    public ConcurrentHashMap<String, Integer> channelIds = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, Integer> locationCounter = new ConcurrentHashMap<>(4);
    private ConcurrentHashMap<Integer, String> blockedChannels = new ConcurrentHashMap<>();
    public int playbackSpeed = 1;
    private AudioPlayThread fifoStreamTask;
    public String lanAddress = "";
    public String recordPath;
    private byte[] audioBuffer2;
    private BufferedOutputStream logStream;
    private byte[] audioBuffer3;
    private int audioBufferLength;
    private int audioBufferOffset;
    private int audioReadCount;
    private int audioWriteCount;
    private BufferedOutputStream audioRecordStream;
    private boolean isReconnecting = false;
    private static final byte[] KEY_TABLE;
    public ConcurrentHashMap<Integer, Long> connTimeMap = new ConcurrentHashMap<>(4);
    private byte[] aecBuffer;
    private int aecOffset;
    private Object aecLock;

    /**
     * Live frames for blocked channels are dropped before recording. All others are recorded first
     * and then decoded only if channel 0 of this did has a location slot.
     */
    public void dispatchVideoFrame(int playType, byte[] inData, int inLen, int frameType, long timestampUs, int audioFlag, int nChannelIndex, int videoCodecMode, int width, int height, int v1Ret, int v2Ret, IVPRect[] vpRects, String did) {
        if (this.blockedChannels.containsKey(nChannelIndex)) {
            return;
        }
        this.recordFrame(playType, inData, inLen, frameType, timestampUs, audioFlag, nChannelIndex, videoCodecMode, width, height, v1Ret, v2Ret, vpRects, did);
        // Decoding always uses the did's channel 0 decoder, whatever nChannelIndex is.
        String key = did + "_" + 0;
        if (!this.channelIds.containsKey(key)) {
            return;
        }
        EasyCamDecodeTask decodeTask = this.audioDecoders.get(key);
        if (frameType == 0 || 1 == frameType || 2 == frameType) {
            VideoNodeByEasyCam node = null;
            if (decodeTask != null) {
                RealMediaHeader header = new RealMediaHeader(videoCodecMode, audioFlag, frameType, (int) timestampUs, 0, inLen);
                node = new VideoNodeByEasyCam(header, inData, inLen, playType, timestampUs, audioFlag, width, height, -1, v1Ret, v2Ret, vpRects, did, nChannelIndex, true);
            }

            if (decodeTask != null && node != null) {
                decodeTask.syncEnabled = true;
                // Live video and audio queues are held to 240 entries; playback frames leave the
                // capacity as it is.
                if (decodeTask.fifo.getCapacity() != 240) {
                    decodeTask.fifo.setCapacity(240);
                }

                decodeTask.fifo.push(node);
            }
        } else if (16 == frameType && this.fifoStreamTask != null) {
            RealMediaHeader header = new RealMediaHeader(videoCodecMode, audioFlag, frameType, (int) timestampUs, 0, inLen);
            VideoNodeByEasyCam node = new VideoNodeByEasyCam(header, inData, inLen, playType, timestampUs, audioFlag, width, height, -1, v1Ret, v2Ret, vpRects, did, nChannelIndex, true);
            if (this.fifoStreamTask != null) {
                if (this.fifoStreamTask.frameBuffer.getCapacity() != 240) {
                    this.fifoStreamTask.frameBuffer.setCapacity(240);
                }

                this.fifoStreamTask.frameBuffer.push(node);
            }
        }

        this.writeShareFrame(inData, inLen, frameType, timestampUs, audioFlag, videoCodecMode, did);
    }

    /**
     * This is the playback counterpart of dispatchVideoFrame. It has no channel blocking and no
     * recordFrame call, and video headers carry a 0 timestamp while the raw timestamp is passed in
     * the node.
     */
    public void dispatchPlaybackFrame(int playType, byte[] inData, int inLen, int frameType, long timestampUs, int audioFlag, int videoCodecMode, int width, int height, int samplingChannel, int v1Ret, int v2Ret, IVPRect[] vpRects, String did) {
        String key = did + "_" + 0;
        if (!this.channelIds.containsKey(key)) {
            return;
        }
        EasyCamDecodeTask decodeTask = this.audioDecoders.get(key);
        if (frameType == 0 || 1 == frameType || 2 == frameType) {
            VideoNodeByEasyCam node = null;
            if (decodeTask != null) {
                RealMediaHeader header = new RealMediaHeader(videoCodecMode, audioFlag, frameType, 0, 0, inLen);
                node = new VideoNodeByEasyCam(header, inData, inLen, playType, timestampUs, audioFlag, width, height, samplingChannel, v1Ret, v2Ret, vpRects, did, -1, false);
            }

            if (decodeTask != null && node != null) {
                decodeTask.fifo.push(node);
            }
        } else if (16 == frameType && this.fifoStreamTask != null) {
            RealMediaHeader header = new RealMediaHeader(videoCodecMode, audioFlag, frameType, (int) timestampUs, 0, inLen);
            VideoNodeByEasyCam node = new VideoNodeByEasyCam(header, inData, inLen, playType, timestampUs, audioFlag, width, height, -1, v1Ret, v2Ret, vpRects, did, -1, false);
            if (this.fifoStreamTask != null) {
                this.fifoStreamTask.frameBuffer.push(node);
            }
        }

        this.writeShareFrame(inData, inLen, frameType, timestampUs, audioFlag, videoCodecMode, did);
    }

    public void recordFrame(int playType, byte[] inData, int inLen, int frameType, long timestampUs, int audioFlag, int nChannelIndex, int videoCodecMode, int width, int height, int v1Ret, int v2Ret, IVPRect[] vpRects, String did) {
        if (TextUtils.isEmpty(this.lanAddress)) {
            return;
        }
        // Opens the record file lazily on the first frame after lanAddress is set. Both clock
        // origins are reset to 0, so the first delta is the frame's whole timestamp.
        if (this.logStream == null) {
            this.logStream = RecordFileWriter.openRecordFile(this.lanAddress);
            this.audioBufferOffset = 0;
            this.audioWriteCount = 0;
        }

        this.audioBuffer2 = null;
        if (frameType == 0) {
            // Codec mode 0 maps to flag 2 and any other mode to 1. The 1 != videoCodecMode test is
            // redundant.
            int codecFlag = 1 != videoCodecMode && videoCodecMode == 0 ? 2 : 1;
            // Converts the millisecond timestamp delta into 90 kHz ticks. For example, frames at
            // 1000 and 1040 ms add 40 * 90 = 3600 ticks. Video frames (types 0, 1, 2) and audio
            // frames (type 16) each keep their own clock pair.
            this.audioBufferLength += ((int) timestampUs - this.audioBufferOffset) * 90;
            this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, codecFlag, 0, this.audioBufferLength, 0, 0, 0, inLen);
            this.audioBufferOffset = (int) timestampUs;
        } else if (1 != frameType && 2 != frameType) {
            if (16 == frameType) {
                this.audioReadCount += ((int) timestampUs - this.audioWriteCount) * 90;
                this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, 8, 9, this.audioReadCount, 0, 0, 0, inLen);
                this.audioWriteCount = (int) timestampUs;
            }
        } else {
            int codecFlag = 1 != videoCodecMode && videoCodecMode == 0 ? 2 : 1;
            this.audioBufferLength += ((int) timestampUs - this.audioBufferOffset) * 90;
            this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, codecFlag, 4, this.audioBufferLength, 0, 0, 0, inLen);
            this.audioBufferOffset = (int) timestampUs;
        }

        if (this.audioBuffer2 != null) {
            if (this.mp4Stream != null) {
                this.mp4Stream.onMp4Receive(playType, inData, inLen, frameType, timestampUs, audioFlag, nChannelIndex, videoCodecMode, width, height, v1Ret, v2Ret, vpRects, did);
            }

            // 28-byte P6S header followed by the frame payload
            byte[] frameWithHead = new byte[inLen + 28];
            System.arraycopy(this.audioBuffer2, 0, frameWithHead, 0, 28);
            System.arraycopy(inData, 0, frameWithHead, 28, inLen);
            Logger.error("core_", "easyCamPBShare easyCamSaveRecord:" + frameWithHead.length);
            RecordFileWriter.writeRange(this.logStream, frameWithHead, 0, frameWithHead.length);
        }

    }

    public void stopPlayback() {
        if (this.lanAddress != null && this.lanAddress.length() > 0) {
            Logger.error("core_", "easyCamPBShare onPBEnd:true");
            if (this.mp4Stream != null) {
                this.mp4Stream.onPBEnd(true);
            }

            RecordFileWriter.closeRecordFile(this.logStream);
            this.convertPreviewToMp4(this.lanAddress, true);
        }

    }

    public void setRecordFlag(boolean isRecording) {
        if (this.fifoStreamTask != null) {
            this.fifoStreamTask.audioEnabled = isRecording;
        }

    }

    private void writeShareFrame(byte[] nal, int len, int frameType, long timestampUs, int audioFlag, int videoCodecMode, String did) {
        // Recording starts only on a frame with videoCodecMode 1. isPaused then acts as the "file
        // opened" flag for the rest of the session. It throws if recording is set while currentDid
        // is null.
        if (this.recording && this.currentDid.equals(did)) {
            if (!this.isPaused && 1 == videoCodecMode && this.recordPath != null) {
                this.isPaused = true;
                this.audioRecordStream = RecordFileWriter.openRecordFile(this.recordPath);
                this.audioBufferOffset = 0;
                this.audioWriteCount = 0;
            }

            if (this.isPaused) {
                this.audioBuffer2 = null;
                if (frameType == 0) {
                    int codecFlag = 1 == videoCodecMode || videoCodecMode != 0 ? 1 : 2;
                    // The first frame after opening starts the clock at 90000 ticks, which is one
                    // second at 90 kHz, instead of at the raw timestamp.
                    if (this.audioBufferOffset == 0) {
                        this.audioBufferLength = 90000;
                    } else {
                        this.audioBufferLength += ((int) timestampUs - this.audioBufferOffset) * 90;
                    }

                    this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, codecFlag, 0, this.audioBufferLength, 0, 0, 0, len);
                    this.audioBufferOffset = (int) timestampUs;
                } else if (1 != frameType && 2 != frameType) {
                    if (16 == frameType) {
                        if (this.audioWriteCount == 0) {
                            this.audioReadCount = 90000;
                        } else {
                            this.audioReadCount += ((int) timestampUs - this.audioWriteCount) * 90;
                        }

                        this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, 8, 9, this.audioReadCount, 0, 0, 0, len);
                        this.audioWriteCount = (int) timestampUs;
                    }
                } else {
                    int codecFlag = 1 == videoCodecMode || videoCodecMode != 0 ? 1 : 2;
                    if (this.audioBufferOffset == 0) {
                        this.audioBufferLength = 90000;
                    } else {
                        this.audioBufferLength += ((int) timestampUs - this.audioBufferOffset) * 90;
                    }

                    this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, codecFlag, 4, this.audioBufferLength, 0, 0, 0, len);
                    this.audioBufferOffset = (int) timestampUs;
                }

                // The payload is copied before the write, presumably so the caller can reuse nal
                // once this returns.
                if (this.audioBuffer2 != null) {
                    byte[] frameCopy = new byte[len];
                    // writeLocked is given the header and payload separately; here nothing is
                    // concatenated, unlike in recordFrame.
                    System.arraycopy(nal, 0, frameCopy, 0, len);
                    RecordFileWriter.writeLocked(this.audioRecordStream, this.audioBuffer2, frameCopy);
                }
            }

        }
    }

    /**
     * Removes one channel or, for a "mask" string, every marked channel. It then stops the
     * device's playback task if that was its last channel. It is synchronized together with
     * addChannels and removeChannels, so slot bookkeeping is not interleaved.
     */
    private synchronized void deleteLocation(String did, String channel) {
        Logger.error("core_", "FIFODecode deleteLocation did:" + did + "channel:" + channel);
        String key;
        AvDispatchTask decodeTask;
        if (!channel.contains("mask")) {
            key = did + "_" + channel;
            if (this.channelIds.containsKey(key)) {
                Logger.error("test_location", "  deleteLocation  key=" + key + " location=" + String.valueOf(this.channelIds.get(key)));
                this.channelIds.remove(key);
            }

            decodeTask = this.decodeTasks.get(key);
            if (decodeTask != null) {
                Logger.error("core_", "FIFODecode != null deleteLocation key:" + key);
                // During a reconnect in play mode 1, the dispatch task may be waiting on its own
                // monitor. Notify wakes it so it can see running = false, and connTimeMap is
                // cleared under the same lock.
                if (this.isReconnecting && 1 == this.playMode) {
                    synchronized (decodeTask) {
                        decodeTask.notify();
                        this.connTimeMap.clear();
                    }
                }

                decodeTask.running = false;
                this.decodeTasks.remove(key);
            } else {
                Logger.error("core_", "FIFODecode null key:" + key);
            }
        } else {
            this.removeChannels(did, channel);
        }

        // stop the playback task once no channel of this device is left
        boolean contains = false;
        Iterator<String> iterator = this.channelIds.keySet().iterator();

        // The loop leaves through the return inside it once the iterator is exhausted. Finding a
        // match only exits the loop, so contains = true is set after that point and is never read.
        do {
            if (!iterator.hasNext()) {
                if (!contains) {
                    PlaybackTask playbackTask = this.commandTasks.get(did);
                    if (playbackTask != null) {
                        playbackTask.isReadRun = false;
                    }
                }

                return;
            }

            key = iterator.next();
        } while (!key.contains(did));

        contains = true;
    }

    /**
     * Starts the shared audio thread on first use and binds it to the did's session handle if one
     * exists. It then starts the per-did audio task. When the first vararg, or true if it is
     * missing, allows it and isRecording is set, echo cancellation is set up.
     */
    public void startAudioSession(String did, int playType, boolean isRecording, boolean... isSupportAett) {
        boolean startAett = true;
        if (isSupportAett != null && isSupportAett.length > 0) {
            startAett = isSupportAett[0];
        }

        // The audio thread is created once and reused across sessions; stopSession releases its
        // recorder but does not end the thread.
        if (this.audioThread2 == null) {
            this.audioThread2 = new AudioPlayThread3();
            this.audioThread2.start();
        }

        this.audioThread2.startRecording();
        DeviceSession session = this.devices.get(did);
        if (session != null) {
            this.audioThread2.sessionHandle = session.handleSession;
        }

        this.audioThread2.aecEnabled = isRecording;
        if (!startAett) {
            this.audioThread2.agcEnabled = startAett;
        }

        if (isRecording) {
            this.connectTask = new LiveTask(true);
            if (!startAett) {
                this.connectTask.flushEnabled = false;
            }

            DevicesManage.getInstance().cachedThreadPool.execute(this.connectTask);
        }

        AudioTask sourceTask = new AudioTask(did, isRecording);
        if (this.audioTasks != null) {
            this.audioTasks.put(did, sourceTask);
        }

        DevicesManage.getInstance().cachedThreadPool.execute(sourceTask);
        this.flagB = false;
        if (isRecording && startAett) {
            // A 320-byte buffer is used when the echo processor is active and 640 bytes otherwise,
            // so the block size depends on the mode.
            this.audioBuffer3 = new byte[320];

            // If any Apm setup call throws, the error is only printed, and apm may be left null or
            // half configured.
            try {
                this.apm = new Apm(true, true, true, false, true, true, false);
                this.apm.HighPassFilter(true);
                this.apm.AECClockDriftCompensation(true);
                this.apm.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
                this.apm.AECM(true);
                this.apm.NSSetLevel(Apm.NS_Level.Low);
                this.apm.NS(true);
                this.apm.VAD(false);
                this.aecBuffer = new byte[4096];
                this.aecOffset = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.audioBuffer3 = new byte[640];
        }

    }

    /**
     * Stops the did's audio task. With isCloseAett it also stops the live task and closes Apm
     * under aecLock. aecLock has no initializer here, so that block throws unless it has been
     * assigned.
     */
    public void stopSession(String key, boolean isCloseAett) {
        if (this.audioThread2 != null) {
            this.audioThread2.sessionHandle = -1;
            this.audioThread2.aecEnabled = false;
            this.audioThread2.agcEnabled = true;
            this.audioThread2.releaseAudioRecord();
        }

        AudioTask audioTask;
        if (this.audioTasks != null) {
            audioTask = this.audioTasks.get(key);
            if (audioTask != null && audioTask.running) {
                audioTask.running = false;
            }
        }

        if (isCloseAett) {
            if (this.connectTask != null && this.connectTask.running) {
                this.connectTask.running = false;
            }

            synchronized (this.aecLock) {
                if (this.apm != null) {
                    this.apm.close();
                    this.apm = null;
                }
            }
        }

        this.audioBuffer.reset();
        this.flagD = false;
    }

    /**
     * Marks each position set to '1' in the channel string (after stripping "mask") as a key
     * "did_index" and gives it one of 16 location slots. Already-mapped keys keep their slot. If
     * all 16 slots are taken, the key is left unmapped without any error. The return value is
     * always false.
     */
    private synchronized boolean addChannels(String did, String channel) {
        channel = channel.replace("mask", "");
        int len = channel.length();
        for (int i = 0; i < len; ++i) {
            String chr = channel.substring(i, i + 1);
            if ("1".equals(chr)) {
                StringBuilder sBuf = new StringBuilder(25);
                String key = sBuf.append(did).append("_").append(i).toString();
                if (!this.channelIds.containsKey(key)) {
                    // The counter wraps from 16 back to 0 so the scan start stays in range. This
                    // unboxing throws if "location" has never been put into locationCounter.
                    if (this.locationCounter.get("location") == 16) {
                        this.locationCounter.put("location", 0);
                    }

                    // take the next free one of the 16 locations
                    int max = this.locationCounter.get("location") + 16;
                    for (int j = this.locationCounter.get("location"); j < max; ++j) {
                        if (!this.channelIds.containsValue(j % 16)) {
                            this.channelIds.put(key, j % 16);
                            this.locationCounter.put("location", j % 16 + 1);
                            Logger.error("test_location", " addChannel  key=" + key + " location=" + String.valueOf(this.channelIds.get(key)));
                            break;
                        }
                    }
                }
            }
        }

        return false;
    }

    private synchronized boolean removeChannels(String did, String channel) {
        channel = channel.replace("mask", "");
        int len = channel.length();
        for (int i = 0; i < len; ++i) {
            String chr = channel.substring(i, i + 1);
            if ("1".equals(chr)) {
                StringBuilder keyBuf = new StringBuilder(25);
                String key = keyBuf.append(did).append("_").append(i).toString();
                if (this.channelIds.containsKey(key)) {
                    Logger.error("test_location", " deleteChannel  key=" + key + " location=" + String.valueOf(this.channelIds.get(key)) + "  mask= " + channel);
                    this.channelIds.remove(key);
                }

                AvDispatchTask decodeTask;
                if (this.decodeTasks.containsKey(key)) {
                    decodeTask = this.decodeTasks.get(key);
                    this.decodeTasks.remove(key);
                    decodeTask.running = false;
                }
            }
        }

        return false;
    }

    public synchronized boolean initInAudioTrack(int sampleRate, int channelCount, int bitSize) {
        boolean result = false;
        // flagC keeps this from running twice until releaseInAudioTrack runs; a second call
        // returns false without changing anything.
        if (!this.flagC) {
            // Maps the channel count and bit size to Android constants: 1 channel gives
            // CHANNEL_OUT_MONO (value 4 is not used; 3 and 2 are passed as given), and bit size 1
            // gives ENCODING_PCM_16BIT (2) while anything else gives PCM_8BIT (3).
            if (channelCount == 1) {
                channelCount = 3;
            } else {
                channelCount = 2;
            }

            if (bitSize == 1) {
                bitSize = 2;
            } else {
                bitSize = 3;
            }

            int bufSize = AudioTrack.getMinBufferSize(sampleRate, channelCount, bitSize);
            // getMinBufferSize returns ERROR_BAD_VALUE (-2) or ERROR (-1) for an unsupported rate
            // or format.
            if (bufSize == -2 || bufSize == -1) {
                return false;
            }

            try {
                // The stream type is 3 (STREAM_MUSIC) and the mode is 1 (MODE_STREAM).
                this.audioTrack = new AudioTrack(3, sampleRate, channelCount, bitSize, bufSize, 1);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "AudioTrack iae" + e.toString());
                e.printStackTrace();
                return false;
            }

            this.audioTrack.play();
            this.flagC = true;
            result = true;
        }

        return result;
    }

    public synchronized void releaseInAudioTrack() {
        if (this.flagC) {
            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }

            this.flagC = false;
        }

    }

    /**
     * This mirrors initInAudioTrack for the second track and is guarded by flagD. stopSession also
     * clears flagD without releasing the track.
     */
    public synchronized boolean initOutAudioTrack(int sampleRate, int channelCount, int format) {
        boolean result = false;
        if (!this.flagD) {
            if (channelCount == 1) {
                channelCount = 3;
            } else {
                channelCount = 2;
            }

            if (format == 1) {
                format = 2;
            } else {
                format = 3;
            }

            int bufSize = AudioTrack.getMinBufferSize(sampleRate, channelCount, format);
            if (bufSize == -2 || bufSize == -1) {
                return false;
            }

            try {
                this.audioTrackAlt = new AudioTrack(3, sampleRate, channelCount, format, bufSize, 1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }

            this.audioTrackAlt.play();
            this.flagD = true;
            result = true;
        }

        return result;
    }

    public synchronized void releaseOutAudioTrack() {
        if (this.flagD) {
            if (this.audioTrackAlt != null) {
                try {
                    this.audioTrackAlt.stop();
                    this.audioTrackAlt.release();
                    this.audioTrackAlt = null;
                } catch (Exception e) {
                    Logger.error("core_", "deinitAudioDevNvr fail");
                }
            }

            this.flagD = false;
        }

    }

    /**
     * Looks for one of two 4-byte markers at offsets 1 through 28. It returns 0 when neither is
     * found, which cannot be told apart from a real offset 0. It relies on nal being at least 32
     * bytes long.
     */
    private int findHeaderOffset(byte[] nal) {
        for (int i = 1; i < 29; ++i) {
            int flag = PublicFunction.byteToInt(nal, i);
            String hex = Integer.toHexString(flag);
            if ("ff0001a5".equalsIgnoreCase(hex) || "ff0001a6".equalsIgnoreCase(hex)) {
                return i;
            }
        }

        return 0;
    }

    public int getCodeRate(String did, int channel) {
        PlaybackTask task = this.commandTasks.get(did);
        if (task == null) {
            return 0;
        } else {
            CodeRate codeRate = task.rateByChannel.get(channel);
            // getAndSetRate suggests that each read also resets the counter.
            return codeRate != null ? codeRate.getAndSetRate() : 0;
        }
    }

    public void setPlaybackSpeed(String did, int channel, int speed) {
        if (this.commandTasks != null && this.commandTasks.containsKey(did)) {
            PlaybackTask task = this.commandTasks.get(did);
            if (task != null && task.isReadRun) {
                Logger.error(TAG, "setPlaybackSpeedAndClear playbackSpeed:" + speed);
                // The speed only changes while the playback task is reading. It is stored once for
                // the whole instance, not per device or channel.
                task.playbackSynced = true;
                this.playbackSpeed = speed;
            }
        }

    }

    /**
     * Derives the .mp4 path by replacing the last extension; a path without a "." throws. Files
     * that are empty or exactly 19 bytes long are skipped, since they have nothing but a header.
     */
    private void convertPrvToMp4(String path) {
        if (TextUtils.isEmpty(path)) {
            Logger.error("core_", "convertPrv2Mp4 srcPath nullmp4OverListener onFail");
            return;
        }
        String desPath = path.substring(0, path.lastIndexOf(".")) + ".mp4";
        File file = new File(path);
        long fileLength = file.length();
        if (fileLength != 0L && fileLength != 19L) {
            int[] array = Mp4V2Converter.createFile(1, path, desPath, 1, 8000, 0L);
            // array is read here before the null check below, so a null result would throw at this
            // line.
            Logger.error("core_", "mp4 array:" + array[0] + "/" + array[1]);
            int channel = array[1];
            // On success, the conversion channel is remembered in channelSet so it can be tracked
            // later. On failure that channel is destroyed and the listener is told it failed.
            if (array != null && array[0] == 0) {
                if (channelSet == null) {
                    channelSet = new HashSet<>();
                }
                channelSet.add(channel);
                Mp4V2Converter.getInstance().setSrcPath(channel, path);
                Mp4V2Converter.getInstance().setDesPath(channel, desPath);
            } else {
                Logger.error("core_", "mp4 createFile error:" + array[0]);
                int result = Mp4V2Converter.destroy(channel);
                if (channelSet != null) {
                    channelSet.remove(Integer.valueOf(channel));
                }

                if (mp4ConvertListener != null) {
                    mp4ConvertListener.onFail();
                }

                Logger.error("core_", "mp4 createFile error destroy:" + result);
            }
        } else {
            Logger.error("core_", "convertPrv2Mp4 mp4OverListener onFail");
        }
    }
}
