/*
 * Plays back stored video that is found through an index server. The query methods send HTTP GET
 * requests and pass the replies to callback objects. startPlayback then starts one
 * ObsDownloadThread per channel, and frames arrive through onStreamData. onStreamData puts video
 * frames on a per-channel VideoDecodeThread queue and channel-0 G.711u audio on the
 * AudioPlayThread queue. It keeps other channels within 2000 ms of a main channel by blocking
 * callers on ObsStreamParse ParseLock monitors, and the main channel's frames, the decode threads
 * and NotifyMainThread wake them. Each decode thread owns a decoder slot from 0 to 15 given out by
 * allocateLocation, decodes H.264 through FfmpegIF or H.265 through HWH265_APIs, paces frames by
 * their timestamps and hands YUV images to listeners from registerAvListener; recording copies
 * frames into per-channel RecordBuffers that RecordThreads write to files and convert with
 * Mp4V2Converter.
 */
package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.core.ObsStreamParse;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.obs.MultiObsRetListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsMainChannelListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsPlayListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.ObsOkhttpManager;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.download.ObsDownloadThread;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.TimeUtils;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;

/**
 * OBS回放管理器类，负责管理OBS回放功能。
 */
public class ObsPlayManager {

    public static final String TAG = "ObsPlayManager";

    /**
     * The single shared manager. All playback, audio, recording and conversion state below lives
     * in this one object, so every thread reads and writes the same fields.
     */
    private static ObsPlayManager instance;

    // 接口路径
    public static final String INDEXES_SERVER_PREFIX = "/indexes-server";
    /**
     * Each path is appended to AppConfig.serverUrl plus INDEXES_SERVER_PREFIX by the query methods
     * near the end of the class.
     */
    public static final String CALENDAR_PATH = "/api/v1/query/calendar";
    public static final String RESOURCE_CHANNEL_PATH = "/api/v1/index/resource-channel";
    public static final String IFRAME_ALL_PATH = "/api/v1/index/iFreamAll";

    // 多通道同步允许的最大时间差（毫秒）
    private static final int MAX_SYNC_DIFF_MS = 2000;

    /**
     * Read on every loop by each decode thread and by the audio thread. While true they sleep 200
     * ms instead of taking frames, so queued frames are kept rather than dropped.
     */
    private boolean paused;
    /**
     * Parser index returned by prepareStreamParse. onStreamData sends every frame of the channel
     * with this index to outputFilePath instead of decoding it; the starting value -1 matches no
     * channel.
     */
    private int convertIndex = -1;
    private byte[] pendingData;

    private OBS_FILE currentFile;

    /**
     * Set by startPlayback and cleared by stopPlayback. A decode thread calls onPlay when it
     * decodes its first frame of type 1.
     */
    private ObsPlayListener playListener;
    /**
     * Receives onFail from convertToMp4 and onProgress from onMp4Progress; startRecording sets it
     * through setConvertListener.
     */
    OnMp4ConvertOver convertListener;
    private ObsRetListener retListener;

    // 通道key对应的解码器位置
    public ConcurrentHashMap<String, Integer> locationByKey = new ConcurrentHashMap<>(16);
    // 下一个待分配的位置
    public ConcurrentHashMap<String, Integer> locationState = new ConcurrentHashMap<>(4);

    // 存储多通道联动时，等待中的通道的帧时间
    public ConcurrentHashMap<Integer, Long> pendingSubTimes = new ConcurrentHashMap<>(4);

    // 各通道的解码线程
    public ConcurrentHashMap<String, VideoDecodeThread> videoThreads = new ConcurrentHashMap<>(16);
    // 不同的listener map
    private ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();

    /**
     * Session flag: onStreamData ignores all data while false, NotifyMainThread loops only while
     * true, and decode threads check the main-channel wake-up only while true.
     */
    private boolean playing = false;
    /**
     * Mp4V2Converter indexes whose conversion convertToMp4 started; onMp4Progress reports progress
     * only for these.
     */
    Set<Integer> convertingChannels;

    //录制mp4的队列

    private ConcurrentHashMap<Integer, RecordBuffer> recordBuffers;

    /**
     * Output path per channel, keyed by the position of the name in the array passed to
     * startRecording.
     */
    private Map<Integer, String> recordPaths;

    /**
     * Open stream per channel. An entry appears only once the record thread takes a frame of type
     * 1, so every file starts at such a frame.
     */
    private Map<Integer, BufferedOutputStream> recordStreams;

    private RecordBuffer recordBuffer;

    /**
     * Set by startRecording and cleared by stopRecording. While true the decode and audio threads
     * copy each frame into recordBuffers; once false each RecordThread leaves its loop and
     * finishes its file.
     */
    private boolean recording;

    private BufferedOutputStream localFileStream;
    /**
     * Conversion output stream. writeFrameToFile opens it on the first write, and
     * prepareStreamParse closes it so the next conversion opens a new file.
     */
    private BufferedOutputStream frameFileStream = null;

    /**
     * While true, writeFrameToFile still creates the file and stream but writes no frame data;
     * prepareStreamParse resets it to false.
     */
    private boolean frameWriteStopped = false;

    /**
     * Target file for the conversion path; onStreamData passes it to writeFrameToFile for the
     * convertIndex channel.
     */
    private String outputFilePath = "";

    // 需要播放的设备ID
    private String currentDeviceId = "";

    // 播放的通道数量
    private int channelCount = 0;

    /**
     * Cleared by stopChannel, which also sets the thread's running flag to false.
     */
    private ObsDownloadThread activeChannel = null;
    private String lastIndexKey = "";

    public boolean trackPaused = false;

    // 音频播放线程
    private boolean audioRunning;
    /**
     * The audio loop runs only while this field still points at that loop's own object, so
     * release, which nulls it, ends the loop after its current pass.
     */
    private AudioPlayThread audioThread = null;
    /**
     * Guards startAudioTrack against a second creation and lets stopAudioTrack run only after a
     * successful start.
     */
    private boolean audioTrackStarted = false;
    private AudioTrack audioTrack = null;
    /**
     * Audio frames from channel 0, created with capacity 2400; onStreamData adds to it and
     * AudioPlayThread drains it.
     */
    private FrameFifo audioBuffer = new FrameFifo(2400);
    /**
     * While false the audio loop paces and discards frames without decoding; setAudioStarted(true)
     * turns on decoding and output.
     */
    public boolean audioPlayStarted = false;

    /**
     * 单例，私有构造函数
     */
    private ObsPlayManager() {
    }

    // 播放流id
    private String streamDeviceId = "";
    private boolean firstPlay = true;
    private String pendingKey = "";

    /**
     * Cutoff in ms for decodeFrame; -1 turns the cutoff off. requestIFrames sets it to the end of
     * the requested day plus 990 ms.
     */
    private long maxTimestamp = -1;
    /**
     * Start of playback in ms, set by requestIFrames. startPlayback uses it to pick the main
     * channel and hands it to every download thread.
     */
    public long startTime = 0;
    /**
     * Makes startAudioPlayback run only once until release clears it.
     */
    private boolean started = false;

    /**
     * Channels whose download thread had a file to play (curIndex not -1). releaseChannel wakes
     * all download threads once this list is empty.
     */
    private List<Integer> activeIndexes = new ArrayList<>();
    /**
     * Download thread per channel index, filled by startPlayback and cleared by stopPlayback;
     * notifyVideoThread looks threads up here.
     */
    private Map<Integer, ObsDownloadThread> videoThreadsByIndex = new HashMap<>();

    /**
     * channel，文件列表
     */
    Map<Integer, List<OBS_FILE>> fileListsByIndex = new HashMap<>();
    /**
     * Optional file per channel. When present, selectMainChannel and computeIndexesAt look up that
     * file by its begin time instead of searching by timestamp.
     */
    Map<Integer, OBS_FILE> currentFileByIndex = new HashMap<>();
    /**
     * Time in ms of the last video frame onStreamData queued for each channel; the main-channel
     * switch uses it to seed mainTimestamp.
     */
    private Map<Integer, Long> lastTimeByIndex = new HashMap<>();
    /**
     * Set when the main channel's parse caller blocks because its decode queue is full. The main
     * decode thread clears it and wakes the caller once its queue drops to 5 frames or fewer.
     */
    private boolean mainWaiting;

    /**
     * Creates the instance on the first call and returns the same object after that.
     */
    public static ObsPlayManager getInstance() {
        if (instance == null) {
            instance = new ObsPlayManager();
        }

        return instance;
    }

    /**
     * Starts the shared audio thread and seeds decoder slot allocation. Later calls do nothing
     * until release resets started.
     */
    public void startAudioPlayback() {
        if (started) {
            return;
        }

        started = true;

        // allocateLocation unboxes this entry, so this must run before any slot is given out;
        // startPlayback calls this method first for that reason.
        locationState.put("location", 0);
        // The thread runs on the DevicesManage cached pool. It is created only when none exists,
        // so after release nulls audioThread the next call starts a new one.
        if (audioThread == null) {
            audioRunning = true;
            audioThread = new AudioPlayThread();
            DevicesManage.getInstance().cachedThreadPool.execute(audioThread);
        }
    }

    /**
     * Switches ObsStreamParse into multi-channel mode and creates one parser per channel from 0 to
     * channelCount-1. Each channel gets a ParseLock in multiMap, the monitor that waitStreamParse
     * blocks on and notifyStreamParse wakes.
     */
    private void createStreamParsers(int channelCount) {
        ObsStreamParse.getInstance().isMulti = true;
        for (int j = 0; j < channelCount; j++) {
            int[] streamParseObs = ObsStreamParse.getInstance().createStreamParse(j, streamDeviceId);
            Logger.error("core_", "createStreamParse:" + streamParseObs[0] + ":" + streamParseObs[1]);
            ObsStreamParse.getInstance().multiMap.put(j, new ObsStreamParse.ParseLock());
        }
    }

    /**
     * Starts a playback session for deviceId with channelCount channels. fileListsByIndex must
     * already hold file lists; otherwise only the audio thread is started. Decoder slots are
     * allocated before the download threads start, and the main channel is chosen first, so the
     * first frames are compared against the right channel.
     */
    public void startPlayback(String deviceId, int channelCount, ObsPlayListener listener) {
        startAudioPlayback();

        // Takes the second '-'-separated part of deviceId, for example "a-b-c" gives "b"; with
        // fewer than three parts a single space is stored.
        streamDeviceId = extractDeviceId(deviceId);
        this.channelCount = channelCount;
        // Returns before playing is set, so onStreamData keeps ignoring data for this call.
        if (fileListsByIndex == null || fileListsByIndex.size() == 0) {
            return;
        }

        // Parsers and their ParseLocks must exist before any download thread starts, because
        // onStreamData waits on and wakes those locks.
        createStreamParsers(this.channelCount);

        playing = true;
        paused = false;
        currentDeviceId = deviceId;
        playListener = listener;

        // Drops sub-channel wait times left from an earlier session, so a new main frame does not
        // compare against them.
        pendingSubTimes.clear();

        // Sets mainIndex from startTime before any frame arrives; onStreamData compares other
        // channels against this channel's time.
        selectMainChannel(startTime);

        for (int i = 0; i < channelCount; i++) {
            // Gives key deviceId_i a decoder slot. The VideoDecodeThread for that key polls until
            // the slot exists before it decodes.
            allocateLocation(deviceId, "" + i);
            ObsDownloadThread videoThread = new ObsDownloadThread(fileListsByIndex.get(i), i, currentFileByIndex.get(i),
                    startTime);
            // A curIndex of -1 means the thread found no file to play, so the channel is left out
            // of activeIndexes.
            if (videoThread.curIndex != -1) {
                activeIndexes.add(i);
            }
            videoThreadsByIndex.put(i, videoThread);

        }

        // isMultiChannelEnabled always returns false, so this block never sets waitForParse here.
        if (isMultiChannelEnabled()) {
            for (Map.Entry<Integer, ObsDownloadThread> entry : videoThreadsByIndex.entrySet()) {
                entry.getValue().waitForParse = true;
            }
        }

        // Threads start only after every one is built and stored, so a thread that calls back into
        // the manager finds all entries present.
        for (Map.Entry<Integer, ObsDownloadThread> entry : videoThreadsByIndex.entrySet()) {
            entry.getValue().start();
        }

        // Watches the main channel's decode queue once per second for as long as playing stays
        // true.
        new NotifyMainThread().start();
    }

    /**
     * Takes a channel out of activeIndexes. When none remain, clears waitForParse on every
     * download thread and wakes each one, so none stays blocked. Any exception is swallowed.
     */
    public void releaseChannel(int channel) {
        try {
            activeIndexes.remove(channel);

            if (activeIndexes.size() == 0) {
                for (Map.Entry<Integer, ObsDownloadThread> entry : videoThreadsByIndex.entrySet()) {
                    entry.getValue().waitForParse = false;
                    ObsDownloadThread cur = entry.getValue();
                    // notify must be called while holding the monitor of the same object the
                    // download thread waits on, which here is the thread object itself.
                    synchronized (cur) {
                        cur.waitForParse = false;
                        cur.notify();
                    }

                }

            }

        } catch (Exception e) {
        }

    }

    /**
     * Read by the decode and audio loops; while true they sleep in 200 ms steps.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Ends the session. playing is cleared first so onStreamData stops queuing. Then, for each
     * channel, the download thread is stopped, its parse caller woken, its parser destroyed and
     * its slot and decode thread released. Last, the per-session maps and main-channel state are
     * reset. key must be the deviceId used in startPlayback, because the slots were stored under
     * deviceId_i.
     */
    public void stopPlayback(String key) {
        pendingKey = "";
        // Cleared before any teardown so onStreamData returns at once and NotifyMainThread leaves
        // its loop after its next sleep.
        playing = false;

        // mainInitialized is cleared so that the first main-channel choice of the next session
        // seeds mainTimestamp and wakes every channel again.
        mainWaiting = false;
        mainInitialized = false;
        playListener = null;

        for (int i = 0; i < channelCount; i++) {

            // The thread reads running and parseIndex; setting them asks it to stop, and this code
            // does not wait for it to finish.
            ObsDownloadThread downloadThread = videoThreadsByIndex.get(i);
            if (downloadThread != null) {
                downloadThread.running = false;
                downloadThread.parseIndex = -1;
            }

            Logger.error("download_4", "obs before notifyParse:" + i);
            // Wakes a caller blocked in waitStreamParse for this channel before its parser is
            // destroyed, so it can return.
            notifyStreamParse(i);

            Logger.error("download_4", "obs before ObsStreamParse.destroy index:" + i);
            // 销毁 ObsStreamParse
            int destroyResult = ObsStreamParse.getInstance().syncDestroy(i);

            // Logs the result of the synchronous destroy just above.
            Logger.error("download_4", "obs end ObsStreamParse.destroy:" + destroyResult);
            pendingSubTimes.clear();
            // Removes the deviceId_i slot and stops and removes that channel's decode thread,
            // which then frees its H.265 decoder and queue.
            releaseLocation(key, "" + i);
        }

        // Drops every ParseLock and leaves multi mode, so later waitStreamParse and
        // notifyStreamParse calls find no lock and return at once.
        ObsStreamParse.getInstance().multiMap.clear();
        ObsStreamParse.getInstance().isMulti = false;
        videoThreadsByIndex.clear();
        currentFileByIndex.clear();
        fileListsByIndex.clear();
        activeIndexes.clear();
        lastTimeByIndex.clear();

        // Main channel returns to 0 and its time to 0; onStreamData skips the sub-channel time
        // check while mainTimestamp is 0.
        mainIndex = 0;
        mainTimestamp = 0;

        paused = false;
        audioPlayStarted = false;

        // Queued audio is dropped and the audio pacing state reset, but the audio thread keeps
        // running for the next session.
        if (audioThread != null) {
            audioBuffer.clear();
            audioThread.resetState();
        }
    }

    /**
     * Stops the single activeChannel and empties one decode queue plus the audio queue without
     * ending any thread. The decode thread is looked up as state_key, so state must be the device
     * id and key the channel number, the same form onStreamData uses.
     */
    public void stopChannel(String key, String state) {
        String s = state + "_" + key;
        if (activeChannel != null) {
            activeChannel.running = false;
            activeChannel = null;
        }

        VideoDecodeThread videoDecodeThread = videoThreads.get(s);
        if (videoDecodeThread != null) {
            videoDecodeThread.frameBuffer.clear();
        }

        // 同时停止音频
        if (audioThread != null) {
            // The audio thread stays alive; only its queue and timing state are reset.
            audioBuffer.clear();
            audioThread.resetState();
        }

    }

    /**
     * Releases ObsStreamParse, ends the audio loop by nulling audioThread and clears started so
     * startAudioPlayback can run again. The AudioTrack is stopped by the audio loop itself when it
     * exits.
     */
    public void release() {
        ObsStreamParse.release();
        if (audioThread != null) {
            audioRunning = false;
            audioThread = null;
        }
        started = false;
    }

    /**
     * Switches the audio loop between silent pacing (false) and decoding to the AudioTrack (true).
     */
    public void setAudioStarted(boolean audioStarted) {
        audioPlayStarted = audioStarted;
    }

    /**
     * Takes one parsed frame for a channel and routes it to the conversion file, the audio queue
     * or the channel's decode queue. For video it also enforces the main-channel time window and a
     * 15-frame queue limit by blocking the calling thread. The sub-second field is divided by 1000
     * to get ms, so it is read as microseconds.
     */
    public void onStreamData(
            int channel,
            byte[] data,
            int dataLength,
            int extLength,
            int frameType,
            int frameNo,
            int timestampSec,
            int timestampMsec,
            int list,
            int codeId
    ) {
        // Nothing is queued outside a session; stopPlayback clears playing before teardown.
        if (!playing) {
            return;
        }

        Logger.info("core_", "obs index" + channel + " frametype" + frameType + " frameno" + frameNo + " code_id:" + codeId);
        // Payload length is the data length minus 28, for example 1028 becomes 1000; frames whose
        // result is not positive are not queued.
        int avCnt = dataLength - 28;
        // 解析数据
        if (convertIndex == channel) {
            // The conversion channel gets the whole data array written to file, not only the
            // payload.
            writeFrameToFile(outputFilePath, data);
        } else {
            // Frames of type 134 are dropped before any other handling.
            if (134 == frameType) {
                return;
            }

            // header stays null for audio, so audio frames end at the header check below after
            // they have been queued.
            RealMediaHeader header = null;
            // 264
            if (codeId == 0) {
                // Codec id 78 is the value decodeFrame sends to its FfmpegIF H.264 branch.
                header = new RealMediaHeader(frameType, frameNo, channel, 78,
                        timestampSec, timestampMsec, avCnt);
            }
            // 265
            else if (4 == codeId) {
                // Codec id 80 is the value decodeFrame sends to its HWH265_APIs branch.
                header = new RealMediaHeader(frameType, frameNo, channel, 80,
                        timestampSec, timestampMsec, avCnt);
            }
            // g711u，仅通道0
            else if (2 == codeId && channel == 0) {
                // Audio nodes get codec id 137, the value decodeAndWrite decodes as G.711u.
                audioBuffer.add(
                        new VideoNodeByProtocol(
                                new RealMediaHeader(
                                        frameType,
                                        frameNo,
                                        channel,
                                        137,
                                        timestampSec,
                                        timestampMsec,
                                        avCnt
                                ),
                                data,
                                avCnt
                        )
                );

            } else {
                // Unknown codec ids are logged and dropped, so no decode thread is created for
                // them.
                Log.w(TAG, "readStream 无法解码的类型: " + codeId);
                return;
            }

            // deviceId_channel is the key used for the decode thread, its decoder slot and its
            // main listener.
            String key = currentDeviceId + "_" + channel;

            // A decode thread is created on the first frame of each channel, audio frames
            // included, and then reused for the rest of the session.
            VideoDecodeThread videoThread = videoThreads.get(key);
            if (videoThread == null) {
                // onStreamData returns early when playing is false, so this capacity is always
                // 800.
                videoThread = new VideoDecodeThread(
                        key,
                        key.substring(0, key.lastIndexOf("_")),
                        channel,
                        playing ? 800 : 60
                );

                // The map entry is stored before start, so the next frame for this key finds this
                // thread.
                videoThreads.put(key, videoThread);
                videoThread.start();
            }

            // A non-positive payload or a null header (audio) ends the call here.
            if (header != null && avCnt > 0) {
                // Only frame types 1 and 2 are time-checked and queued; any other type is dropped
                // silently.
                if (frameType == 1 || frameType == 2) {

                    // For example timestampSec 100 and timestampMsec 500000 give 100500 ms.
                    long frameMsTime = timestampSec * 1000L + timestampMsec / 1000;
                    // mainIndex and mainTimestamp are volatile and can change on other threads, so
                    // one snapshot is used for the whole check.
                    int tmpMainIndex = mainIndex;
                    long tmpMainTime = mainTimestamp;

                    // No time check runs while mainTimestamp is 0, that is before the main channel
                    // has queued a frame.
                    if (channel != tmpMainIndex) {
                        if (tmpMainTime != 0) {
                            // 子流时间与主流比较：超前过多则等待主流，落后过多则丢弃
                            long diff = tmpMainTime - frameMsTime;
                            Logger.error("core_",
                                    "obs th sub diff:" + diff + "main:" + formatTime(tmpMainTime) + " cur:" + formatTime(frameMsTime) + " index:" + channel);
                            // diff is main time minus this frame's time. With main at 10:00:05, a
                            // sub frame at 10:00:08 gives -3000 and blocks here; a sub frame at
                            // 10:00:01 gives 4000 and is dropped below; anything within ±2000
                            // passes.
                            if (diff < -1000 * 2) {
                                Logger.error("core_", "obs th sub wait index:" + channel);
                                // Records this channel's frame time so main-channel frames can
                                // tell when to wake it, then blocks the calling thread until
                                // notifyStreamParse for this channel.
                                pendingSubTimes.put(channel, frameMsTime);
                                waitStreamParse(channel);
                            } else if (diff > 1000 * 2) {
                                //已经过时，直接返回
                                Logger.error("core_", "obs th sub return index:" + channel);
                                // The sub frame is more than 2000 ms behind the main channel and
                                // is discarded without queuing.
                                return;
                            }

                        }
                    } else {

                        //主流的时间和其他流比较，通知
                        Iterator<Map.Entry<Integer, Long>> iterator = pendingSubTimes.entrySet().iterator();
                        // For each waiting sub-channel, wakes it once the main channel reaches
                        // within 2000 ms of that sub's frame time or passes it. For example a main
                        // frame at 10:00:07 wakes a sub waiting at 10:00:08, because the
                        // difference of -1000 is not below -2000.
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, Long> next = iterator.next();
                            // Sub entries stay in the map after being woken; each channel removes
                            // its own entry when its frame is queued further down.
                            long timeDiff = frameMsTime - next.getValue();
                            if (channel != next.getKey()) {
                                Logger.error("core_",
                                        "obs th main diff:" + timeDiff + "main:" + formatTime(frameMsTime)
                                                + " cur:" + formatTime(next.getValue())
                                                + " index:" + channel + " sub:" + next.getKey());
                                // The main channel is still more than 2000 ms behind this sub, so
                                // the sub stays blocked.
                                if (timeDiff < -1000 * 2) {
                                    Logger.error("core_", "obs th main still wait index:" + channel);
                                } else {
                                    Logger.error("core_", "obs th main notify index:" + channel);
                                    //主流过来，通知子流，修改wait状态
                                    notifyStreamParse(next.getKey());
                                }
                            }
                        }

                        //更新主流时间
                        mainTimestamp = frameMsTime;
                    }

                    // Back-pressure: with 15 or more frames queued, the calling thread blocks
                    // here. The main channel is woken by its own decode thread, and any channel
                    // can be woken by the main channel's frames or by stopPlayback.
                    if (videoThread.frameBuffer.size() >= 15) {
                        Logger.error("core_", "obs th 200 wait index:" + channel + " tmpMainIndex:" + tmpMainIndex);
                        if (channel == tmpMainIndex) {
                            // Tells the main decode thread to wake this caller once its queue has
                            // drained to 5 frames or fewer.
                            mainWaiting = true;
                        }

                        // Records the time here as well, so main-channel frames can also wake this
                        // channel.
                        pendingSubTimes.put(channel, frameMsTime);
                        waitStreamParse(channel);
                    }

                    // After any wait the frame is still queued; the entry in pendingSubTimes is
                    // removed because this channel is no longer blocked.
                    lastTimeByIndex.put(channel, frameMsTime);
                    pendingSubTimes.remove(channel);
                    // The node keeps the whole data array with the payload length avCnt.
                    videoThread.frameBuffer.add(new VideoNodeByProtocol(
                            header,
                            data,
                            avCnt
                    ));

                }

            } else {
                // Reached when the header is null or the payload is not positive.
                return;
            }

        }

    }

    /**
     * Copies a frame into its channel's record buffer. recordBuffers must already exist, which
     * startRecording ensures before recording is read here; channels with no buffer are skipped.
     */
    private void writeRecordFrame(VideoNodeByProtocol videoNode) {
        RecordBuffer recordBuffer = recordBuffers.get(videoNode.m_header.channel);
        if (recordBuffer != null) {
            Logger.error("record_", "writeRecord2List index:" + videoNode.m_header.channel);

            recordBuffer.add(videoNode);
        }

    }

    /**
     * 保存录像数据
     */
    private void saveRecordFrame(int channel) {

        // One step of a RecordThread loop: writes at most one frame per call and sleeps 20 ms when
        // there is nothing to write, so the loop does not spin.
        RecordBuffer recordBuffer = recordBuffers.get(channel);
        if (recordBuffer == null || recordBuffer.isEmpty()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        // A frame taken before this channel's stream exists and that is not type 1 is dropped, so
        // a file always begins with a type 1 frame.
        VideoNodeByProtocol data = recordBuffer.poll();
        BufferedOutputStream localStream = recordStreams.get(channel);
        // The file is opened on the first type 1 frame. If opening fails, the next type 1 frame
        // tries again.
        if (localStream == null && data != null && 1 == data.m_header.frametype) {
            openRecordFile(channel, recordPaths.get(channel));
        }

        // Looked up again because openRecordFile may have just added the stream.
        localStream = recordStreams.get(channel);
        if (localStream != null) {
            Logger.error("record_", "saveRecord index:" + channel);
            // Writes the node's full data array, not only its payload length, and flushes after
            // each frame.
            writeBytes(localStream, data.allData);
        }

    }

    // 解码线程
    class VideoDecodeThread extends Thread {

        // 默认值
        private static final int DEFAULT_INT = 0;
        private static final byte DEFAULT_BYTE = 0;

        /**
         * The decoders write the decoded width to [0] and height to [1] here.
         */
        private int[] decodeInfo = new int[]{0, 0, 0, 0};

        /**
         * Last FfmpegIF decode result; zero or less counts as a failure.
         */
        private int decodeResult = -1;

        // 默认值
        private byte[] yuvBuffer = new byte[DEFAULT_INT];
        // 默认的分辨率
        private int width = 0;
        private int height = 0;
        /**
         * Last accepted resolution; a key frame whose parsed size is below 352x288 falls back to
         * it.
         */
        private int defaultWidth = 0;
        private int defaultHeight = 0;

        // 帧缓冲队列
        private FrameFifo frameBuffer;
        // 通道key
        private String channelId;
        // 是否请求关键帧
        private boolean needKeyFrame = false;
        // 解码器通道key
        private String channelKey;
        // 是否正在运行
        boolean running = false;
        // 解码长度
        private int mediaLeft;
        /**
         * Payload length of the frame in the H.264 branch; set to 0 after a failed decode.
         */
        private int mediaLength;
        //上次帧的时间
        private long lastTimestamp = DEFAULT_INT;
        //当前播放到的帧编号
        private int lastFrameNo = DEFAULT_INT;
        //上次解码完成的时间
        private long lastDecodeTime = DEFAULT_INT;
        //开始解码的时间
        private long decodeStart = DEFAULT_INT;
        //sleep时间
        private int sleepTime = DEFAULT_INT;

        /**
         * Time by which earlier frames overran their timestamp gap, taken off the next sleep;
         * reset once it passes 1000 ms.
         */
        private int extraDelay = DEFAULT_INT;
        /**
         * Gap between this frame's timestamp and the previous one, in ms.
         */
        private int frameDelay = DEFAULT_INT;
        /**
         * Time spent since the previous frame, leaving out the sleep, in ms.
         */
        private int decodeDelay;

        /**
         * Resolution parsed from the SPS: width in [0], height in [1].
         */
        private int[] sizeInfo = new int[2];
        /**
         * Frame time in ms, compared against maxTimestamp and used for pacing.
         */
        private long frameTimestamp = 0;
        // 连续解码失败次数
        private int consecutiveDecodeFailures = 0;

        /**
         * Key deviceId_10003: a listener registered for channel 10003 of the device gets frames
         * from every channel.
         */
        private String thirdKey;
        /**
         * Wall-clock time at which the latest frame started decoding.
         */
        private long decodeTime;

        /**
         * Decoder slot from locationByKey. It is the FfmpegIF channel name (as a string) and the
         * index into the ConstantsCore decoder arrays.
         */
        private int channelLocation;

        /**
         * Key deviceId_10000, another listener that gets frames from every channel of the device.
         */
        private String audioKey;

        private int channelIndex;
        /**
         * Bytes consumed by the last decodeAU call; zero or less counts as failure.
         */
        private int decodedLength;

        /**
         * width * height * 3 / 2 bytes, for example 1920x1080 gives 3110400.
         */
        private int yuvSize;
        private int frameType;
        private int frameMillis;
        private int frameSeconds;
        private String channelPrefix;

        private Integer spsWidth = new Integer(DEFAULT_INT);
        private Integer spsHeight = new Integer(DEFAULT_INT);
        private Integer spsExtra = new Integer(DEFAULT_INT);
        /**
         * Filled by getSpsInfoFromFrame; the first two values are passed to the SPS parse calls.
         */
        private int[] spsInfo = new int[3];

        /**
         * Time since the current bitrate window opened.
         */
        private long frameInterval;

        /**
         * Start of the one-second window used to work out bitrateKbps.
         */
        private long rateWindowStart;
        /**
         * Payload bytes counted in the current window.
         */
        private long bytesInRateWindow;
        /**
         * Last computed rate, passed to listeners with every frame.
         */
        private int bitrateKbps = DEFAULT_INT;

        /**
         * Cached only for dispatchFrame; looked up again on every frame, so a listener registered
         * later is picked up.
         */
        private IAVListener mainListener;
        private IAVListener audioListener;
        private IAVListener thirdListener;

        /**
         * @param channel  通道key
         * @param cacheFPS 缓存帧数
         */
        public VideoDecodeThread(String channel, String channelPrefix, int channelIndex, int cacheFPS) {
            // The queue capacity comes from the caller; onStreamData blocks its caller once 15
            // frames are queued.
            frameBuffer = new FrameFifo(cacheFPS);

            // channelId is the deviceId_channel key, and channelPrefix is the part before its last
            // underscore.
            this.channelId = new String(channel);
            this.channelPrefix = new String(channelPrefix);
            this.channelIndex = channelIndex;

            // Built from the prefix so that all channels of one device share the same extra
            // listener key.
            this.thirdKey = channelPrefix + "_10003";

            // running is set here, before start, so the run loop is entered as soon as the thread
            // starts.
            startDecoding();
        }

        // 线程主执行方法
        @Override
        public void run() {
            // 等待位置信息初始化
            while (locationByKey.get(this.channelId) == null) {
                try {
                    // Polls every 50 ms until allocateLocation has given this key a slot; with no
                    // slot the thread never gets past this loop.
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // 获取通道位置，进行解码前的准备工作
            Integer location = locationByKey.get(this.channelId);
            // The slot is read once; the thread keeps it for its whole life and releases its H.265
            // decoder at the end.
            this.channelLocation = location;

            // 解码器通道key使用通道位置
            this.channelKey = String.valueOf(channelLocation);
            // 附加监听器的key
            audioKey = channelPrefix + "_10000";

            // Opens the first bitrate window when the thread begins decoding.
            rateWindowStart = System.currentTimeMillis();
            bytesInRateWindow = 0;

            // Until a type 1 frame is decoded, every frame taken from the queue that is not type 1
            // is discarded.
            boolean isFirstFrame = true;

            // After the first type 1 frame, waits for at least 5 queued frames before steady
            // decoding, which gives the pacing a small buffer.
            boolean isBuffering = true;

            while (running) {
                try {
                    // 如果当前没有视频帧则等待
                    if (frameBuffer.isEmpty()) {
                        Thread.sleep(20L);
                        continue;
                    }

                    // Runs only until buffering ends; after that frames are taken one per pass.
                    if (isBuffering) {
                        if (!isFirstFrame) {
                            if (frameBuffer.size() < 5) {
                                Thread.sleep(20L);
                                continue;
                            }
                            isBuffering = false;
                        } else {
                            VideoNodeByProtocol videoNode = frameBuffer.poll();
                            // Only a type 1 frame can start decoding, because later frames depend
                            // on it.
                            if (videoNode.m_header.frametype == 1) {
                                if (playListener != null) {
                                    playListener.onPlay();
                                }

                                // The first frame is decoded without being copied to recording.
                                decodeFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isFirstFrame = false;
                            }
                            // Goes back to the top of the loop to wait for the 5-frame buffer.
                            continue;
                        }
                    }

                    // 控制播放，如果需要播放则检测帧缓冲区并适当等待
                    if (playing) {
                        // When the main channel's parse caller is blocked on a full queue and this
                        // queue has drained to 5 or fewer, wakes it. Clearing mainWaiting first
                        // means only one wake-up per block.
                        if (frameBuffer.size() < 200
                                && frameBuffer.size() <= 5
                                && channelIndex == mainIndex && mainWaiting
                        ) {
                            mainWaiting = false;
                            Logger.error("core_", "obs th notify 30 main index:" + channelIndex);
                            notifyStreamParse(channelIndex);
                        }

                        // While paused, frames stay queued and nothing is decoded.
                        if (paused) {
                            Thread.sleep(200L);
                            continue;
                        }

                    }

                    // A frame goes to recording before decode, so both see the same frames in the
                    // same order.
                    VideoNodeByProtocol videoNode = frameBuffer.poll();
                    if (videoNode != null) {
                        if (recording) {
                            writeRecordFrame(videoNode);
                        }

                        decodeFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }

                } catch (Exception e) {
                    // Exceptions are logged and the loop goes on with the next frame.
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // The H.265 decoder is freed before the queue is dropped; frameBuffer is null after
            // this, so the thread must not be reused.
            releaseDecoderInstance();
            releaseDecoder();

        }

        /**
         * 开始解码
         */
        public void startDecoding() {
            // Sets the flag the run loop checks on each pass.
            running = true;
        }

        /**
         * 停止解码
         */
        public void stopDecoding() {
            // The loop ends after its current pass, and run then frees the decoder and queue.
            running = false;
        }

        /**
         * 释放解码器
         */
        public void releaseDecoder() {
            // After this frameBuffer is null, so code that still holds this thread must not touch
            // its queue.
            frameBuffer.clear();
            frameBuffer = null;
            yuvBuffer = null;
        }

        /**
         * 释放解码器实例
         */
        private void releaseDecoderInstance() {
            // Deletes this slot's H.265 decoder when one exists and marks the slot -1 only when
            // delete returns 0. A negative slot is logged and skipped.
            int location = channelLocation;
            //无效
            if (location < 0) {
                Log.e("ReleaseDecode", " key=" + channelId + " m_location=" + channelLocation);
                return;
            }
            //销毁H265解码器
            if (ConstantsCore.m_nInitH265DecoderMore[location] != -1) {
                int nRet = HWH265_APIs.delete(location);
                if (nRet == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[channelLocation] = -1;
                    Log.e(TAG, "销毁H265解码器：" + channelId + "  " + channelLocation);
                }
            }
        }

        /**
         * Decodes one queued frame and sleeps so frames come out at their timestamp spacing, then
         * passes the YUV image to the listeners. Decoding starts only at a type 1 frame after a
         * failure or a gap in frame numbers.
         */
        private void decodeFrame(RealMediaHeader header, byte[] data, int dataLength) {
            frameSeconds = header.tv_sec;
            frameMillis = header.tv_msec;
            // For example tv_sec 100 and tv_msec 40000 give 100040 ms.
            frameTimestamp = frameSeconds * 1000L + frameMillis / 1000L;

            // Frames after the cutoff set by requestIFrames are dropped without decode or pacing.
            if (maxTimestamp != -1 && frameTimestamp > maxTimestamp) {
                Logger.info("core_", "other day not play");
                return;
            }

            long now = System.currentTimeMillis();
            decodeTime = now;
            frameInterval = now - rateWindowStart;
            // For example 256000 bytes counted over 1000 ms give 256000*1000/1024/1000 = 250. The
            // frame that closes a window is not counted in the next one.
            if (frameInterval >= 1000) {
                // 计算码率（KB/s）
                bitrateKbps = (int) (bytesInRateWindow * 1000 / 1024 / frameInterval);
                rateWindowStart = now;
                bytesInRateWindow = 0;
            } else {
                bytesInRateWindow += dataLength;
            }

            frameType = header.frametype;
            // Codec ids come from onStreamData: 78 goes to FfmpegIF and 80 to HWH265_APIs;
            // anything else is ignored.
            switch (header.codec_id) {
                // H264 解码
                case 78:
                    // After a failed decode, frames are skipped until the next type 1 frame.
                    if (!(needKeyFrame && frameType != 1)) {
                        needKeyFrame = false;
                        //解码数据，送显示
                        mediaLength = header.media_length;

                        if (mediaLength > DEFAULT_INT) {
                            try {
                                if (frameType == 1) {
                                    // Only type 1 frames carry the resolution; other frames keep
                                    // the last width and height.
                                    int spsValid = HWH265_GetWidth_APIs.getSpsInfoFromFrame(data, dataLength, spsInfo, 78);
                                    spsWidth = spsInfo[0];
                                    spsHeight = spsInfo[1];
                                    spsExtra = spsInfo[2];

                                    // A negative result means no SPS was found, so the size from
                                    // the last key frame is kept.
                                    if (spsValid >= 0) {
                                        Arrays.fill(sizeInfo, 0);
                                        //videoWidth，videoHeight
                                        HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(data, spsHeight, sizeInfo, spsWidth);
                                        width = sizeInfo[0];
                                        height = sizeInfo[1];

                                    }

                                    // On the first frame the decode clock starts here, so the
                                    // first decodeDelay does not measure from zero.
                                    if (lastTimestamp == DEFAULT_INT) {
                                        lastDecodeTime = System.currentTimeMillis();
                                    }

                                    // A missing size falls back to 1920x1080 before the
                                    // minimum-size check.
                                    if (width <= 0 || height <= 0) {
                                        width = 1920;
                                        height = 1080;
                                    }
                                    // Below 352x288 the last accepted size is used. On the first
                                    // key frame that size is 0x0, so such a frame is not decoded
                                    // until a larger size has been seen.
                                    if (width < 352 || height < 288) {
                                        width = defaultWidth;
                                        height = defaultHeight;
                                    }
                                    defaultWidth = width;
                                    defaultHeight = height;
                                }

                                // A gap in frame numbers, for example 41 after 39, drops every
                                // frame until the next type 1. lastFrameNo 0 means no frame has
                                // been decoded yet.
                                if (header.frameno != lastFrameNo + 1 && lastFrameNo != 0) {
                                    Logger.warn("core_", "丢帧或窜帧后从I帧开始解码" + "m_nLastFrameNo:" + lastFrameNo + "cur frameno:" + header.frameno + "frametype:" + header.frametype + "key:" + channelId);
                                    if (frameType != 1) {
                                        return;
                                    }
                                }

                                // With no usable size the frame is skipped without changing pacing
                                // or counters.
                                if (width > 0 && height > 0) {
                                    // The YUV buffer is reallocated only when the size changes,
                                    // for example from 1280x720 (1382400 bytes) to 1920x1080.
                                    yuvSize = width * height * 3 / 2;
                                    if (yuvBuffer.length != yuvSize) {
                                        yuvBuffer = new byte[yuvSize];
                                    }

                                    // The slot number is the decoder's channel name; decodeInfo
                                    // gets the decoded width and height.
                                    decodeResult = FfmpegIF.DecodingNewYUVWithStringChannel(channelKey, yuvBuffer, yuvSize, data, mediaLength, decodeInfo);

                                    // A failure forces a wait for the next type 1 frame and counts
                                    // toward the rebuild limit.
                                    if (decodeResult <= DEFAULT_INT) {
                                        mediaLength = DEFAULT_INT;
                                        needKeyFrame = true;
                                        consecutiveDecodeFailures++;
                                        // From the fifth failure in a row the decoder is released
                                        // and set up again on every further failure, until a
                                        // decode succeeds and resets the count.
                                        if (consecutiveDecodeFailures >= 5) {
                                            // 连续失败后重建解码器
                                            FfmpegIF.DecodeReleaseWithStringChannel(channelKey);

                                            // The new decoder handle is stored in this slot's
                                            // H.264 entry.
                                            ConstantsCore.m_nInitH264DecoderMore[channelLocation] = FfmpegIF.DecodeInitWithStringChannel(channelKey, 640, 360, 28);
                                        }

                                        return;
                                    }

                                    // A success resets the failure count.
                                    consecutiveDecodeFailures = 0;
                                    // The decoder's own size wins over the SPS size for the next
                                    // buffer allocation.
                                    if (width != decodeInfo[0] || height != decodeInfo[1]) {
                                        width = decodeInfo[0];
                                        height = decodeInfo[1];

                                    }
                                    // Decoding is finished here; the pacing below measures from
                                    // this moment.
                                    decodeStart = System.currentTimeMillis();

                                    // A timestamp gap of zero or less, for example a repeated
                                    // timestamp, is treated as 40 ms.
                                    if (lastTimestamp != DEFAULT_INT) {
                                        frameDelay = (int) (frameTimestamp - lastTimestamp);

                                        if (frameDelay <= 0) {
                                            frameDelay = 40;
                                        }

                                    }

                                    // The first frame, or a gap over one second, also uses 40 ms.
                                    if (lastTimestamp == DEFAULT_INT || frameDelay > 1000) {
                                        frameDelay = 40;
                                    }

                                    // After a gap in frame numbers the frame is not delayed and
                                    // any carried overrun is dropped.
                                    if (header.frameno != lastFrameNo + 1) {
                                        frameDelay = DEFAULT_INT;
                                        extraDelay = DEFAULT_INT;
                                    }

                                    lastFrameNo = header.frameno;
                                    lastTimestamp = frameTimestamp;
                                    // The time since the last frame minus the sleep taken then,
                                    // which is the time spent outside sleeping; over one second it
                                    // counts as 40 ms.
                                    decodeDelay = (int) (decodeStart - lastDecodeTime - sleepTime);
                                    if (decodeDelay > 1000) {
                                        decodeDelay = 40;
                                    }

                                    lastDecodeTime = System.currentTimeMillis();
                                    // With a 40 ms gap, 15 ms of work and no carry, sleeps 25 ms.
                                    // With 55 ms of work there is no sleep and 15 ms is carried;
                                    // on the next frame with 10 ms of work the sleep is 40-10-15 =
                                    // 15 ms.
                                    if (frameDelay > decodeDelay + extraDelay) {
                                        sleepTime = frameDelay - decodeDelay - extraDelay;
                                        Thread.sleep(sleepTime);
                                        extraDelay = DEFAULT_INT;
                                    } else {
                                        // The overrun is carried forward; beyond one second it is
                                        // dropped so one long stall does not erase all later
                                        // sleeps.
                                        extraDelay = decodeDelay + extraDelay - frameDelay;
                                        sleepTime = DEFAULT_INT;
                                        if (extraDelay > 1000) {
                                            extraDelay = DEFAULT_INT;
                                        }
                                    }

                                    // 处理帧数据
                                    dispatchFrame(channelPrefix, channelIndex, data, mediaLength, frameType, width, height, DEFAULT_INT, 78, frameSeconds, DEFAULT_BYTE, bitrateKbps, yuvBuffer);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, e.toString(), e);

                            }

                        }
                    }
                    break;
                // The H.265 path uses the slot's entry in m_nInitH265DecoderMore, where -1 means
                // no decoder yet.
                case 80:
                    // With no decoder yet, only a type 1 frame can create one, so other frames are
                    // dropped.
                    if (ConstantsCore.m_nInitH265DecoderMore[channelLocation] == -1 && frameType != 1) {
                        Log.e(TAG, "clear not I frame data key=" + channelId + ",framteType=" + frameType);
                        break;
                    }

                    // After a failed decodeAU, frames are skipped until the next type 1 frame.
                    if (needKeyFrame && frameType != 1) {
                        break;
                    }

                    needKeyFrame = false;
                    if (frameType == 1) {
                        // The SPS from the key frame gives the size used to create the decoder.
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame(data, dataLength, spsInfo, 80);
                        spsWidth = spsInfo[0];
                        spsHeight = spsInfo[1];
                        spsExtra = spsInfo[2];

                        Arrays.fill(sizeInfo, 0);
                        // videoWidth，videoHeight
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(data, spsHeight, sizeInfo, spsWidth);
                        // Creates the slot's decoder at the parsed size on the first key frame.
                        if (ConstantsCore.m_nInitH265DecoderMore[channelLocation] == -1) {
                            ConstantsCore.m_nInitH265DecoderMore[channelLocation] = HWH265_APIs.createWithChannel(channelLocation, sizeInfo[0], sizeInfo[1]);
                            width = sizeInfo[0];
                            height = sizeInfo[1];
                        } else {
                            // A key frame with a new size deletes the slot's decoder and creates
                            // one at the new size.
                            if (sizeInfo[0] != width || sizeInfo[1] != height) {
                                HWH265_APIs.delete(channelLocation);
                                ConstantsCore.m_nInitH265DecoderMore[channelLocation] = -1;
                                ConstantsCore.m_nInitH265DecoderMore[channelLocation] = HWH265_APIs.createWithChannel(channelLocation, sizeInfo[0], sizeInfo[1]);
                                width = sizeInfo[0];
                                height = sizeInfo[1];
                            }

                        }

                        if (lastTimestamp == DEFAULT_INT) {
                            lastDecodeTime = System.currentTimeMillis();
                        }
                    }

                    // The same frame-number gap rule as the H.264 branch: only a type 1 frame
                    // passes after a gap.
                    if (header.frameno != lastFrameNo + 1 && lastFrameNo != 0) {
                        Logger.warn("core_", "丢帧或窜帧后从I帧开始解码" + "m_nLastFrameNo:" + lastFrameNo + "cur frameno:" + header.frameno + "frametype:" + header.frametype + "key:" + channelId);
                        if (frameType != 1) {
                            return;
                        }

                    }
                    mediaLeft = header.media_length;
                    // The loop body runs once at most, because mediaLeft is set to 0 at its end
                    // whatever happens inside.
                    while (mediaLeft > 0) {
                        try {
                            if (width > 0 && height > 0) {
                                yuvSize = width * height * 3 / 2;
                                if (yuvBuffer.length != yuvSize) {
                                    yuvBuffer = new byte[yuvSize];
                                }

                                // The whole payload goes to decodeAU in one call.
                                decodedLength = HWH265_APIs.decodeAU(channelLocation, data, mediaLeft, yuvBuffer, yuvSize, decodeInfo);
                                // A failure ends this frame and waits for the next type 1 frame;
                                // no rebuild counter is used here.
                                if (decodedLength <= DEFAULT_INT) {
                                    mediaLeft = DEFAULT_INT;
                                    Log.e("test_decode", "retH265 no decode data");
                                    needKeyFrame = true;
                                    break;
                                }

                                // 分辨率实时变化时更新宽高
                                if (decodeInfo[0] > 0) {
                                    if (width != decodeInfo[0] || height != decodeInfo[1]) {
                                        Log.e(TAG, "bmp width and height,change=" + decodeInfo[1]);
                                        width = decodeInfo[0];
                                        height = decodeInfo[1];
                                    }

                                }
                                // Pacing below follows the same rules as the H.264 branch.
                                decodeStart = System.currentTimeMillis();
                                if (lastTimestamp != DEFAULT_INT) {
                                    frameDelay = (int) (frameTimestamp - lastTimestamp);
                                    if (frameDelay <= 0) {
                                        frameDelay = 40;
                                    }
                                }

                                if (lastTimestamp == DEFAULT_INT || frameDelay > 1000) {
                                    frameDelay = 40;
                                }

                                if (header.getFrameno() != lastFrameNo + 1) {
                                    frameDelay = DEFAULT_INT;
                                    // 帧号不连续时清空累计延时
                                    extraDelay = DEFAULT_INT;
                                }

                                lastFrameNo = header.getFrameno();
                                lastTimestamp = frameTimestamp;
                                //解码所用的时间
                                decodeDelay = (int) (decodeStart - lastDecodeTime - sleepTime);

                                if (decodeDelay > 1000) {
                                    decodeDelay = 40;
                                }

                                lastDecodeTime = decodeStart;
                                if (frameDelay > decodeDelay + extraDelay) {
                                    //需要sleep，并且需要用上次多的时间
                                    sleepTime = frameDelay - decodeDelay - extraDelay;
                                    Thread.sleep(sleepTime);
                                    extraDelay = DEFAULT_INT;
                                } else {
                                    extraDelay = decodeDelay + extraDelay - frameDelay;
                                    sleepTime = DEFAULT_INT;
                                    if (extraDelay > 1000) {
                                        extraDelay = DEFAULT_INT;
                                    }
                                }

                                // mediaLeft still equals the frame's media_length at this point.
                                dispatchFrame(channelPrefix, channelIndex, data, mediaLeft, frameType, width, height, DEFAULT_INT, 80, frameSeconds, DEFAULT_BYTE, bitrateKbps, yuvBuffer);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);

                        }
                        // Ends the loop even when an exception was thrown or no size was known.
                        mediaLeft = DEFAULT_INT;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends one decoded image to up to three listeners: the one for this deviceId_channel,
         * then the device's _10000 and _10003 listeners, which get every channel. Only the YUV
         * buffer, size, bitrate, seconds and pixel format reach the listeners.
         */
        public void dispatchFrame(String channelPrefix, int channelIndex, byte[] frameData, int frameLength, int frameType, int width, int height, int frameFlags, int codecId, int timestampSec, byte pixelFormat, int bitrateKb, byte[] data) {
            //1.主监听器
            mainListener = avListeners.get(channelId);
            // A missing channel listener is logged on every frame; the shared listeners are still
            // called.
            if (mainListener != null) {
                mainListener.updateMoreDataAVInfoDate(channelPrefix, channelIndex, timestampSec, pixelFormat);
                mainListener.updateMoreYUVFrame(channelPrefix, channelIndex, data, width, height, bitrateKb, channelId);
            } else {
                Logger.error("obs_", "listener null");
            }

            //2.key为_10000的监听器
            audioListener = avListeners.get(audioKey);
            // Both calls use the same buffer, which the next decode overwrites.
            if (audioListener != null) {
                audioListener.updateMoreDataAVInfoDate(channelPrefix, channelIndex, timestampSec, pixelFormat);
                audioListener.updateMoreYUVFrame(channelPrefix, channelIndex, data, width, height, bitrateKb, channelId);
            }

            //3.key为_10003的监听器
            thirdListener = avListeners.get(thirdKey);
            // The listener is called on the decode thread, so it delays the next frame.
            if (thirdListener != null) {
                thirdListener.updateMoreDataAVInfoDate(channelPrefix, channelIndex, timestampSec, pixelFormat);
                thirdListener.updateMoreYUVFrame(channelPrefix, channelIndex, data, width, height, bitrateKb, channelId);
            } else {
                Logger.info("obs_", "listenerThree null channel:" + channelIndex);

            }
        }
    }

    /**
     * Wakes the main channel's download thread once per second while its decode queue holds 5
     * frames or fewer. It ends when playing turns false, or when its sleep is interrupted, since
     * the exception is rethrown.
     */
    class NotifyMainThread extends Thread {
        @Override
        public void run() {
            super.run();

            // The loop checks playing only between one-second sleeps, so it can outlast
            // stopPlayback by up to a second.
            while (playing) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // Reads mainIndex again on every pass, so a main-channel switch takes effect
                // within a second.
                String key = currentDeviceId + "_" + mainIndex;
                VideoDecodeThread rtspPlayThread = videoThreads.get(key);
                if (rtspPlayThread != null) {
                    // notifyVideoThread acts only if that download thread has waitForParse set.
                    if (rtspPlayThread.frameBuffer.size() <= 5) {
                        Logger.error("core_", "obs th NotifyMainThread index:" + mainIndex);
                        notifyVideoThread(mainIndex);
                    }
                }
            }

        }

        public void stopNotify() {

        }
    }

    // 音频播放线程
    class AudioPlayThread implements Runnable {

        /**
         * Room for 8 decoded blocks of 640 bytes; decodeAndWrite stops at this limit.
         */
        public static final int BUFFER_SIZE = 5120;
        /**
         * Bytes of G.711 input per decode call.
         */
        public static final int FRAME_SIZE = 320;
        /**
         * Bytes of PCM per decode call: two per input byte. At 8000 Hz, 16-bit mono this is 320
         * samples, or 40 ms.
         */
        public static final int PCM_FRAME_SIZE = 640;

        /**
         * Bytes filled in pcmBuffer by the current decodeAndWrite call.
         */
        private int writeOffset;
        private int frameCount;
        byte[] pcmBuffer = new byte[BUFFER_SIZE];
        byte[] decodeBuffer = new byte[PCM_FRAME_SIZE];
        /**
         * Holds a reference to the latest audio payload.
         */
        private byte[] lastData = new byte[1];
        /**
         * Output length slot for the G.711 decoders; cleared before each decodeAndWrite.
         */
        private int[] decodeLength = new int[1];

        private int readOffset = 0;

        // 帧率控制
        private long lastFrameTime = 0;
        /**
         * Wall-clock time at the previous decoded frame.
         */
        private long lastWallTime = 0;
        /**
         * Running amount by which wall time exceeded the stream's timestamp gaps, capped at 1000
         * ms; logged with each frame.
         */
        private long remainTime = 0;
        private long timeUsed = 0;
        private int lastFrameNo = 0;
        private long sleepDebt = 0;
        /**
         * 帧原数据被切割的缓冲区
         */
        ArrayList<byte[]> splitFrames = new ArrayList<>();

        /**
         * Clears pacing state so the next frame starts timing fresh. Called by stopPlayback and
         * stopChannel while the loop keeps running.
         */
        public void resetState() {
            lastFrameTime = 0;
            lastWallTime = 0;
            remainTime = 0;
            timeUsed = 0;
            lastFrameNo = 0;
            sleepDebt = 0;
        }

        @Override
        public void run() {
            // Drops audio queued before this thread began.
            audioBuffer.clear();

            // True until an AudioTrack has been created and started; the track is built at the
            // first frame, not earlier.
            boolean trackReady = true;
            // Counts empty polls since the last handled frame; after 100 polls of 20 ms (about 2
            // s) it waits 1 s per poll.
            int waitCount = 0;

            // 主循环
            while (audioRunning && audioThread == this) {
                // 帧缓冲为空时等待，连续等待超过 100 次后改为长 sleep
                if (audioBuffer.isEmpty()) {
                    // waitCount is reset only after a frame is handled, so once it is past 100 the
                    // thread keeps polling once a second.
                    if (waitCount > 100) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        waitCount++;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

                // 暂停状态
                if (paused) {
                    // Pausing keeps audio queued, like the decode threads.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // 读取帧数据
                VideoNodeByProtocol videoNode = audioBuffer.poll();
                // A null poll resets the wait count and tries again at once.
                if (videoNode == null) {
                    waitCount = 0;
                    continue;
                }

                // 延迟初始化 AudioTrack
                if (trackReady) {
                    // With 8000, 0, 1 this builds a mono 16-bit track at 8000 Hz; if the track
                    // already exists, it is tried again on the next frame.
                    if (startAudioTrack(8000, 0, 1)) {
                        audioTrack.play();
                        trackReady = false;
                    }
                }

                // 帧率控制
                long currentTime = videoNode.m_header.tv_sec * 1000L + videoNode.m_header.tv_msec / 1000;
                // Gap to the previous frame's timestamp in ms, for example 40 for frames 40 ms
                // apart.
                long frameInterval = currentTime - lastFrameTime;

                // 录制
                if (recording) {
                    // Audio goes to the channel-0 record buffer whether or not it is being played.
                    writeRecordFrame(videoNode);
                }

                // 播放
                if (!audioPlayStarted) {
                    // Silent mode: sleeps the timestamp gap so the queue drains in real time,
                    // without decoding; gaps of zero or less, or over one second, are not waited
                    // for.
                    if (frameInterval > 1000 || frameInterval <= 0) {
                        Logger.warn("doAudioData2", " auido > 1000");
                        lastFrameTime = currentTime;
                    } else {
                        try {
                            Thread.sleep(frameInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        lastFrameTime = currentTime;
                    }
                } else {
                    Logger.warn("doAudioData2", " play start");
                    // 帧号跳变，重置间隔
                    if (videoNode.m_header.frameno != lastFrameNo + 1 || frameInterval > 1000) {
                        // A gap in frame numbers or over one second resets the interval, so the
                        // pacing values do not jump.
                        frameInterval = 0;
                    }

                    // 计算实际耗时
                    long now = System.currentTimeMillis();
                    // Wall time since the previous decoded frame minus the sleep recorded at that
                    // point.
                    timeUsed = now - lastWallTime - sleepDebt;
                    lastWallTime = now;
                    Logger.warn("core_",
                            "audio: frameNo:" + videoNode.m_header.frameno
                                    + "    frameInterval:" + frameInterval
                                    + " remainTime:" + remainTime
                                    + " timeUsed:" + timeUsed
                    );

                    // A wall gap over one second, such as after a pause, counts as 40 ms.
                    if (timeUsed > 1000) {
                        timeUsed = 40;
                    }
                    // For example 50 ms used, 10 ms carried and a 40 ms interval leave 20 ms
                    // carried; if the interval is larger the carry is reset to 0.
                    long totalTime = timeUsed + remainTime;

                    if (frameInterval > totalTime) {
                        remainTime = 0;
                    } else {
                        remainTime = totalTime - frameInterval;
                        if (remainTime > 1000) {
                            remainTime = 0;
                        }
                        sleepDebt = 0;
                    }

                    // 音频解码
                    int dataLength = videoNode.nAVDataSize;
                    if (lastData.length != dataLength) {
                        lastData = new byte[dataLength];
                    }

                    lastData = videoNode.pAVData;
                    // Always decoded as G.711u; the payload reference is passed, and
                    // decodeAndWrite changes its first 320 bytes.
                    decodeAndWrite(137, lastData, dataLength);
                    lastFrameNo = videoNode.m_header.frameno;
                }

                waitCount = 0;

            }

            // The track is stopped and released only if this loop created it.
            if (!trackReady) {
                stopAudioTrack();
            }
            Log.e(TAG, "---ThreadPlayAudio is exit.");

        }

        /**
         * 将帧原数据切割为多个 g711u 帧
         */
        private byte[] splitAudioFrames(byte[] avData, int dataLength) {
            // Returns the input unchanged when not playing or when it holds 320 bytes or fewer.
            // Otherwise takes a 320-byte block every 348 bytes and joins them, for example 696
            // bytes give blocks at 0 and 348, or 640 bytes. Every start offset plus 320 must fit
            // inside the input, or arraycopy throws.
            if (!playing || dataLength <= FRAME_SIZE) {
                return avData;
            }

            splitFrames.clear();

            // 相邻帧数据的起始位置相隔 348 字节
            readOffset = 0;
            // readOffset is a field, so it is reset before each walk.
            while (readOffset < dataLength) {
                byte[] frame = new byte[FRAME_SIZE];
                System.arraycopy(avData, readOffset, frame, 0, FRAME_SIZE);
                splitFrames.add(frame);
                readOffset += 348;
            }

            frameCount = splitFrames.size();
            // The result holds the blocks back to back, with the bytes between them removed.
            byte[] resultData = new byte[frameCount * FRAME_SIZE];
            int index = 0;
            for (byte[] frame : splitFrames) {
                System.arraycopy(frame, 0, resultData, index * FRAME_SIZE, FRAME_SIZE);
                index++;
            }

            return resultData;
        }

        /**
         * 解码
         */
        private void decodeAndWrite(int encodeType, byte[] data, int dataLength) {
            // 只支持 g711u、g711a 的解码播放
            if (encodeType == 137 || encodeType == 138) {
                // The full array length is used, not dataLength, and only whole 320-byte blocks
                // are decoded: 1000 bytes give 3 blocks, the last 40 bytes are skipped.
                int nAudioDataSize = data.length;
                Logger.info("core_", "nAudioDataSize:" + nAudioDataSize);

                writeOffset = 0;
                Arrays.fill(decodeLength, 0);

                // 解码数据
                int frameNum = nAudioDataSize / FRAME_SIZE;
                // Each block is first copied to the start of the array, because the decoders read
                // from offset 0. This overwrites only the first 320 bytes, so later blocks are
                // still intact when their turn comes. Blocks past the 8 that fit in pcmBuffer are
                // skipped, and the filled part is then written to the AudioTrack in one blocking
                // call.
                for (int i = 0; i < frameNum && writeOffset < BUFFER_SIZE; i++) {
                    // 取回帧数据
                    System.arraycopy(data, i * FRAME_SIZE, data, 0, FRAME_SIZE);

                    // 解码
                    if (encodeType == 138) {
                        // Codec id 138 uses the G.711a decoder, and 137 the G.711u one.
                        AdpcmCodec.G711A_AudioDecode(decodeBuffer, decodeLength, data, FRAME_SIZE);
                    } else if (encodeType == 137) {
                        AdpcmCodec.G711U_AudioDecode(decodeBuffer, decodeLength, data, FRAME_SIZE);
                    }

                    // Each block adds 640 PCM bytes; 3 blocks write 1920 bytes, or 120 ms.
                    System.arraycopy(decodeBuffer, 0, pcmBuffer, writeOffset, PCM_FRAME_SIZE);
                    writeOffset += PCM_FRAME_SIZE;
                }

                // 将pcm数据写入到播放器中
                audioTrack.write(pcmBuffer, 0, writeOffset);
            }
        }
    }

    private void notifyAllStreamParse() {
        for (Map.Entry<Integer, ObsStreamParse.ParseLock> entry : ObsStreamParse.getInstance().multiMap.entrySet()) {
            ObsStreamParse.ParseLock streamParse = entry.getValue();
            synchronized (entry) {
                streamParse.notify();
            }
        }

    }

    /**
     * Wakes a channel's parse caller unless it is the main channel.
     */
    private void notifyIfNotMain(int index) {
        if (index == mainIndex) {
            return;
        }
        notifyStreamParse(index);
    }

    /**
     * Blocks the calling thread on the channel's ParseLock until notifyStreamParse is called for
     * that channel. There is no condition loop, so any wake-up resumes the caller. With no lock,
     * for example after stopPlayback, it returns at once.
     */
    private void waitStreamParse(int index) {
        ObsStreamParse.ParseLock streamParse = ObsStreamParse.getInstance().multiMap.get(index);
        if (streamParse != null) {
            try {
                synchronized (streamParse) {
                    streamParse.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting is rethrown as a RuntimeException to the caller of
                // onStreamData.
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Wakes one thread waiting on the channel's ParseLock. A notify sent while nobody waits is not
     * saved, so the waiter depends on the later wake-ups from other paths.
     */
    private void notifyStreamParse(int index) {
        ObsStreamParse.ParseLock streamParse = ObsStreamParse.getInstance().multiMap.get(index);
        if (streamParse != null) {
            synchronized (streamParse) {
                streamParse.notify();
            }
        }

    }

    /**
     * Wakes a download thread that has waitForParse set. The index must be in videoThreadsByIndex,
     * because the thread is used without a null check.
     */
    private void notifyVideoThread(int index) {
        ObsDownloadThread downloadThread = videoThreadsByIndex.get(index);

        if (downloadThread.waitForParse) {
            synchronized (downloadThread) {
                downloadThread.notify();
            }
        }
    }

    /**
     * Changes mainIndex while holding that channel's ParseLock and wakes the channel's waiter;
     * does nothing when the channel has no lock.
     */
    @Deprecated
    private void setMainIndex(int i) {
        ObsStreamParse.ParseLock streamParse = ObsStreamParse.getInstance().multiMap.get(i);
        if (streamParse != null) {
            synchronized (streamParse) {
                mainIndex = i;
                streamParse.notify();
            }
        }
    }

    /**
     * Always false, which keeps startPlayback from setting waitForParse on the download threads.
     */
    private boolean isMultiChannelEnabled() {
        return false;
    }

    /**
     * 分配通道位置
     *
     * @param key 流ID
     */
    private synchronized void allocateLocation(String key, String state) {
        // Gives the key deviceId_state a free slot from 0 to 15, searching in a circle from the
        // stored next slot. For example with next 14 and slots 14 and 15 in use, slot 0 is chosen
        // and next becomes 1. If all 16 are taken nothing is stored, and that key's decode thread
        // waits forever. A key that already has a slot is left alone.
        String index = key + "_" + state;
        // 判断是否已有此key的分配
        if (!locationByKey.containsKey(index)) {

            // 获取下一个待分配位置
            int location = locationState.get("location");
            // At most 16 positions are checked, one full turn from the starting slot.
            int maxLocation = location + 16;

            // 最多检查16个位置
            for (int i = locationState.get("location"); i < maxLocation; i++) {

                // 检查位置是否空闲
                if (!locationByKey.containsValue(i % 16)) {
                    // 更新位置分配和下一个待分配位置
                    locationByKey.put(index, i % 16);
                    // The next search starts right after the slot just given out, so freed slots
                    // are not handed out again at once.
                    locationState.put("location", i % 16 + 1);
                    // 分配成功，返回
                    return;
                }
            }
            // 未分配成功，返回
            return;
        }
    }

    /**
     * 释放通道位置
     *
     * @param key 通道标识
     */
    private synchronized void releaseLocation(String key, String channelKey) {
        // Frees the key's slot and stops and removes its decode thread. Synchronized with
        // allocateLocation so a slot cannot be freed and given out at the same moment.
        String index = key + "_" + channelKey;
        if (locationByKey.containsKey(index)) {
            locationByKey.remove(index);
        }

        // stopDecoding only clears running; the thread frees its decoder and queue when its loop
        // ends.
        if (videoThreads.containsKey(index)) {
            VideoDecodeThread playThread = videoThreads.get(index);
            // The thread is removed from the map right away, so the next frame for this key
            // creates a new thread.
            playThread.stopDecoding();
            videoThreads.remove(index);
        }
    }

    /**
     * 注册音视频监听器
     *
     * @param deviceId 设备ID
     * @param channel  通道号
     * @param listener 监听器
     */
    public void registerAvListener(String deviceId, int channel, IAVListener listener) {
        // The key is deviceId_channel. A free key is always stored. An occupied key is replaced
        // only if this listener object is not already stored under any key.
        String key = deviceId + "_" + channel;
        if (!avListeners.containsKey(key)) {
            avListeners.put(key, listener);
        } else if (!avListeners.containsValue(listener)) {
            avListeners.put(key, listener);
        }
    }

    /**
     * 取消注册音视频监听器
     *
     * @param deviceId 设备ID
     * @param channel  通道号
     * @param listener 监听器
     */
    public void unregisterAvListener(String deviceId, int channel, IAVListener listener) {
        String key = deviceId + "_" + channel;
        // Removes the key if it exists and the listener is stored under any key, even a different
        // one.
        if (avListeners.containsKey(key) && avListeners.containsValue(listener)) {
            avListeners.remove(key);
        }
    }


    /**
     * 请求资源通道
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @param objectId  设备ID
     * @param streamId  流ID
     * @param alarmType 类型
     * @param userId    用户ID
     * @param listener  监听器
     */
    public void queryResourceChannels(String startDate, String endDate, String objectId, String streamId,
                                      String alarmType, long userId, MultiObsRetListener listener) {
        // With no server URL nothing is sent and the listener is never called.
        if (TextUtils.isEmpty(AppConfig.serverUrl)) {
            return;
        }

        // Both dates are turned into ms before going into the query string.
        long beginTime = TimeUtils.toMillis(startDate);
        long endTime = TimeUtils.toMillis(endDate);
        String alarmParam = "";

        if (!TextUtils.isEmpty(alarmType)) {
            alarmParam = "&type=" + alarmType;
        }

        // limit=0 is sent as is, and type is added only when alarmType is not empty.
        String url = AppConfig.serverUrl + INDEXES_SERVER_PREFIX + RESOURCE_CHANNEL_PATH + "?beginTime=" + beginTime + "&endTime=" + endTime
                + "&deviceId=" + objectId + "&stream=" + streamId + "&limit=0&userId=" + userId + alarmParam;
        Logger.error("core_", "day url:" + url);
        Request request = new Request.Builder().url(url).get().build();

        // The request runs asynchronously on the shared client, and the reply goes to
        // MultiObsDayCallback together with this manager and the listener.
        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(new MultiObsDayCallback(this, listener));
    }

    /**
     * 请求帧数据，并记录播放起始时间
     */
    public void requestIFrames(String objectId, String streamId, String alarmType, String timeStr, String streamType,
                               String endDate, long userId, ObsRetListener listener) {
        // Sends an all-I-frame query and also sets the playback start and the end-of-day cutoff
        // that decodeFrame uses. Returns without a request or callback when no server URL is set.
        if (TextUtils.isEmpty(AppConfig.serverUrl)) {
            return;
        }

        long timestamp = TimeUtils.toMillis(timeStr);
        // The streamType argument is parsed as a time and sent as astrictMinTime.
        long beginTime = TimeUtils.toMillis(streamType);
        long endTime = TimeUtils.toMillis(endDate);

        // startTime is set before the request completes, and startPlayback reads it later.
        ObsPlayManager.this.startTime = timestamp;
        // Frames later than the end of beginTime's day plus 990 ms are dropped by decodeFrame.
        maxTimestamp = TimeUtils.endOfDay(beginTime) + 990L;

        String alarmParam = "";
        if (!TextUtils.isEmpty(alarmType)) {
            alarmParam = "&type=" + alarmType;
        }

        String url = AppConfig.serverUrl + INDEXES_SERVER_PREFIX + IFRAME_ALL_PATH + "?time=" + timestamp + "&deviceId=" + objectId + "&stream="
                + streamId + "&astrictMinTime=" + beginTime + "&astrictMaxTime=" + endTime + "&userId=" + userId
                + alarmParam;
        Logger.error("core_", "IFrame requst:" + url);
        Request request = new Request.Builder().url(url).get().build();

        // The reply goes to ObsFrameCallback with this manager and the listener.
        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(new ObsFrameCallback(this, listener));
    }

    /**
     * 请求帧范围数据
     */
    public void requestIFrameRange(String objectId, String streamId, String alarmType, String timeStr,
                                   String streamType, String endDate, long userId, ObsRetListener listener) {
        // Same query as requestIFrames, but it leaves startTime and maxTimestamp alone and sends
        // the reply to IFrameRangeCallback.
        if (TextUtils.isEmpty(AppConfig.serverUrl)) {
            return;
        }

        long timestamp = TimeUtils.toMillis(timeStr);
        long beginTime = TimeUtils.toMillis(streamType);
        long endTime = TimeUtils.toMillis(endDate);

        String alarmParam = "";
        if (!TextUtils.isEmpty(alarmType)) {
            alarmParam = "&type=" + alarmType;
        }

        String url = AppConfig.serverUrl + INDEXES_SERVER_PREFIX + IFRAME_ALL_PATH + "?time=" + timestamp + "&deviceId=" + objectId + "&stream="
                + streamId + "&astrictMinTime=" + beginTime + "&astrictMaxTime=" + endTime + "&userId=" + userId
                + alarmParam;
        Logger.error("core_", "IFrame requst:" + url);
        Request request = new Request.Builder().url(url).get().build();

        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(new IFrameRangeCallback(this, listener));
    }

    /**
     * 查询日历
     */
    public void queryCalendar(String timeStr, String utc, String objectId, String streamId,
                              ObsRetListener listener) {
        // Asks for calendar data; time and utc go into the URL unchanged, and timeStr is also
        // given to CalendarCallback.
        if (TextUtils.isEmpty(AppConfig.serverUrl)) {
            return;
        }

        String url = AppConfig.serverUrl + INDEXES_SERVER_PREFIX + CALENDAR_PATH + "?time=" + timeStr + "&utc=" + utc + "&deviceId="
                + objectId + "&stream=" + streamId;
        Request request = new Request.Builder().url(url).get().build();

        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(new CalendarCallback(this, listener, timeStr));
    }

    /**
     * 查找文件索引
     *
     * @param channel 通道索引
     * @param startTime 时间戳（毫秒）
     * @return 索引
     */
    private int findFileIndex(int channel, long startTime) {
        // Returns the index of the first file in the channel's list whose time range covers
        // startTime. If none covers it, returns the first file beginning at or after it, or -1.
        // For example with files 09:00–09:30 and 10:00–10:30, 09:10 gives 0, 09:45 gives 1 and
        // 11:00 gives -1.
        List<OBS_FILE> fileList = fileListsByIndex.get(channel);
        if (fileList == null || fileList.size() <= 0) {
            return -1;
        }

        int fileIndex = -1;
        for (int i = 0; i < fileList.size(); i++) {
            OBS_FILE file = fileList.get(i);

            // Remembers only the first file that starts at or after the time, in list order.
            if (file.beginTime >= startTime && fileIndex == -1) {
                fileIndex = i;
            }

            // A file covering the time wins over the remembered one and ends the search; both ends
            // count as inside.
            if (file.beginTime <= startTime && file.endtime >= startTime) {
                fileIndex = i;
                break;
            }
        }

        return fileIndex;

    }

    /**
     * 查找文件索引，如果不存在，从第一个开始
     *
     * @param channel
     * @param startTime
     * @return
     */
    private int findFileIndexOrLast(int channel, long startTime) {
        // Same search as findFileIndex, but returns index 0 instead of -1 when nothing matches. -1
        // is returned only for a missing or empty list.
        List<OBS_FILE> fileList = fileListsByIndex.get(channel);
        if (fileList == null || fileList.size() <= 0) {
            return -1;
        }

        int fileIndex = -1;
        for (int i = 0; i < fileList.size(); i++) {
            OBS_FILE file = fileList.get(i);

            if (file.beginTime >= startTime && fileIndex == -1) {
                fileIndex = i;
            }

            if (file.beginTime <= startTime && file.endtime >= startTime) {
                fileIndex = i;
                break;
            }
        }

        // For example with files 09:00–09:30 and 10:00–10:30, 11:00 gives 0.
        if (fileIndex == -1) {
            fileIndex = 0;
        }

        return fileIndex;

    }

    /**
     * Returns the index of the first file in the channel's list with the same begin time as
     * obs_file; returns 0 when obs_file is null or nothing matches.
     */
    private int findFileIndexByTime(int channel, OBS_FILE obs_file) {
        if (obs_file == null) {
            return 0;
        }

        List<OBS_FILE> obsFiles = fileListsByIndex.get(channel);
        int i = 0;
        for (; i < obsFiles.size(); i++) {
            // Matching is by begin time only, so another object with an equal begin time counts as
            // the same file.
            if (obsFiles.get(i).beginTime == obs_file.beginTime) {
                return i;
            }
        }

        return 0;
    }

    /**
     * 生成月掩码字符串
     */
    public String buildMonthDayMask(List<String> selectedDays, String monthPrefix) {
        // Builds one '0' or '1' per day of the month, set to '1' when "year-month-dd" is in
        // selectedDays. For a 30-day month with only day 05 selected this is "0000100000…", 30
        // characters. Returns null for a null or empty list.
        if (selectedDays == null || selectedDays.size() == 0) {
            return null;
        }

        StringBuilder maskBuilder = new StringBuilder();
        // monthPrefix must have the form year-month; the month part is used as given, so it must
        // be padded the same way as the entries in selectedDays.
        String[] dateParts = monthPrefix.split("-");
        String year = dateParts[0];
        String month = monthPrefix.split("-")[1];

        int daysInMonth = TimeUtils.daysInMonth(Integer.parseInt(year), Integer.parseInt(month));
        // The day is padded to two digits, for example 5 becomes "05".
        for (int i = 0; i < daysInMonth; i++) {
            String dateStr = year + "-" + month + "-" + String.format(Locale.ENGLISH, "%02d", i + 1);
            if (selectedDays.contains(dateStr)) {
                maskBuilder.append("1");
            } else {
                maskBuilder.append("0");
            }
        }

        return maskBuilder.toString();
    }

    /**
     * Replaces one channel's parser: destroys it unless channelNo is -1, empties that channel's
     * decode queue so old frames are not decoded, then creates a new parser and returns
     * createStreamParse's result.
     */
    public int[] restartStreamParse(int channelNo) {
        if (channelNo != -1) {
            ObsStreamParse.destroy(channelNo);
        }

        // The key uses currentDeviceId, the same form onStreamData uses for decode threads.
        VideoDecodeThread videoThread = videoThreads.get(currentDeviceId + "_" + channelNo);
        if (videoThread != null) {
            videoThread.frameBuffer.clear();
        }

        // streamDeviceId is the value startPlayback or prepareStreamParse last set.
        return ObsStreamParse.getInstance().createStreamParse(channelNo, streamDeviceId);
    }

    /**
     * Starts recording one file per name, where the position in the array is the channel. Each
     * channel gets a buffer of capacity 300 and its own RecordThread; stopRecording ends them, and
     * each one then closes and converts its file.
     */
    public void startRecording(String[] fileNames, OnMp4ConvertOver convertListener) {
        // The flag is set before the maps are created, and the threads started below loop only
        // while it stays true.
        recording = true;
        recordBuffers = new ConcurrentHashMap<>();
        recordPaths = new HashMap<>();
        recordStreams = new HashMap<>();
        int channel;
        for (channel = 0; channel < fileNames.length; channel++) {
            // Each channel's buffer is created before its thread starts, so the thread's first
            // lookup finds it.
            RecordBuffer recordBuffer = new RecordBuffer(300);
            recordBuffers.put(channel, recordBuffer);
            recordPaths.put(channel, fileNames[channel]);
            new RecordThread(channel).start();
        }

        // The listener is set after the threads start; it is first used when a file is converted.
        setConvertListener(convertListener);
    }

    /**
     * Each RecordThread sees the flag, leaves its loop and finishes its file.
     */
    public void stopRecording() {
        recording = false;
    }

    /**
     * Opens the file in append mode, writes LOCAL_FILE_HEAD and stores the stream. On failure
     * nothing is stored, so the next type 1 frame tries again.
     */
    private void openRecordFile(int channel, String fileName) {
        Logger.error("record_", "recorePrepare index:" + channel + " name:" + fileName);
        try {
            BufferedOutputStream localStream = new BufferedOutputStream(
                    new FileOutputStream(fileName, true));
            localStream.write(ConstantsCore.LOCAL_FILE_HEAD);
            localStream.flush();
            recordStreams.put(channel, localStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes and flushes each frame straight away. An IOException is printed and the frame is
     * lost, but recording goes on.
     */
    private void writeBytes(BufferedOutputStream localStream, byte[] bytes) {
        try {
            localStream.write(bytes);
            localStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the channel's stream, starts MP4 conversion of its file and then removes the
     * channel's entries. A channel that never opened a file keeps its entries and is not
     * converted.
     */
    private void finishRecordFile(int channel) {
        Logger.error("record_", "saveRecordOver index:" + channel);
        BufferedOutputStream localStream = recordStreams.get(channel);

        if (localStream != null) {
            try {
                localStream.close();
                // Conversion starts only after close, so all buffered bytes are on disk first.
                convertToMp4(channel, recordPaths.get(channel));

                recordStreams.remove(channel);
                recordPaths.remove(channel);
                recordBuffers.remove(channel);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts converting a recorded file to an MP4 next to it. Reports onFail for an empty source
     * or a failed create; otherwise registers the converter index and its two paths for progress
     * reports. Synchronized so concurrent record threads do not both create convertingChannels.
     */
    public synchronized void convertToMp4(int channel, String name) {
        String srcPath = name;
        // The extension after the last dot is replaced, for example "/x/rec.prv" becomes
        // "/x/rec.mp4". The name must contain a dot.
        String mp4Path = srcPath.substring(0, srcPath.lastIndexOf(".")) + ".mp4";

        // An empty or missing source file (length 0) fails without starting the converter.
        if (new File(srcPath).length() == 0) {
            if (convertListener != null) {
                Logger.error("record_", "convertPrv2Mp4 srcPath null");
                convertListener.onFail();
            }
            return;
        }

        // The result holds a status in [0] and a converter index in [1].
        int[] mp4FileInfo = Mp4V2Converter.createFile(channel, srcPath, mp4Path, 1, 8000, 0L);

        Logger.error("record_", "mp4 array:" + mp4FileInfo[0] + "/" + mp4FileInfo[1]);
        int index = mp4FileInfo[1];

        // Any status other than 0 is a failure: the index is destroyed, taken out of
        // convertingChannels and onFail is called.
        if (null == mp4FileInfo || mp4FileInfo[0] != 0) {
            Logger.error("record_", "mp4 createFile error:" + mp4FileInfo[0]);
            // 创建失败
            int destroy = Mp4V2Converter.destroy(index);
            if (convertingChannels != null) {
                convertingChannels.remove(index);
            }
            if (convertListener != null) {
                convertListener.onFail();
            }

            Logger.error("core_", "mp4 createFile error destroy:" + destroy);
            return;
        }

        if (convertingChannels == null) {
            convertingChannels = new HashSet<>();
        }
        // Only indexes in this set get progress reports through onMp4Progress.
        convertingChannels.add(index);
        //根据通道号，保存其对应prv文件路径
        Mp4V2Converter.getInstance().setSrcPath(index, srcPath);
        //根据通道号，保存其对应mp4文件路径
        Mp4V2Converter.getInstance().setDesPath(index, mp4Path);
    }

    // 录像线程
    class RecordThread extends Thread {

        private int channelIndex;

        /**
         * One thread per recorded channel, made by startRecording.
         */
        public RecordThread(int channelIndex) {
            this.channelIndex = channelIndex;
            Logger.error("record_", "RecordThread create index:" + channelIndex);
        }

        @Override
        public void run() {
            super.run();
            // saveRecordFrame sleeps when there is nothing to write, so this loop does not spin.
            while (recording) {
                saveRecordFrame(channelIndex);
            }
            Logger.error("record_", "RecordThread end index:" + channelIndex);
            // 结束录像文件并转换为mp4
            finishRecordFile(channelIndex);

        }

    }

    /**
     * 创建用于转换的流解析器
     *
     * @param deviceId 设备ID
     * @param filePath 转换帧写入的输出文件
     * @return 创建结果
     */
    public int prepareStreamParse(String deviceId, String filePath) {
        // 初始化
        frameWriteStopped = false;
        // The new path takes effect for the next writeFrameToFile call.
        outputFilePath = filePath;
        // The last conversion's stream is closed, so writeFrameToFile opens the new file.
        if (frameFileStream != null) {
            // Closing the previous conversion stream makes the next write open the new file and
            // write its header.
            try {
                frameFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            frameFileStream = null;
        }

        // Replaces the device id used by later parser creation, including restartStreamParse.
        streamDeviceId = deviceId;
        // The literal 2 is passed as the first argument of createStreamParse.
        int format = Integer.parseInt("2");

        // The result holds a key in [0], which is returned, and a parser index in [1].
        int[] streamParseObs = ObsStreamParse.getInstance().createStreamParse(format, deviceId);
        int key = streamParseObs[0];
        // From now on onStreamData writes every frame of this parser index to outputFilePath
        // instead of decoding it.
        convertIndex = streamParseObs[1];
        Logger.error("core_", "obsStreamParseConvertIndex:" + convertIndex);

        return key;
    }

    /**
     * 将帧数据写入输出文件
     *
     * @param filePath 文件路径
     * @param data     帧数据
     */
    public void writeFrameToFile(String filePath, byte[] data) {

        // Appends one frame to the conversion file. The file and stream are created on first use,
        // and LOCAL_FILE_HEAD is written once, when the stream opens. An empty path does nothing;
        // null data only makes sure the file exists.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);
        // 创建输出文件
        if (!file.exists()) {
            // A failed create is printed; the stream open below then creates the file or fails on
            // its own.
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null data returns before the stream is opened, so no header is written yet.
        if (data == null) {
            return;
        }

        try {
            // The stream stays open across calls until prepareStreamParse closes it.
            if (frameFileStream == null) {
                Logger.error("core_", "writeFrame2File init");
                // 初始化文件输出流
                frameFileStream = new BufferedOutputStream(new FileOutputStream(filePath, true));
                frameFileStream.write(ConstantsCore.LOCAL_FILE_HEAD);
                frameFileStream.flush();
            }

            // 写入帧数据
            if (!frameWriteStopped) {
                // Each frame is flushed at once, so the file is complete after every call.
                frameFileStream.write(data);
                frameFileStream.flush();
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Creates and starts a streaming AudioTrack and returns true, or returns false if one already
     * exists, the buffer size is invalid or the constructor throws. With the arguments the audio
     * thread uses (8000, 0, 1), channelCount 0 selects CHANNEL_CONFIGURATION_MONO and
     * bitsPerSample 1 selects 16-bit PCM.
     */
    public synchronized boolean startAudioTrack(int sampleRate, int channelCount, int bitsPerSample) {

        // A second call returns false without touching the existing track.
        if (audioTrackStarted) {
            return false;
        }

        // 通道数
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;

        // 采样位数
        int audioFormat = bitsPerSample == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        // 返回目标音轨创建所需的最小总缓冲区大小
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // getMinBufferSize reports failure through ERROR_BAD_VALUE or ERROR; the track is then not
        // created.
        if (minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR) {
            return false;
        }

        try {
            // The smallest allowed buffer is used, so each write blocks until it fits.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        // 开始播放
        audioTrack.play();
        // Set only after play, so stopAudioTrack acts only on a started track.
        audioTrackStarted = true;
        return true;
    }

    /**
     * 停止音频轨道并释放资源
     */
    public synchronized void stopAudioTrack() {
        // Stops and releases the track and clears the flag so startAudioTrack can build a new one.
        if (audioTrackStarted) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            audioTrackStarted = false;
        }
    }

    /**
     * mp4转换进度返回
     *
     * @param channel  转换通道号
     * @param progress 进度条
     * @param prvPath  prv文件路径
     * @param mp4Path  MP4文件完整路径
     */
    public void onMp4Progress(int channel, double progress, String prvPath, String mp4Path) {
        // Forwards progress for indexes started by convertToMp4, cast to int so 99.7 reports 99.
        // At exactly 100, with both paths given, a PlaybackFileDeleteTask is queued on the shared
        // pool.
        Logger.error("record_", "index:" + channel + " progress:" + progress);
        // Progress for indexes not in convertingChannels is only logged.
        if (convertingChannels != null && convertingChannels.contains(channel)) {
            if (convertListener != null) {
                convertListener.onProgress((int) progress);
            }

            // Compares the double with exactly 100, so the task is queued only when progress is
            // 100.0.
            if (100 == progress && prvPath != null && mp4Path != null) {
                DevicesManage.getInstance().cachedThreadPool.execute(new PlaybackFileDeleteTask(this, channel, mp4Path, prvPath));
            }
        }
    }

    /**
     * Replaces the listener for all later conversions, including ones already running.
     */
    public void setConvertListener(OnMp4ConvertOver convertListener) {
        this.convertListener = convertListener;
    }

    /**
     * 从流资源ID中提取设备ID
     *
     * @param streamId 流资源ID（以"-"分隔，取第二段）
     * @return 设备ID
     */
    public static final String extractDeviceId(String streamId) {
        // Returns the second '-'-separated part when there are at least three parts, for example
        // "a-b-c" gives "b"; "a-b" gives a single space.
        String[] parts = streamId.split("-");
        if (parts != null && parts.length > 2) {
            return parts[1];
        }

        // The fallback is one space, not an empty string.
        return " ";
    }

    /**
     * Appends one file index per channel to indexResults: the index of the channel's pinned file,
     * or the time search result when nothing is pinned. indexResults is not cleared, so repeated
     * calls add to it.
     */
    private void computeIndexesAt(long timestamp) {
        List<Integer> nextIndexes = new ArrayList<>();
        int i = 0;
        for (; i < channelCount; i++) {
            OBS_FILE obs_file = currentFileByIndex.get(i);
            if (obs_file == null) {
                int fileIndex = findFileIndex(i, timestamp);
                indexResults.add(fileIndex);
            } else {
                int fileIndex = findFileIndexByTime(i, obs_file);
                indexResults.add(fileIndex);

            }
        }

    }

    /**
     * Told about every main-channel change from switchMainChannel and selectMainChannel.
     */
    private ObsMainChannelListener mainChannelListener;

    public void setMainChannelListener(ObsMainChannelListener listener) {
        this.mainChannelListener = listener;
    }

    /**
     * Channel that the others are kept in step with. Volatile because parse callers, decode
     * threads and NotifyMainThread read it while the selection methods change it.
     */
    private volatile int mainIndex = 0;
    /**
     * Time in ms of the last main-channel frame onStreamData accepted; 0 turns the sub-channel
     * check off.
     */
    private volatile long mainTimestamp = 0;

    /**
     * Re-picks the main channel for a new time, but only when called for the current main channel.
     * It keeps the main when its file covers the time. Otherwise it picks the channel whose
     * matched file begins closest to the time. For example with the time at 10:00:00, a file from
     * 09:59 to 10:02 on channel 1 beats a file starting 10:05 on channel 0, since 60000 ms is less
     * than 300000 ms.
     */
    public void switchMainChannel(int selectedIndex, long timestamp) {
        // Calls for any other channel are ignored.
        if (selectedIndex != mainIndex) {
            return;
        }

        List<Integer> nextIndexes = new ArrayList<>();
        int i = 0;
        for (; i < channelCount; i++) {
            // Uses the time search only; a channel with no file that covers the time or starts
            // later gets -1.
            nextIndexes.add(findFileIndex(i, timestamp));
        }

        Map<Integer, OBS_FILE> obsFiles = new HashMap<>();
        for (i = 0; i < nextIndexes.size(); i++) {
            int value = nextIndexes.get(i);

            // Channels with no matching file are stored as null and skipped below.
            if (value != -1) {
                obsFiles.put(i, fileListsByIndex.get(i).get(value));
            } else {
                obsFiles.put(i, null);
            }
        }

        // A file covering the time, both ends included, keeps the current main channel.
        OBS_FILE currentMain = obsFiles.get(mainIndex);
        if (obsFiles.get(mainIndex) != null &&
                (currentMain.beginTime <= timestamp && currentMain.endtime >= timestamp)) {
            Logger.error("obs_", "getMainIndex no need change");
            return;
        }

        // The first channel with a file sets the starting distance.
        long minTimeDiff = 0;
        int curMain = -1;
        for (Map.Entry<Integer, OBS_FILE> entry : obsFiles.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            OBS_FILE file = entry.getValue();
            // Channels are visited in HashMap order, and a later channel replaces the choice only
            // when it is strictly closer, so ties keep the earlier one.
            if (curMain == -1) {
                minTimeDiff = Math.abs(file.beginTime - timestamp);
                curMain = entry.getKey();
                continue;
            }

            // Distance is measured to the file's begin time, even when the file covers the time.
            if (Math.abs(file.beginTime - timestamp) < minTimeDiff) {
                minTimeDiff = Math.abs(file.beginTime - timestamp);
                curMain = entry.getKey();
            }
        }

        // When no channel has a file, mainIndex stays as it was.
        if (curMain != -1) {
            Logger.error("obs_", "obs th change pre mainIndex:" + mainIndex + " curMain:" + curMain);
            mainIndex = curMain;
            if (mainChannelListener != null) {
                mainChannelListener.onChannelChange(mainIndex);
            }

            // Only the first change after stopPlayback seeds the main time and wakes every
            // channel; later changes only move mainIndex.
            if (!mainInitialized) {
                try {
                    // Seeds mainTimestamp from the new main's last queued frame. If that channel
                    // has none, unboxing null throws, the exception is swallowed and the old value
                    // stays.
                    mainTimestamp = lastTimeByIndex.get(curMain);
                } catch (Exception e) {

                }

                // Any block on a full main queue is dropped along with the wake-up it was waiting
                // for, and every parse caller is woken to check against the new main.
                mainWaiting = false;

                for (i = 0; i < channelCount; i++) {
                    notifyStreamParse(i);
                }

            }

            // Cleared again by stopPlayback.
            mainInitialized = true;
        }

    }

    /**
     * Makes the first main-channel change of a session seed mainTimestamp and wake every channel;
     * later changes do not.
     */
    private boolean mainInitialized;

    /**
     * Picks the main channel when a session starts. It follows the same rules as
     * switchMainChannel, with no check on the caller's channel. A channel uses its pinned file
     * from currentFileByIndex, or else the time search that falls back to its first file.
     */
    public void selectMainChannel(long timestamp) {
        List<Integer> indexes = new ArrayList<>();
        int i = 0;
        for (; i < channelCount; i++) {
            OBS_FILE obs_file = currentFileByIndex.get(i);
            int index;
            // A pinned file is looked up by begin time and falls back to index 0 when not found.
            if (obs_file != null) {
                index = findFileIndexByTime(i, obs_file);
            } else {
                // Returns -1 only when the channel has no file list, so every channel with files
                // takes part in the choice.
                index = findFileIndexOrLast(i, timestamp);
            }
            Logger.error("obs_", "obs getMainIndex curChannel:" + i + " curIndex:" + index);
            indexes.add(index);
        }

        Map<Integer, OBS_FILE> obsFiles = new HashMap<>();
        for (i = 0; i < indexes.size(); i++) {
            int value = indexes.get(i);

            if (value != -1) {
                obsFiles.put(i, fileListsByIndex.get(i).get(value));
            } else {
                obsFiles.put(i, null);
            }
        }

        // A main file covering the time, both ends included, keeps the current main.
        OBS_FILE currentMain = obsFiles.get(mainIndex);
        if (obsFiles.get(mainIndex) != null &&
                (currentMain.beginTime <= timestamp && currentMain.endtime >= timestamp)) {
            Logger.error("obs_", "getMainIndex no need change");
            return;
        }

        long minTimeDiff = 0;
        int curMain = -1;
        for (Map.Entry<Integer, OBS_FILE> entry : obsFiles.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            OBS_FILE file = entry.getValue();
            if (curMain == -1) {
                minTimeDiff = Math.abs(file.beginTime - timestamp);
                curMain = entry.getKey();
                continue;
            }

            if (Math.abs(file.beginTime - timestamp) < minTimeDiff) {
                minTimeDiff = Math.abs(file.beginTime - timestamp);
                curMain = entry.getKey();
            }
        }

        // With no file on any channel, mainIndex stays as it was, 0 after stopPlayback.
        if (curMain != -1) {
            Logger.error("obs_", "obs th change pre mainIndex:" + mainIndex + " curMain:" + curMain);
            mainIndex = curMain;
            if (mainChannelListener != null) {
                mainChannelListener.onChannelChange(mainIndex);
            }

            // On the first choice of a session nothing is queued yet, so the lookup of the last
            // frame time usually throws and is swallowed.
            if (!mainInitialized) {
                try {
                    mainTimestamp = lastTimeByIndex.get(curMain);
                } catch (Exception e) {

                }

                mainWaiting = false;

                for (i = 0; i < channelCount; i++) {
                    notifyStreamParse(i);
                }

            }

            mainInitialized = true;
        }

    }

    /**
     * Filled by computeIndexesAt, one entry per channel per call.
     */
    List<Integer> indexResults = new ArrayList<>();

    public void onAudioFrame(byte[] streamData, int audioFrameCount) {

    }

    /**
     * Formats a ms time as HH:mm:ss in the default time zone for log lines. A new SimpleDateFormat
     * per call means no formatter is shared between the parse, decode and audio threads, since the
     * class is not thread-safe.
     */
    public static String formatTime(long timestampMs) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date date = new Date(timestampMs);
        return dateFormat.format(date);
    }

}
