package com.welteren.gcd10000.core.device;
import android.media.AudioTrack;
import android.text.TextUtils;
import com.welteren.core.WakeupAndQuery;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.media.MediaHandler;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.SdkUtils;
import com.welteren.gcd10000.core.recording.StreamRecorder;
import com.linkwil.audio_process.Apm;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.welteren.gcd10000.core.audio.AudioPlayThread;
import org.json.JSONObject;
import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.entity.CodeRate;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.recording.RecordFileWriter;
import com.linkwil.easycamsdk.IVPRect;
import com.welteren.gcd10000.core.P2PInterface.IPCallback;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.p2p.protocol.Protocol_APIs;
import com.welteren.core.AdpcmCodec;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.p2p.h265_api.HWH265_APIs;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.SpeakHeader;
import com.linkwil.easycamsdk.EasyCamApi;

import java.io.BufferedOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One shared object (see getInstance) owns every session, reader thread, decode task and audio
 * thread. Most shared state is plain fields read and written from those threads; sendCommand, the
 * channel-slot methods and the audio-track methods are synchronized on this object.
 */
public class P2PNewDev {

    /**
     * P2P 设备会话
     * P2P会话信息
     * 设备连接信息
     */
    public class DeviceSession implements Serializable {
        private static final long serialVersionUID = -4742548729710406686L;
        public String did;
        public st_PPCS_Session ppcsSession;
        /**
         * Stays -1 until a connect succeeds. openSession only connects while this is negative, and
         * every reader thread reads it once at start, so a thread keeps the handle it began with
         * even after a reconnect.
         */
        public int handleSession = -1;
        /**
         * Keyed "did_type" by registerAVListener. Each AvDispatchTask keeps a reference to this
         * very map, so listeners added or removed later are seen on the next frame.
         */
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();
        /**
         * Loop flag of this device's ReceiveThread. openSession sets it when it starts the thread;
         * clearData and clear reset it, which ends that thread at its next check.
         */
        public boolean isLoadThread = false;
        public ReceiveThread receiveThread = null;

        /**
         * Used by closeSession: it drops the handle and stops the receive loop but keeps
         * avListeners, so a later openSession on the same object still delivers to the old
         * listeners.
         */
        public void clearData() {
            handleSession = -1;
            ppcsSession = null;
            isLoadThread = false;
        }

        /**
         * Full reset used by the disconnect methods, which then remove the session from devices;
         * it also empties the listener map.
         */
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
            String did = this.did;
            return did != null && o != null && did.equals(((DeviceSession) o).did);
        }
    }

    private static final String TAG;
    public static final String CONN_SERVER_KEY = "CONN_SERVER";
    public static final String CONN_LOGIN_KEY = "CONN_LOGIN";
    /** 错误 */
    public static final int ERR_TIMEOUT = -5000;
    /** 初始句柄 */
    public static final int INVALID_HANDLE = -1;
    /** 查询的搜索码 */
    public static final byte DEFAULT_SEARCH_CODE = 2;
    private static P2PNewDev instance;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    /**
     * The 4-byte command prefix, made once from SdkUtils.intToBytes of the constant. KEY_TABLE and
     * DEFAULT_BYTES are assigned this same array in the static block, so all three names refer to
     * one array; sendCommand copies its 4 bytes to the start of every command.
     */
    private static final byte[] MAGIC_BYTES;
    /**
     * 2000 ms. The static block copies it to syncThreshold, the largest time gap allowed between a
     * sub-channel and channel 0 in synchronised playback.
     */
    private static int timeoutMs;
    private RemoteSpeakPlayTask workerTask;
    private BufferedOutputStream videoFileStream;
    private BufferedOutputStream audioFileStream;
    private BufferedOutputStream dataFileStream;
    private byte[] frameBuffer;
    private int bufferLength;
    private Class callbackClass;
    private int channelCount;
    private Method dataCallbackMethod;
    private int sampleRate;
    private Method receiverMethod;
    private int bitsPerSample;
    public String currentDid;
    public String currentPath;
    private Apm audioProcessor;
    public boolean playbackActive;
    public String playbackDid;
    /**
     * Kept apart from channelDecoders, which is the map the multi-channel recording path reads and
     * writes.
     */
    private Map<Integer, StreamRecorder> recorderMap;
    private FileReadTask monitorTask;
    OnMp4ConvertOver mp4ConvertListener;
    private OnRecordingListener recordingListener;
    private StreamRecorder currentRecorder;
    Set<Integer> recordingChannels;
    BufferedOutputStream recordOutput;
    /**
     * did to handle of the extra session opened by checkLanStatus. Only handles of at least 0 are
     * stored, and disconnectDev closes and removes them.
     */
    private LinkedHashMap<String, Integer> channelIndexMap;
    private IEasyCamStreamListener streamListener;
    private MediaHandler mediaHandler;
    public IEasyCamMp4Stream mp4Stream;
    /**
     * did to session. Entries are created by openSession, even when the connect then fails, and
     * removed only by the disconnect methods.
     */
    public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();
    /**
     * did to listener for devices registered through the prefix branch of registerAVListener.
     * EasyCamDecodeTask reads its listener from here once, when it is built.
     */
    private LinkedHashMap<String, IAVListener> avListenerMap = new LinkedHashMap<>();
    public ConcurrentHashMap<String, AvDispatchTask> channelMap = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, EasyCamDecodeTask> channelTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, PlaybackTask> deviceTasks = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, AudioTask> sessionTasks = new ConcurrentHashMap<>(4);
    /** 播放标识 */
    private boolean playing = false;
    private AudioPlayThread2 audioThread = null;
    public boolean autoReconnect = true;
    /**
     * Channel whose audio is kept during playback. PlaybackTask parses it as an int and compares
     * it with each audio frame's channel; command 406 resets it to "0".
     */
    private String channelKey = "0";
    private boolean connecting = false;
    private TalkSendThread talkSendThread = null;
    private boolean audioCaptureEnabled = false;
    private boolean talking = false;
    private boolean listening = false;
    private int lastChannel = -1;
    private ConnectTask videoQueue = new ConnectTask();
    private ConnectTask audioQueue = new ConnectTask();
    private ConnectTask playbackQueue = new ConnectTask();
    private AudioTrack audioTrack = null;
    private AudioTrack playbackAudioTrack = null;
    private int audioBufferSize = 0;
    public boolean playbackPaused = false;
    public boolean m_isPlaybackPauseByUser = false;
    public boolean muted = false;
    public boolean soundEnabled = true;
    public boolean talkEnabled = false;
    public boolean listenEnabled = false;
    public ConcurrentHashMap<String, Integer> sessionCounts = new ConcurrentHashMap<>(16);
    /**
     * Holds one key, "location": the slot index where the next free-slot search starts.
     * initDevicesOperate puts 0; prepareChannel, startChannel and addChannels unbox it without a
     * null check, so it must exist before any channel is opened.
     */
    public ConcurrentHashMap<String, Integer> locationCounter = new ConcurrentHashMap<>(4);
    private ConcurrentHashMap<Integer, String> sessionDidMap = new ConcurrentHashMap<>();
    private byte[] syncLock = new byte[1];
    private Set<Integer> activeChannels = new HashSet<>();
    private boolean videoStarted = false;
    private boolean audioStarted = false;
    private int videoFrameCount = 0;
    private int audioFrameCount = 0;
    public int speedLevel = 1;
    private int qualityLevel = 1;
    private boolean decoding = false;
    private boolean rendering = false;
    public boolean isReplay = false;
    public String replayFile = "";
    public int replayChannel = -1;
    public int replayIndex = -1;
    public boolean replayPaused = false;
    public boolean replayStopped = false;
    public boolean replayFinished = false;
    public int replaySpeed = 0;
    private boolean writingFile = false;
    private boolean convertingMp4 = false;
    private long lastFrameTime = 0L;
    private boolean firstIFrame = false;
    private Object[] frameLock = new Object[1];
    /**
     * Listeners parked by disconnectDevKeepListeners. openSession moves back the entries whose key
     * starts with the reconnecting did.
     */
    public ConcurrentHashMap<String, IAVListener> pendingListeners = new ConcurrentHashMap<>();
    private volatile long lastReceiveTime = 0L;
    public ConcurrentHashMap<Integer, Long> channelTimestamps = new ConcurrentHashMap<>(4);
    /**
     * 160 samples of 16-bit PCM are 320 bytes, the block size that writeSpeakPcm hands to the echo
     * canceller.
     */
    private final int audioFrameSamples;
    /**
     * Collects decoded remote-talk PCM until writeSpeakPcm has at least one 320-byte block;
     * startAudioSession renews it when echo cancellation starts.
     */
    private byte[] audioDataBuffer;
    private int audioDataLength;
    /**
     * Filled from one 320-byte block per call of writeSpeakPcm; its length has to stay 160.
     */
    short[] audioSamples;
    /**
     * Lock shared by stopSession, when it closes apm, and by writeSpeakPcm, when it feeds apm, so
     * apm is never closed during a render call.
     */
    private Object audioLock;
    //	本地回放 线程
    LocalPlaybackThread audioListener;
    /**
     * Listeners for local file playback, keyed "did_channel". VideoDecodeThread delivers to every
     * key that contains its "did_0" or "did_10000" key.
     */
    private ConcurrentHashMap<String, IAVListener> replayListeners;
    private boolean audioProcessing;
    private boolean echoCancelEnabled;
    private boolean noiseSuppressEnabled;
    private int downloadSession;
    private boolean downloading;
    private int downloadChannel;
    /**
     * Queue of LocalAudioNode shared by LocalPlaybackThread, which fills it, and
     * LocalAudioPlayThread, which drains it.
     */
    private AudioQueue recordHelper;
    /**
     * did to listener. A FileReadTask reads its listener once, when it is built.
     */
    public ConcurrentHashMap<String, IFileDownloadListener> downloadListeners;
    public boolean isLanOnly = false;

    static {
        // Runs once at class load. It also assigns the static finals and statics declared further
        // down (KEY_TABLE, DEFAULT_BYTES, logTag, syncThreshold) from the values set here.
        TAG = "P2PNewDev";
        MAGIC_BYTES = SdkUtils.intToBytes(-16776797);
        timeoutMs = 2000;
        KEY_TABLE = MAGIC_BYTES;
        DEFAULT_BYTES = MAGIC_BYTES;
        logTag = TAG;
        syncThreshold = timeoutMs;
    }

    public P2PNewDev() {
        // 160 matches the 320-byte block size used by the echo-cancelling talk path.
        audioFrameSamples = 160;
        audioDataBuffer = new byte[4096];
        audioDataLength = 0;
        // Must hold exactly 160 shorts; the get call in writeSpeakPcm reads as many shorts as this
        // array holds out of 320 bytes.
        audioSamples = new short[160];
        audioLock = new Object();
        audioListener = null;
        replayListeners = new ConcurrentHashMap<>();
        audioProcessing = false;
        echoCancelEnabled = false;
        noiseSuppressEnabled = false;
        // -1 and false mean no download is in progress.
        downloadSession = -1;
        downloading = false;
        downloadChannel = -1;
        recordHelper = new AudioQueue();
        downloadListeners = new ConcurrentHashMap<>();
    }

    /**
     * Creates the object on the first call and returns the same one after that. ReceiveThread and
     * PlaybackTask lock on this static field, so the shared object must come from here.
     */
    public static P2PNewDev getInstance() {
        if (instance == null) {
            instance = new P2PNewDev();
        }
        return instance;
    }

    public IEasyCamStreamListener getFrameCallback() {
        // Returns the same field as getEasyCamStreamListener; setEasyCamStreamListener sets it.
        return this.easyCamStreamListener;
    }

    public void setAudioCaptureEnabled(boolean enabled) {
        this.audioCaptureEnabled = enabled;
    }

    /**
     * Stores the first argument as channelKey, the channel whose audio PlaybackTask keeps in
     * playback, and sets autoReconnect. Moving to a different key first stops the stream audio
     * buffer, so frames queued for the old channel are not played.
     */
    public void setChannelKey(String did, boolean enabled) {
        this.autoReconnect = enabled;
        if (!this.channelKey.equalsIgnoreCase(did)) {
            this.stopDispatcher();
        }

        this.channelKey = did;
    }

    /**
     * Must run before any session is opened. It starts the live audio thread once, seeds the slot
     * counter and looks up the two callback methods that ReceiveThread and notifyReceiver call by
     * reflection.
     */
    public void initDevicesOperate() {
        // The slot search always starts from this counter; here it is set back to 0 on every call.
        this.locationCounter.put("location", 0);
        // A second call does not start a second audio thread while one is set; after
        // stopReceiveThread the field is null again and a new thread starts.
        if (this.audioThread == null) {
            this.playing = true;
            this.audioThread = new AudioPlayThread2();
            DevicesManage.getInstance().cachedThreadPool.execute(this.audioThread);
        }

        try {
            this.callbackClass = Class.forName("com.welteren.gcd10000.core.global.DevicesOperate");
            // Later invoked with the Class object as target, which Java reflection accepts only
            // for static methods, so receiveCommand and sendLog must be static.
            this.dataCallbackMethod = this.callbackClass.getMethod("receiveCommand", String.class, byte[].class);
            this.receiverMethod = this.callbackClass.getMethod("sendLog", String.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The play flag is cleared and the reference dropped, so initDevicesOperate can start a new
     * AudioPlayThread2. TalkSendThread is only flagged to stop, and its reference is kept.
     */
    public void stopReceiveThread() {
        // With playing false, AudioPlayThread2 leaves its loop and releases its AudioTrack.
        if (this.audioThread != null) {
            this.playing = false;
            this.audioThread = null;
        }

        if (this.talkSendThread != null) {
            this.talkSendThread.running = false;
        }

    }

    /**
     * Returns the cached LAN-status handle for the did when one exists. Otherwise it connects once
     * with search code 63, caches the handle on success and returns it; any result below 0 is
     * returned as is, and -2 means the did was null, empty or under six characters.
     */
    public int checkLanStatus(String did) {
        int sessionId = -2;
        if (this.channelIndexMap != null && this.channelIndexMap.containsKey(did)) {
            try {
                // A null value in the map fails to unbox and is caught, which leaves -2.
                sessionId = this.channelIndexMap.get(did);
            } catch (Exception e) {
                sessionId = -2;
            }
        }

        if (sessionId < 0 && !TextUtils.isEmpty(did) && did.length() > 5) {
            // The did's first six characters pick the init string. "NGL" anywhere in them wins,
            // then the "KYPTP", "SZWAAA" and "IOTB" tests; any other did gets a plain PPCS_Connect
            // with no init string. For example "ABNGLX12" takes the first branch because "NGL"
            // sits at index 2.
            if (!did.substring(0, 6).contains("NGL") && !did.substring(0, 6).contains("NGLS")) {
                if ("KYPTP".equalsIgnoreCase(did.substring(0, 5))) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, (byte)63, 0, "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH");
                } else if ("SZWAAA".equalsIgnoreCase(did.substring(0, 6))) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, (byte)63, 0, "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:SZWP2PKEY@");
                } else if (did.substring(0, 6).contains("IOTB")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, (byte)63, 0, "EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH:ZWIOTBPKEY@");
                } else {
                    sessionId = PPCS_APIs.PPCS_Connect(did, (byte)63, 0);
                }
            } else {
                sessionId = PPCS_APIs.PPCS_ConnectByServer(did, (byte)63, 0, "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH");
            }

            Logger.error("connectDev_", "checkDevStatusByLan did:" + did + " statusSession:" + sessionId);
            // Only non-negative handles are cached, so a failed check is retried on the next call.
            if (sessionId >= 0) {
                if (this.channelIndexMap == null) {
                    this.channelIndexMap = new LinkedHashMap<>();
                }

                this.channelIndexMap.put(did, sessionId);
                return sessionId;
            }
        }

        return sessionId;
    }

    /**
     * Connects with a search code chosen by connection type: CONN_SERVER uses 127, CONN_LOGIN uses
     * 121 and any other value uses 0. The handle is returned to the caller and stored nowhere, so
     * the caller must close it. A null type throws NullPointerException in the switch.
     */
    public int connectWithMode(String did, String connectionType) {
        // 按连接方式选择搜索码；DID 不合法时返回对应的失败值
        int failResult;
        int searchCodeValue;
        switch(connectionType) {
            case "CONN_SERVER":
                failResult = -2;
                searchCodeValue = 127;
                break;
            case "CONN_LOGIN":
                failResult = -1;
                searchCodeValue = 121;
                break;
            default:
                failResult = 0;
                searchCodeValue = 0;
        }

        byte searchCode = (byte) searchCodeValue;
        int sessionId = failResult;
        // With an empty or short did no connect is tried, and the failure value of the chosen type
        // comes back: -2, -1 or 0.
        if (!TextUtils.isEmpty(did) && did.length() > 5) {
            // Prefixes are tested in order and the first match wins. "IOTDBB..." therefore takes
            // the "IOTD" branch, and a did matching no prefix uses a plain PPCS_Connect.
            if (!did.substring(0, 6).contains("NGL") && !did.substring(0, 6).contains("NGLS")) {
                if ("KYPTP".equalsIgnoreCase(did.substring(0, 5))) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH");
                } else if ("SZWAAA".equalsIgnoreCase(did.substring(0, 6))) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:SZWP2PKEY@");
                } else if (did.startsWith("IOTB")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH:ZWIOTBPKEY@");
                } else if (did.startsWith("IOTD")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EJGNFJBAKMIIGMJFFPHKFBEGGONJHINJHJFABICAAGJCLNLPDDAGCIOIGOLPJEKPAHMCLDCBONMCACDIJCNLIPBMMO:RSIOTDPKEY@");
                } else if (did.startsWith("IOTE")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGDENBNKCJJGFJKEOGLFJEGHDMBHPNOGEFCBICNALJELKKODPANDLPGGIKGIPLJBBNDKHCDPDNKAC:RSIOTEPKEY@");
                } else if (did.startsWith("IOTF")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGAEKBKKGJNGBJOEJHDFNEHHFNPHMNNGDFFBBCCAEJALOLNDBAECJOOGILJJBKHAPMKLNCFOJMGACDGJMNGICBDMB:RSIOTFPKEY@");
                } else if (did.startsWith("IOTG")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGCEBBBKIJHHMJMEKGOECECHHMFGANEGLEGACCNBEIBKHLDCABEDNOHHLKNJPKMBINMLACOPKMKAPDFIJNPILBONDPN:RSIOTGPKEY@");
                } else if (did.startsWith("BOTD")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGAEMBMKGJMHLJLEOGMEEEEHBMEGFNBGOEEAKCFBPINKKLOCNBJDHONHGKCIIKGBBNMKOCKPBNNAHDHICMJIBBDNPPB:RSBOTDPKEY@");
                } else if (did.startsWith("BOTC")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGHEJBJKAJPHPJPEKGHFFEOGGNBHGNOHOFHBJCOAIJPLFLPDDAFCLONGLLIIILIAMMPKDDIONMKBACFJBMF:RSBOTCPKEY@");
                } else if (did.startsWith("BOTE")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGJFNBCKDJNGBJNEJGLFJEDHCNIHCNDHDFKBBCIAOJNLEKADDACCKPCGJLKJELIAIMNKBDKOKMHBNCKJGMC:RSBOTEPKEY@");
                } else if (did.startsWith("GZIOTA")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "ECGCEKBKKDJPHLJLEOGDEMEMHNMOHANKGEEOBNCNBDIDLDLICDBECAOBHPLDJPKNBJMDLACMPIMIANDGIBNHIEBBMD:RSGZIOPKEY@");
                } else if (did.startsWith("YLIOTA")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EBGJEGBGKGICGBJIEIHCFMEDHDNJHKNLGBFHBPDAAJJILDKHDEACDEPBGCLGIGLBBJNPKNDCPONEBCDM:RSYLIOPKEY@");
                } else if (did.startsWith("YLTB")) {
                    sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EJGNFJBAKMIIGLJBEAHKFHENHONEHPNDHDFMBFDKADJBLKKODNANCPPHGELAIALFAHNNKODAOHNHBCCFJDMH:RSYLTBPKEY@");
                } else {
                    sessionId = PPCS_APIs.PPCS_Connect(did, searchCode, 0);
                }
            } else {
                sessionId = PPCS_APIs.PPCS_ConnectByServer(did, searchCode, 0, "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH");
            }
        }

        return sessionId;
    }

    /**
     * Public entry point for a device connection; it always returns openSession's result, 0 on
     * success or the negative PPCS code. A did starting "IOTDBB" always uses search code 94 with
     * both connect flags false, whatever the arguments.
     */
    public int connectDevice(String did, boolean forceSearch, boolean useCache) {
        if (did.startsWith("IOTDBB")) {
            return this.openSession(did, (byte)94, false, false);
        } else {
            boolean allowSearch;
            // forceSearch makes both flags true. The caller's useCache and the search-code cache
            // are ignored on this path.
            if (forceSearch) {
                boolean lowPower = false;
                // A did is low-power when it starts with any prefix in the DevicesManage low-power
                // list.
                Iterator<String> iterator = DevicesManage.getInstance().getLowPowerDidList().iterator();

                while(iterator.hasNext()) {
                    String prefix = iterator.next();
                    if (did.startsWith(prefix)) {
                        lowPower = true;
                        break;
                    }
                }

                if (lowPower) {
                    // 低功耗设备先唤醒再连接，最多尝试 3 次
                    int sessionId = -1;
                    int count = 0;

                    // Each try wakes the device and then connects. Because openSession returns 0
                    // on success, the loop stops at the first try that returns 0; after three
                    // failures the last error code is returned.
                    while(count < 3) {
                        int wakeupRet = WakeupAndQuery.wakeup(did);
                        sessionId = this.openSession(did, (byte)122, true, true);
                        Logger.info("connectDevice_", "did:" + did + " wakeupRet:" + wakeupRet + " handleSession:" + sessionId);
                        if (sessionId >= 0) {
                            return sessionId;
                        }

                        ++count;
                    }

                    return sessionId;
                } else {
                    return this.openSession(did, (byte)122, true, true);
                }
            } else {
                // Without forceSearch, the last flag is true when the caller asks for it or when
                // the search-code cache allows it for this did.
                allowSearch = useCache || SearchCodeCache.getInstance().isSearchCodeAllowed(did);
                return this.openSession(did, (byte)122, false, allowSearch);
            }
        }
    }

    /**
     * Same flow as connectDevice but with the caller's search code and without the "IOTDBB"
     * special case.
     */
    public int connectDeviceWithCode(String did, boolean forceSearch, boolean useCache, byte searchCode) {
        boolean allowSearch;
        if (forceSearch) {
            boolean lowPower = false;
            Iterator<String> iterator = DevicesManage.getInstance().getLowPowerDidList().iterator();

            while(iterator.hasNext()) {
                String prefix = iterator.next();
                if (did.startsWith(prefix)) {
                    lowPower = true;
                    break;
                }
            }

            if (lowPower) {
                // 低功耗设备先唤醒再连接，最多尝试 3 次
                int sessionId = -1;
                int count = 0;

                while(count < 3) {
                    int wakeupRet = WakeupAndQuery.wakeup(did);
                    sessionId = this.openSession(did, searchCode, true, true);
                    Logger.info("connectDevice_", "did:" + did + " wakeupRet:" + wakeupRet + " handleSession:" + sessionId);
                    if (sessionId >= 0) {
                        return sessionId;
                    }

                    ++count;
                }

                return sessionId;
            } else {
                return this.openSession(did, searchCode, true, true);
            }
        } else {
            // Same rule as in connectDevice: the caller's flag or the search-code cache decides
            // the last argument.
            allowSearch = useCache || SearchCodeCache.getInstance().isSearchCodeAllowed(did);
            return this.openSession(did, searchCode, false, allowSearch);
        }
    }

    /**
     * Connects only when the did has no open handle, so a second call while connected returns 0
     * without touching the network. On success it stores the handle and a session descriptor,
     * restores parked listeners and starts the ReceiveThread. On failure it returns the negative
     * code and leaves a session object with handle -1 in devices.
     */
    public int openSession(String did, byte searchCode, boolean forceSearch, boolean enableCache) {
        // The session object is created before connecting and stays in devices even when the
        // connect fails.
        DeviceSession session = this.devices.get(did);
        if (session == null) {
            session = new DeviceSession();
            session.did = did;
            this.devices.put(did, session);
        }

        int sessionId = session.handleSession;
        if (sessionId < 0) {
            long connStartTime = System.currentTimeMillis();
            Logger.info("connectDev_", "conn start did:" + did + " session:" + sessionId + " search:" + searchCode);
            this.notifyReceiver("connectDev_ did:" + did + " 开始连接");
            // The start time is kept so PlaybackTask can log the time from here to the first live
            // key frame on channel 0.
            DevicesManage.getInstance().connMap.put(did, connStartTime);
            // The flags pass on as the private connectDevice's onlyDirectConnect and
            // onlyServerConnect; buildInitString later receives them in swapped parameter order,
            // which is how its timeout and relay choices are reached.
            int connResult = this.connectDevice(session.did, searchCode, forceSearch, enableCache);
            Logger.info("connectDev_", "conn over did:" + did + " session:" + connResult);
            if (connResult < 0) {
                this.notifyReceiver("connectDev_ did:" + did + " 连接失败，错误码:" + connResult);
                return connResult;
            }

            long cost = System.currentTimeMillis() - connStartTime;
            this.notifyReceiver("connectDev_ did:" + did + " 连接成功 耗时" + cost);
            // Reports a successful connect and whether it was a forced search to the search-code
            // cache.
            SearchCodeCache.getInstance().recordSearchCodeResult(did, forceSearch);
            st_PPCS_Session ppcsSession = new st_PPCS_Session();
            ppcsSession.searchCode = searchCode;
            // skipDeviceRelay is 1 for a forced search, otherwise 1 only when the part of the did
            // before its first "-" is itself an entry of the low-power list, an exact match unlike
            // the prefix test used elsewhere.
            if (forceSearch) {
                ppcsSession.skipDeviceRelay = 1;
            } else {
                boolean lowPower = false;
                if (DevicesManage.getInstance().getLowPowerDidList().contains(extractDeviceId(did))) {
                    lowPower = true;
                }

                ppcsSession.skipDeviceRelay = (byte)(lowPower ? 1 : 0);
            }

            session.handleSession = connResult;
            session.ppcsSession = ppcsSession;

            // 复制待注册的回调监听器
            try {
                // Only keys starting with this did are copied, but once one is found the whole map
                // is cleared, so parked entries for other dids go too.
                if (this.pendingListeners != null && this.pendingListeners.size() > 0) {
                    Iterator<String> iterator = this.pendingListeners.keySet().iterator();

                    boolean found = false;
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.startsWith(session.did)) {
                            Logger.error("core_", "tmp av key:" + key);
                            session.avListeners.put(key, this.pendingListeners.get(key));
                            found = true;
                        }
                    }

                    if (found) {
                        this.pendingListeners.clear();
                    }
                } else {
                    Logger.error("core_", "tmp av null");
                }
            } catch (Exception e) {
                // 复制失败不影响连接结果
            }

            String id = session.did;
            this.devices.put(id, session);
            // 启动接收线程
            if (session.isLoadThread) {
                return 0;
            }

            session.isLoadThread = true;
            // The thread receives only the did and looks the session up again when it starts, so
            // it reads the handle stored just above.
            session.receiveThread = new ReceiveThread(id);
            DevicesManage.getInstance().cachedThreadPool.execute(session.receiveThread);
        }

        return 0;
    }

	private static final byte[] KEY_TABLE;
	private static int TIMEOUT_MS;

	private BufferedOutputStream logStream;
	private FileReadTask decodeThread;
	private AudioPlayThread fifoStreamTask;
	/**
	 * "did_channel" to the decode task of that channel. PlaybackTask creates one on a channel's
	 * first video frame; deleteLocation and removeChannels stop and remove it.
	 */
	public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<>(16);
	/**
	 * Holds the EasyCamDecodeTask for each "did_0" key; these tasks decode video pushed in by
	 * dispatchVideoFrame and dispatchPlaybackFrame.
	 */
	public ConcurrentHashMap<String, EasyCamDecodeTask> audioDecoders = new ConcurrentHashMap<>(16);
	/**
	 * did to the PlaybackTask reading media channel 1. The task removes itself when its loop ends,
	 * which ends prepareChannel's wait for it.
	 */
	public ConcurrentHashMap<String, PlaybackTask> commandTasks = new ConcurrentHashMap<>(4);
	/**
	 * did to the AudioTask reading channel 3; the task removes its own entry when it exits.
	 */
	public ConcurrentHashMap<String, AudioTask> audioTasks = new ConcurrentHashMap<>(4);
	/**
	 * While false, TalkSendThread sleeps a second per loop and sends nothing. Commands 104 and 106
	 * set and clear it.
	 */
	private boolean audioReady = false;
	/**
	 * Parsed from the location argument of commands 102 and 402; a value that is not an int leaves
	 * it unchanged.
	 */
	private int lastYuvSize = -1;
	/**
	 * When 0 or more, AudioPlayThread2 plays only audio frames of this channel; command 101 sets
	 * it back to -1, which plays every channel.
	 */
	private int audioLimitChannel = -1;
	/**
	 * Filled by PlaybackTask with a 32-byte header plus payload per audio frame and drained by
	 * AudioPlayThread2.
	 */
	private ConnectTask streamAudioBuffer = new ConnectTask();

	/**
	 * 0 for live (command 100) and 1 for playback (commands 402 and 405). It decides whether
	 * tv_msec holds milliseconds (1) or microseconds (0), and which stream sync code a frame must
	 * carry to be decoded.
	 */
	private int playMode = 0; // 播放类型
	/** 是否正在录制 */
	public boolean isRecording;
	/**
	 * "did_channel" to a decoder slot from 0 to 15. PlaybackTask forwards only frames of channels
	 * that have an entry, and the slot indexes the ConstantsCore decoder tables and names the
	 * FFmpeg decoder.
	 */
	public ConcurrentHashMap<String, Integer> channelIds = new ConcurrentHashMap<>(16);
	/**
	 * Channel index to name. dispatchVideoFrame drops every frame whose channel index is a key
	 * here.
	 */
	private ConcurrentHashMap<Integer, String> blockedChannels = new ConcurrentHashMap<>();

	/**
	 * Scratch command buffer. It is replaced by a larger one when a command needs more room and
	 * never shrinks; sendCommand is synchronized, so only one command uses it at a time.
	 */
	private byte[] sendBuffer = new byte[1];

	/**
	 * Marks the end of EasyCam playback. EasyCamDecodeTask flags the frame that empties its queue
	 * as the last one, and onMp4Stream closes the output when it sees the flag.
	 */
	public boolean addressChanged = false;
	/**
	 * When non-empty, recordFrame writes every EasyCam frame to this path and onMp4Stream appends
	 * converted MP4 data.
	 */
	public String lanAddress = "";

	/** easycam系统中的handle */
	public int easyCamHandle = -1;
	/**
	 * Back playback uses its own pacing in processFrame and enables the 5-second seek drop.
	 */
	public boolean isBackPlayback = false;
	/**
	 * When true, the decode tasks keep deeper buffers before playing (more than 8 frames instead
	 * of 3) and before skipping pacing (30 instead of 15).
	 */
	private boolean frameSeen = false;
	private boolean isVideoOn = false;
	/**
	 * Seek target time in milliseconds for back playback. processFrame drops frames more than 5 s
	 * older than it, and the first frame that passes sets it back to 0.
	 */
	private long lastActivityTime = 0L;
	/**
	 * Sub-channel number to the frame time at which that channel stopped to wait for channel 0;
	 * channel 0 reads it to decide whom to wake.
	 */
	public ConcurrentHashMap<Integer, Long> connTimeMap = new ConcurrentHashMap<>(4);

	/**
	 * Picks the init string from the did prefix and connects through connectByServer; a did
	 * matching no prefix uses a plain PPCS_Connect. It returns -1 for an empty did or one of five
	 * characters or fewer, otherwise the PPCS result.
	 */
	private int connectDevice(String deviceId, byte searchCode, boolean onlyDirectConnect,
							  boolean onlyServerConnect) {
		if (TextUtils.isEmpty(deviceId) || deviceId.length() <= 5) {
			return -1;
		}
		int result = -1;

		// Branches are tested top to bottom. A did with "NGL" anywhere in its first six characters
		// takes this branch before any prefix test, and "IOTDBB..." reaches the "IOTD" branch.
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

	/**
	 * A did starting with any low-power prefix is connected with search code 0x7D, whatever code
	 * was passed in. That code is also what buildInitString logs.
	 */
	private int connectByServer(String deviceId, byte searchCode, String key, boolean onlyDirectConnect,
								boolean onlyServerConnect) {
		boolean isLowPower = false;
		for (String str : DevicesManage.getInstance().getLowPowerDidList()) {
			if (deviceId.startsWith(str)) {
				isLowPower = true;
				searchCode = (byte) 0x7D;
				break;
			}
		}
		// Parameter order differs between this call and buildInitString's signature, so
		// onlyDirectConnect arrives as buildInitString's onlyServerConnect.
		String initString = buildInitString(key, searchCode, onlyDirectConnect, onlyServerConnect, isLowPower);
		return PPCS_APIs.PPCS_ConnectByServer(deviceId, searchCode, 0, initString);
	}

	/**
	 * Builds the JSON init string for PPCS_ConnectByServer. For example, a low-power did whose
	 * third argument is true gives {"InitString":key,"0x7X_Timeout":10,"SkipDeviceRelay":1}; both
	 * flags false give a timeout of 15 and no relay entry. If the JSON cannot be built, the bare
	 * key is returned.
	 */
	private String buildInitString(String key, byte searchCode, boolean onlyServerConnect,
								   boolean onlyDirectConnect, boolean isLowPower) {
		Logger.error("core_", "getInitStringByAdd");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("InitString", key);
			// The shorter timeout applies only when the third argument and the low-power flag are
			// both true.
			if (onlyServerConnect && isLowPower) {
				jsonObject.accumulate("0x7X_Timeout", 10);
			} else {
				jsonObject.accumulate("0x7X_Timeout", 15);
			}
			// Either flag adds SkipDeviceRelay 1.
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

	/**
	 * Closes the device's PPCS handle but keeps its session object and listeners, so openSession
	 * can reconnect and deliver to the same listeners. Clearing the loop flag also ends the
	 * device's ReceiveThread.
	 */
	public void closeSession(String did) {
		if (!devices.containsKey(did))
			return;
		int sessionReconnect = devices.get(did).handleSession;
		Logger.info("reconnectDev_Close", "did: handleSession" + sessionReconnect);
		if (sessionReconnect >= 0) {
			// Two empty packets go out first, with header channel values 2 and 4, written on PPCS
			// channel 2 by sendPacket.
			sendPacket(sessionReconnect, 2, null, 0);
			sendPacket(sessionReconnect, 4, null, 0);
			PPCS_APIs.PPCS_Close(sessionReconnect);
			devices.get(did).clearData();
		}
	}

	/**
	 * Closes each listed device that has a session object and removes that object with its
	 * listeners. It also closes the extra LAN-status handle from checkLanStatus for the same did;
	 * a did missing from devices is skipped entirely, including its LAN handle.
	 */
	public void disconnectDev(String... dids) {
		Logger.error("core_", "disconnectDev");
		if (dids != null && dids.length > 0) {
			for (String did : dids) {
				if (devices.containsKey(did)) {
					DeviceSession vo = devices.get(did);
					int sessionHandle = vo.handleSession;
					// A session whose connect failed (handle -1) is left in devices; only its LAN
					// handle, if any, is closed below.
					if (sessionHandle >= 0) {
						sendPacket(sessionHandle, 2, null, 0);
						sendPacket(sessionHandle, 4, null, 0);
						int ret = PPCS_APIs.PPCS_Close(sessionHandle);
						vo.clear();
						Logger.error("core_", "disconnectDev and clear did:" + did + " ret:" + ret);
						// clear keeps the did, so this removes the entry under the did being
						// disconnected.
						devices.remove(vo.did);
					}
					// Errors here, such as a null value failing to unbox, are swallowed so the
					// remaining dids are still processed.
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

	/**
	 * Same teardown as disconnectDev, except the device's listeners are first copied to
	 * pendingListeners, where the next successful openSession for the did picks them up.
	 */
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
						// The copy happens before clear empties the session's map.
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

	/**
	 * Writes an 8-byte header plus payload on PPCS channel 2. Bytes 0 to 3 come from
	 * intToBytes(length + 4), after which byte 3 is set to 3; bytes 4 and 5 hold the channel
	 * argument low byte first, and bytes 6 and 7 the length only when data is present. For example
	 * sendPacket(h, 2, null, 0) writes 8 bytes with bytes 4 and 5 equal to 2 and 0. A negative
	 * length or channel returns ERR_TIMEOUT without writing.
	 */
	public int sendPacket(int session, int channel, byte[] data, int length) {
		if (length < 0 || channel < 0)
			return ERR_TIMEOUT;
		int totalLength = 8 + length;
		byte[] buffer = new byte[totalLength];
		Arrays.fill(buffer, (byte) 0);
		System.arraycopy(SdkUtils.intToBytes(length + 4), 0, buffer, 0, 4);
		buffer[3] = (byte) 3;
		buffer[4] = (byte) (channel);
		buffer[5] = (byte) (channel >>> 8);
		if (data != null) {
			buffer[6] = (byte) (length);
			buffer[7] = (byte) (length >>> 8);
			// data must hold at least length bytes or arraycopy throws.
			System.arraycopy(data, 0, buffer, 8, length);
		}
		return PPCS_APIs.PPCS_Write(session, (byte) 2, buffer, totalLength);
	}

	/**
	 * Single-slot argument array reused on every notifyReceiver call.
	 */
	private Object[] invokeArgs = new Object[1];

	/**
	 * Sends a log line to the sendLog callback. It does nothing when Logger is not configured or
	 * initDevicesOperate has not found the method, and reflection errors are only printed.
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

	/**
	 * Sends one command on PPCS channel 0 and returns its sequence number, or a negative error.
	 * Before sending it applies local side effects for certain command codes: it allocates or
	 * frees channel slots, switches between live and playback mode, and starts or cancels
	 * downloads. The method is synchronized, and prepareChannel and deleteLocation are
	 * synchronized on this object too, so they cannot run alongside a command send.
	 */
	public synchronized short sendCommand(String deviceId, int command, byte[] data, int length, String... location) {
		try {
			// new String(null) throws, so commands without data log only the code.
			Logger.debug("sendCommand_", "did:" + deviceId + " code:" + command + " data:"+new String(data));
		} catch (Exception e) {
			Logger.debug("sendCommand_", "did:" + deviceId + " code:" + command);
		}

		DeviceSession vo = devices.get(deviceId);

		// With no session, a stop command (101, 410 or 406) still frees the channel slot so local
		// state is cleaned up after a disconnect; every other command fails with ERR_TIMEOUT.
		if (vo == null) {
			if ( 101 == command || 410 == command || 406 == command) {
				Logger.error("core", "did:"+deviceId+" cmd:"+command + " 连接断开后关流");
				// Stop commands must pass at least one location value, or indexing location[0]
				// throws.
				deleteLocation(deviceId, location[0]);
			}
			return ERR_TIMEOUT;
		}

		if (length < 0 || command < 0)
			return ERR_TIMEOUT;

		// Live start: allocates the slot and starts the PlaybackTask if needed. For location "0"
		// it notes the time so PlaybackTask can log the delay until the first key frame.
		if ( command == 100) {
			playMode = 0;
			prepareChannel(deviceId, location[0]);
			try {
				int number = Integer.parseInt(location[0]);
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
			// Live stop: lifts the one-channel audio filter and clears the buffering flags used by
			// the decode tasks before freeing the slot.
			audioLimitChannel = -1;
			frameSeen = false;
			isVideoOn = false;
			deleteLocation(deviceId, location[0]);
		}
		else if ( command == 410) {
			deleteLocation(deviceId, location[0]);
		}
		 else if (command == 402) {
			// Playback start. autoReconnect true makes AudioPlayThread2 record and pace audio
			// without decoding it.
			playMode = 1;
			autoReconnect = true;
			prepareChannel(deviceId, location[0]);
			try {
				lastYuvSize = Integer.parseInt(location[0]);
			} catch (Exception e) {
			}
		} else if (command == 406) {
			// Playback stop: clears back-playback seek state and the seek flag and resets the
			// audio channel key to "0".
			isBackPlayback = false;
			lastActivityTime = 0;
			autoReconnect = true;
			isRecording = false;
			channelKey = "0";
			deleteLocation(deviceId, location[0]);
		} else if (command == 405) {
			// Playback seek. Each decode task is marked so processFrame drops frames until a key
			// frame with a new position id arrives; a sub-channel task may be blocked in wait()
			// there, and notify wakes it.
			playMode = 1;
			isRecording = true;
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
			// Pending sync times refer to the position before the seek, so they are dropped.
			connTimeMap.clear();
		} else if (command == 104) {
			audioReady = true;
		} else if (command == 106) {
			audioReady = false;
		} else if (command == 107) {
			// A new download replaces the old one. The old task is only flagged to stop and may
			// still be reading when the new one starts.
			if (null != decodeThread ) {
				decodeThread .running = false;
				decodeThread  = null;
			}
			// For command 107, location[0] is the local file path the download appends to.
			decodeThread  = new FileReadTask(deviceId, location[0]);
			DevicesManage.getInstance().cachedThreadPool.execute(decodeThread );
		} else if (command == 109) {
			if (null != decodeThread )
				decodeThread .cancelled = true;
		} else if (command == 102) {
			try {
				lastYuvSize = Integer.parseInt(location[0]);
			} catch (Exception e) {
			}
		}
		// 16-byte header: bytes 0 to 3 the command prefix, 4 and 5 the command code low byte
		// first, 6 and 7 the sequence number, 8 to 11 always zero because nothing writes them, 12
		// to 15 the payload length, then the payload.
		int totalSize = 16 + length;
		if (sendBuffer.length < totalSize) {
			sendBuffer = new byte[totalSize];
		}
		System.arraycopy(KEY_TABLE, 0, sendBuffer, 0, 4);
		sendBuffer[4] = (byte) (command);
		sendBuffer[5] = (byte) (command >>> 8);
		short seq = CmdSeqManager.getInstance().nextSeq();
		byte[] temp1 = SdkUtils.shortToBytes(seq);
		System.arraycopy(temp1, 0, sendBuffer, 6, temp1.length);
		// The payload length is written at bytes 12 to 15 when data is present; otherwise
		// those bytes are cleared to zero.
		if (data != null) {
			System.arraycopy(SdkUtils.intToBytes(length), 0, sendBuffer, 12, 4);
			System.arraycopy(data, 0, sendBuffer, 16, length);
		} else {
			Arrays.fill(sendBuffer, 12, 16, (byte) 0);
		}
		int ret = PPCS_APIs.PPCS_Write(vo.handleSession, (byte) 0, sendBuffer, totalSize);
		if (ret < 0) {
			Logger.error(TAG, "send command failed,did=" + deviceId + " nCommandCode:" + command + ",ret=" + ret);
			// Codes -12 and -13 are reported to the search-code cache, the same reaction
			// ReceiveThread has to these codes.
			if (-12 == ret || -13 == ret) {
				SearchCodeCache.getInstance().updateSearchCodeWhenTimeout(deviceId);
			}
			// The negative code is narrowed to short; codes below -23768 become -9999 so they
			// cannot be mistaken for a sequence number. For example -12 comes back as -12.
			return (short) (ret < -23768 ? -9999 : ret);
		}
		return seq;
	}

	public void stopDispatcher() {
		// Stops the buffer feeding AudioPlayThread2.
		if (streamAudioBuffer != null)
			streamAudioBuffer.stop();
	}

	/**
	 * Makes sure a PlaybackTask reads this device's media and gives the requested channel, or each
	 * channel set in a "mask" string, a decoder slot. With all 16 slots taken, no entry is added
	 * and that channel's frames are ignored by PlaybackTask.
	 */
	private synchronized void prepareChannel(String deviceId, String location) {
		// A task still in the map but with isReadRun false is shutting down. wait(150) releases
		// this object's lock so the task can finish and remove itself; then a fresh one is
		// started.
		while (commandTasks.containsKey(deviceId) && !commandTasks.get(deviceId).isReadRun) {
			try {
				wait(150);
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
			String k = deviceId + "_" + location;
			if (!channelIds.containsKey(k)) {
				// Searches the 16 slots starting at the counter and wrapping with % 16. For
				// example, with counter 3 and slots 3 and 4 taken, the key gets slot 5 and the
				// counter becomes 6.
				int preLen = locationCounter.get("location") + 16;
				for (int i = locationCounter.get("location"); i < preLen; i++) {
					if (!channelIds.containsValue(i % 16)) {
						channelIds.put(k, i % 16);
						locationCounter.put("location", i % 16 + 1);
						break;
					}
				}
				Logger.error("test_location", " addLocation  key=" + k + " location=" + channelIds.get(k));
			} else {
				// A key that already has a slot keeps it.
				return;
			}
		}
	}

	/**
	 * EasyCam start for a device: gives "did_0" a slot, starts its EasyCamDecodeTask when
	 * decodeStatus is 1 and the shared audio stream task when inputState is 1. The local
	 * channelKey here is "did_0", not the field of the same name.
	 */
	public synchronized void startChannel(String did, int decodeStatus, int inputState) {
		addressChanged = false;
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
					// A queue of 60 frames. If no slot could be found, channelIds.get returns null
					// and unboxing throws; the catch leaves no decode task.
					fifoDecodeTask = new EasyCamDecodeTask(channelKey, did, 0, 60, channelIds.get(channelKey));
					audioDecoders.put(channelKey, fifoDecodeTask);
					DevicesManage.getInstance().cachedThreadPool.execute(fifoDecodeTask);
				} catch (Exception e) {
					Logger.error("core_", "FIFODecode Integer.intvalue error");
				}
			}
		}
		if (1 == inputState) {
			// Only one audio stream task exists at a time, bound to the EasyCam handle current
			// when it starts.
			if (null == fifoStreamTask) {
				fifoStreamTask = new AudioPlayThread(easyCamHandle);
				DevicesManage.getInstance().cachedThreadPool.execute(fifoStreamTask);
			}
		}

		if (!TextUtils.isEmpty(lanAddress)) {
			// Dropping the stream makes recordFrame open a new file at lanAddress on its next
			// frame.
			if (null != logStream) {
				logStream = null;
			}
		}

	}

	/**
	 * Reverses startChannel: frees the "did_0" slot, stops its EasyCamDecodeTask and stops the
	 * shared audio stream task.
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
		// Frames from this channel index are then dropped by dispatchVideoFrame.
		blockedChannels.put(location, ipc);
	}
    Set<Integer> channelSet;
    private RemoteSpeakPlayTask speakPlayTask;
    private boolean flagB = false;
    private boolean inAudioTrackStarted = false;
    private boolean outAudioTrackStarted = false;
    private ConnectTask audioBuffer = new ConnectTask();
    private AudioTrack audioTrackAlt = null;
    private Apm apm;
    /** 当前是否正在录像 */
    public boolean recording = false;
    public boolean isPaused = false;
    public int playbackSpeed = 1;
    public String recordPath;
    private byte[] audioBuffer2;
    private byte[] audioBuffer3;
    private int audioBufferLength;
    private int audioBufferOffset;
    private int audioReadCount;
    private int audioWriteCount;
    private BufferedOutputStream audioRecordStream;
    private boolean isReconnecting = false;

    /**
     * Entry for live EasyCam frames. In order it drops blocked channels, writes the LAN recording,
     * queues video (types 0, 1 and 2) for the device's decode task and audio (type 16) for the
     * audio stream task, then writes the user recording. Frames of a did with no "did_0" slot
     * reach the LAN recording but no decoder and no user recording.
     */
    public void dispatchVideoFrame(int playType, byte[] inData, int inLen, int frameType, long timestampUs, int audioFlag, int nChannelIndex, int videoCodecMode, int width, int height, int v1Ret, int v2Ret, IVPRect[] vpRects, String did) {
        if (this.blockedChannels.containsKey(nChannelIndex)) {
            return;
        }
        this.recordFrame(playType, inData, inLen, frameType, timestampUs, audioFlag, nChannelIndex, videoCodecMode, width, height, v1Ret, v2Ret, vpRects, did);
        String key = did + "_" + 0;
        if (!this.channelIds.containsKey(key)) {
            return;
        }
        EasyCamDecodeTask decodeTask = this.audioDecoders.get(key);
        // The header carries videoCodecMode as codec id, which EasyCamDecodeTask reads as 0 for
        // FFmpeg decoding and 1 for the H.265 decoder.
        if (frameType == 0 || 1 == frameType || 2 == frameType) {
            VideoNodeByEasyCam node = null;
            if (decodeTask != null) {
                RealMediaHeader header = new RealMediaHeader(videoCodecMode, audioFlag, frameType, (int) timestampUs, 0, inLen);
                node = new VideoNodeByEasyCam(header, inData, inLen, playType, timestampUs, audioFlag, width, height, -1, v1Ret, v2Ret, vpRects, did, nChannelIndex, true);
            }

            if (decodeTask != null && node != null) {
                // Live frames are paced by syncFrame; the queue is held at 240 frames.
                decodeTask.syncEnabled = true;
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
     * Entry for EasyCam playback frames: like dispatchVideoFrame but with no blocked-channel
     * check, no LAN recording and no capacity change. The video header's timestamp field is 0 and
     * no pacing flag is set.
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

    /**
     * Writes each EasyCam frame to the LAN recording file with a 28-byte P6S header. Video and
     * audio keep separate running 90 kHz timestamps: each frame adds (timestamp - previous) * 90.
     * For example, video frames at 1000 and 1040 add 3600. On the first frame after opening the
     * previous value is 0, so the whole timestamp times 90 is added.
     */
    public void recordFrame(int playType, byte[] inData, int inLen, int frameType, long timestampUs, int audioFlag, int nChannelIndex, int videoCodecMode, int width, int height, int v1Ret, int v2Ret, IVPRect[] vpRects, String did) {
        if (TextUtils.isEmpty(this.lanAddress)) {
            return;
        }
        // The file is opened lazily at the first frame after startChannel cleared the stream.
        if (this.logStream == null) {
            this.logStream = RecordFileWriter.openRecordFile(this.lanAddress);
            this.audioBufferOffset = 0;
            this.audioWriteCount = 0;
        }

        this.audioBuffer2 = null;
        if (frameType == 0) {
            // Codec mode 0 gives flag 2; any other mode gives 1.
            int codecFlag = 1 != videoCodecMode && videoCodecMode == 0 ? 2 : 1;
            this.audioBufferLength += ((int) timestampUs - this.audioBufferOffset) * 90;
            this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, codecFlag, 0, this.audioBufferLength, 0, 0, 0, inLen);
            this.audioBufferOffset = (int) timestampUs;
        } else if (1 != frameType && 2 != frameType) {
            // Audio (16) gets its own header variant with fixed arguments 8 and 9. Frame types
            // other than 0, 1, 2 and 16 leave no header and are not written.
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
            // The MP4 stream listener sees exactly the frames that are written.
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

    /**
     * Ends the LAN recording: tells the MP4 stream listener, closes the file and converts it to
     * MP4 with the 16000 setting. The stream field keeps its value until startChannel clears it.
     */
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
            // Only affects the audio stream task started by startChannel; without one it does
            // nothing.
            this.fifoStreamTask.audioEnabled = isRecording;
        }

    }

    /**
     * Records EasyCam frames of currentDid into recordPath while recording is true, so currentDid
     * must be set then (startRecord does this). isPaused serves as "file is open": the first frame
     * with codec mode 1 opens it, and earlier frames are skipped.
     */
    private void writeShareFrame(byte[] nal, int len, int frameType, long timestampUs, int audioFlag, int videoCodecMode, String did) {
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
                    // The first video frame after opening starts at 90000; each later one adds the
                    // time difference times 90. For example, frames at 5000 and 5040 give 90000
                    // and 93600.
                    if (this.audioBufferOffset == 0) {
                        this.audioBufferLength = 90000;
                    } else {
                        this.audioBufferLength += ((int) timestampUs - this.audioBufferOffset) * 90;
                    }

                    this.audioBuffer2 = FfmpegIF.P2PtoP6SHead(audioFlag, codecFlag, 0, this.audioBufferLength, 0, 0, 0, len);
                    this.audioBufferOffset = (int) timestampUs;
                } else if (1 != frameType && 2 != frameType) {
                    if (16 == frameType) {
                        // Audio keeps its own clock with the same rule, so audio and video both
                        // start at 90000.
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

                if (this.audioBuffer2 != null) {
                    // nal may be longer than len, so exactly len bytes are copied before writing.
                    byte[] frameCopy = new byte[len];
                    System.arraycopy(nal, 0, frameCopy, 0, len);
                    RecordFileWriter.writeLocked(this.audioRecordStream, this.audioBuffer2, frameCopy);
                }
            }

        }
    }

    /**
     * Frees the slot of one channel, or of each channel in a "mask" string, and stops that
     * channel's decode task. When no slot key containing the did is left, it also stops the
     * device's PlaybackTask.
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
                // During synchronised playback a sub-channel task may be blocked in wait() in
                // processFrame; without this notify it would not see running become false.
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
        // Walks the slot keys. The first key containing the did as a substring ends the method
        // with the reader still running; only when none matches is the PlaybackTask told to stop.
        Iterator<String> iterator = this.channelIds.keySet().iterator();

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
     * Starts the shared audio thread on first use, or again after stopReceiveThread stopped it,
     * and binds it to the did's session handle if one exists. It then starts the per-did audio
     * task. When the first vararg, or true if it is missing, allows it and isRecording is set, echo
     * cancellation is set up.
     */
    public void startAudioSession(String did, int playType, boolean isRecording, boolean... isSupportAett) {
        boolean startAett = true;
        if (isSupportAett != null && isSupportAett.length > 0) {
            startAett = isSupportAett[0];
        }

        // The audio thread is created on first use, or again after stopReceiveThread stopped it,
        // and reused across sessions; stopSession releases its recorder but does not end the thread.
        if (this.talkSendThread == null || !this.talkSendThread.running) {
            // A new thread is needed when none was created or the previous one was told to stop.
            this.talkSendThread = new TalkSendThread();
            this.talkSendThread.start();
        }

        // A new AudioRecord is made for every session; stopSession releases it.
        this.talkSendThread.startRecording();
        DeviceSession session = this.devices.get(did);
        if (session != null) {
            this.talkSendThread.sessionHandle = session.handleSession;
        }

        // aecEnabled follows isRecording; agcEnabled turns false only when the echo-cancel flag is
        // false. TalkSendThread runs the Apm path only when both are true.
        this.talkSendThread.aecEnabled = isRecording;
        if (!startAett) {
            this.talkSendThread.agcEnabled = startAett;
        }

        if (isRecording) {
            // Started only with isRecording. With the echo-cancel flag off, the task writes
            // decoded PCM straight to the track instead of passing it through writeSpeakPcm.
            this.speakPlayTask = new RemoteSpeakPlayTask(true);
            if (!startAett) {
                this.speakPlayTask.flushEnabled = false;
            }

            DevicesManage.getInstance().cachedThreadPool.execute(this.speakPlayTask);
        }

        // Reads the device's talk channel. It forwards audio for playback only when isRecording is
        // true.
        AudioTask sourceTask = new AudioTask(did, isRecording);
        if (this.audioTasks != null) {
            this.audioTasks.put(did, sourceTask);
        }

        DevicesManage.getInstance().cachedThreadPool.execute(sourceTask);
        this.flagB = false;
        if (isRecording && startAett) {
            // 320 bytes are 160 16-bit samples, the block TalkSendThread hands to Apm; without
            // echo cancellation it reads 640 bytes at a time.
            this.audioBuffer3 = new byte[320];

            try {
                // If building or configuring Apm throws, apm may be left null; TalkSendThread then
                // skips every capture block while both flags are true, so nothing is sent.
                this.apm = new Apm(true, true, true, false, true, true, false);
                this.apm.HighPassFilter(true);
                this.apm.AECClockDriftCompensation(true);
                this.apm.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
                this.apm.AECM(true);
                this.apm.NSSetLevel(Apm.NS_Level.Low);
                this.apm.NS(true);
                this.apm.VAD(false);
                // Starts the render-side accumulation empty for the new session.
                this.audioDataBuffer = new byte[4096];
                this.audioDataLength = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.audioBuffer3 = new byte[640];
        }

    }

    /**
     * Stops the did's audio task. With isCloseAett it also stops the live task and closes Apm
     * under audioLock.
     */
    public void stopSession(String key, boolean isCloseAett) {
        if (this.talkSendThread != null) {
            // With -1 TalkSendThread keeps running but writes nothing.
            this.talkSendThread.sessionHandle = -1;
            this.talkSendThread.aecEnabled = false;
            this.talkSendThread.agcEnabled = true;
            this.talkSendThread.releaseAudioRecord();
        }

        AudioTask audioTask;
        if (this.audioTasks != null) {
            audioTask = this.audioTasks.get(key);
            if (audioTask != null && audioTask.running) {
                audioTask.running = false;
            }
        }

        if (isCloseAett) {
            // The remote playback task only stops when echo cancellation is closed too.
            if (this.speakPlayTask != null && this.speakPlayTask.running) {
                this.speakPlayTask.running = false;
            }

            synchronized (this.audioLock) {
                if (this.apm != null) {
                    this.apm.close();
                    this.apm = null;
                }
            }
        }

        // Drops remote audio still queued for playback.
        this.audioBuffer.reset();
        this.outAudioTrackStarted = false;
    }

    /**
     * For each '1' in a mask string (with "mask" removed) it gives "did_index" the next free slot.
     * For example "mask101" gives slots to did_0 and did_2; keys that already have a slot keep it.
     * It always returns false.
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
                    // Sets the counter back to 0 once it has reached 16, before searching.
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

    /**
     * For each '1' in the mask it frees "did_index" and stops that channel's decode task; stopping
     * the device's reader is left to deleteLocation. It always returns false.
     */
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

    /**
     * Creates and starts the live audio track once. The arguments map to AudioTrack constants:
     * channelCount 1 gives 3 (stereo) and anything else 2 (mono); bitSize 1 gives 2 (16-bit PCM)
     * and anything else 3 (8-bit PCM). AudioPlayThread2 passes (8000, 0, 1), which gives 8 kHz
     * mono 16-bit on the music stream in streaming mode.
     */
    public synchronized boolean initInAudioTrack(int sampleRate, int channelCount, int bitSize) {
        boolean result = false;
        // inAudioTrackStarted keeps this from running twice until releaseInAudioTrack runs; a
        // second call returns false without changing anything.
        if (!this.inAudioTrackStarted) {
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
            // -2 and -1 are getMinBufferSize's bad-value and error results; no track is created.
            if (bufSize == -2 || bufSize == -1) {
                return false;
            }

            try {
                this.audioTrack = new AudioTrack(3, sampleRate, channelCount, bitSize, bufSize, 1);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "AudioTrack iae" + e.toString());
                e.printStackTrace();
                return false;
            }

            this.audioTrack.play();
            this.inAudioTrackStarted = true;
            result = true;
        }

        return result;
    }

    /**
     * Stops and frees the live track and clears the started flag, so initInAudioTrack can create a
     * new one.
     */
    public synchronized void releaseInAudioTrack() {
        if (this.inAudioTrackStarted) {
            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }

            this.inAudioTrackStarted = false;
        }

    }

    /**
     * This mirrors initInAudioTrack for the second track and is guarded by outAudioTrackStarted.
     * stopSession also clears outAudioTrackStarted without releasing the track.
     */
    public synchronized boolean initOutAudioTrack(int sampleRate, int channelCount, int format) {
        boolean result = false;
        if (!this.outAudioTrackStarted) {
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
            // Same error values as in initInAudioTrack.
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
            this.outAudioTrackStarted = true;
            result = true;
        }

        return result;
    }

    public synchronized void releaseOutAudioTrack() {
        if (this.outAudioTrackStarted) {
            if (this.audioTrackAlt != null) {
                try {
                    this.audioTrackAlt.stop();
                    this.audioTrackAlt.release();
                    this.audioTrackAlt = null;
                } catch (Exception e) {
                    Logger.error("core_", "deinitAudioDevNvr fail");
                }
            }

            this.outAudioTrackStarted = false;
        }

    }

    /**
     * Scans byte offsets 1 to 28 of a 32-byte header for either stream sync code, so a stream that
     * has slipped can be realigned. It returns the first offset found, or 0 when there is none,
     * which PlaybackTask treats as "skip this header".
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

    /**
     * Returns the channel's value from getAndSetRate on the PlaybackTask's counters, or 0 with no
     * task or no counter yet. Channel 10003 also holds the bytes of channel 1.
     */
    public int getCodeRate(String did, int channel) {
        PlaybackTask task = this.commandTasks.get(did);
        if (task == null) {
            return 0;
        } else {
            CodeRate codeRate = task.rateByChannel.get(channel);
            return codeRate != null ? codeRate.getAndSetRate() : 0;
        }
    }

    /**
     * Only acts on a running reader. The speed is stored and playbackSynced is set, so at the next
     * frame PlaybackTask empties that channel's queue and applies the speed. The channel argument
     * is not used.
     */
    public void setPlaybackSpeed(String did, int channel, int speed) {
        if (this.commandTasks != null && this.commandTasks.containsKey(did)) {
            PlaybackTask task = this.commandTasks.get(did);
            if (task != null && task.isReadRun) {
                Logger.error(TAG, "setPlaybackSpeedAndClear playbackSpeed:" + speed);
                task.playbackSynced = true;
                this.playbackSpeed = speed;
            }
        }

    }

    /**
     * Starts converting a recording to MP4 next to it, with the extension replaced by ".mp4"; the
     * path must contain a '.'. A file of 0 bytes or of 19 bytes (only the 19-byte file header also
     * skipped during local playback) is not converted. On success the converter channel is added
     * to channelSet so onMp4Progress reports it.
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
            // Conversion type 1 with the 8000 setting; array[0] 0 means the file was created, and
            // array[1] is the converter channel.
            int[] array = Mp4V2Converter.createFile(1, path, desPath, 1, 8000, 0L);
            Logger.error("core_", "mp4 array:" + array[0] + "/" + array[1]);
            int channel = array[1];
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

	private boolean hasRecordFlag = false;
	private ConnectTask backupBuffer = new ConnectTask();
	/** 是否需要录像 */
	public boolean recordEnabled = true;
	public boolean closing = false;
	public int channel;
	public boolean isRunningA = false;

	/** 引用 流录像的全局流输出 */
	private BufferedOutputStream recordStream;
	private int recordFrameCount;
	private int recordErrorCount;
	private StreamRecorder channelInfo;
	public String currentUser;
	private int frameCountA = 0;
	private int errorCount = 0;
	private boolean audioInitSent = false;
	private boolean audioCallback = false;
	private boolean isInit, isReady, bufferEnabled;
	private int lastCode;
	private boolean fastForward;

	/**
	 * Converts a preview recording to MP4. Empty or header-only files and creation errors call
	 * onFail; a creation error also destroys the converter channel and ends the MP4 stream with
	 * false. dwPts selects the 16000 setting instead of 8000. Progress arrives through
	 * onMp4Progress for the channel added to channelSet.
	 */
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

        final String mp4Path = previewPath.substring(0, previewPath.lastIndexOf(".")) + ".mp4";
		File file = new File(previewPath);
		long fileSize = file.length();
		// 19 bytes is the file header alone, so there are no frames to convert.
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
		if (dwPts)
		{
			retArr = Mp4V2Converter.createFile(0, previewPath, mp4Path, 1, 16000, 0);
		}
		else
		{
			retArr = Mp4V2Converter.createFile(
					0, previewPath, mp4Path, 1, 8000, 0);
		}

		Logger.error("core_", "mp4 array:"+retArr[0]+"/"+retArr[1]);
		int createId = retArr[1];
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
		if (channelSet == null)
		{
			channelSet = new HashSet<Integer>();
		}
		channelSet.add((Integer)createId);

		// The converter keeps source and target paths per channel.
		Mp4V2Converter.getInstance().setSrcPath(createId, previewPath);
		Mp4V2Converter.getInstance().setDesPath(createId, mp4Path);
	}
   		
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
	 * Returns PPCS_Check for the device's stored handle and session descriptor, or ERR_TIMEOUT
	 * when no session object exists. A failed connect leaves handle -1, which is passed on
	 * unchecked.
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
	 * Same as checkSessionStatus, and afterwards hands the session descriptor to the callback.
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
		// These did prefixes, and dids whose extractDeviceId form is in the link list, keep one listener
		// per did in avListenerMap and ignore type; all other dids keep one per did_type key in
		// their session.
		if( did.startsWith("LBCS") || did.startsWith("LECS") || did.startsWith("GZIOTB") || DevicesManage.getInstance().getLinkDidList().contains(extractDeviceId(did))){
			if( null != avListenerMap ) {
				Logger.error("core_","easyCamMonitorListenerMap put "+did);

				avListenerMap.put( did, videoL );
			}
		}
		else {
			DeviceSession p2pvo = devices.get(did);
			if (null != p2pvo) {
				ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
				// A listener is stored when the key is new, or when the same listener is not
				// already a value anywhere in the map. For example, if L is stored under "A_0",
				// registering L for "A_1" changes nothing. With no session object for the did, the
				// registration is dropped.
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
		if( did.startsWith("LBCS") || did.startsWith("LECS") || did.startsWith("GZIOTB") || DevicesManage.getInstance().getLinkDidList().contains(extractDeviceId(did))){
			if(null != avListenerMap) {
				Logger.error("core_","easyCamMonitorListenerMap remove "+did);

				avListenerMap.remove(did);
			}
		}else {
			DeviceSession p2pvo = devices.get(did);
			if (null != p2pvo) {
				ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
				// Removes the key only when the listener is held somewhere in the map, not
				// necessarily under this key.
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
	 * Only sets state. AvDispatchTask opens recordPath at the first key frame of the channel, and
	 * AudioPlayThread2 writes audio to it only while recordEnabled is true.
	 */
	public void startRecord(String did, int ch, String path, boolean enableHardWarePlay) {
		Logger.error("core_","startRecord");
		currentDid = did;
		this.channel = ch;
		recordPath = path;
		recording = true;
		recordEnabled = enableHardWarePlay;
	}


	private String lastStatus;
	private int currentChannel;

	/**
	 * The first argument is later compared with a device uid and the second with a frame's channel
	 * in AvDispatchTask.dispatchFrame. Those frames, and audio of that channel, go to a
	 * StreamRecorder writing nPath; both paths also need recording to be true.
	 */
	public void setLocalPlaybackFile(String file, int fileLength, String nPath) {
		lastStatus = file;
		currentChannel = fileLength;
		channelInfo = new StreamRecorder(nPath);

	}

	/**
	 * setLocalPlaybackFile must have run first. The recorder is stopped and its file converted to
	 * MP4 at 8000; the recorder reference itself is kept.
	 */
	public void stopLocalPlayback() {
		String filePath = channelInfo.getFileName();
		channelInfo.stop();
		lastStatus = "";
		currentChannel = -1;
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

	/**
	 * Starts delivering raw frames of one channel to recordingListener. The cleared flags make
	 * onVideoInit fire again on the next key frame and onAudioInit after it.
	 */
	public void startPlayback(String did, int ch) {
		currentDid = did;
		this.channel = ch;
		closing = true;
		audioInitSent = false;
		audioCallback = false;
		frameCountA = 0;
		errorCount = 0;
	}

	public void stopPlayback2() {
		currentDid = "";
		channel = -1;
		closing = false;
		audioInitSent = false;
		audioCallback = false;
		frameCountA = 0;
		errorCount = 0;
	}

	/**
	 * If recording but no key frame ever opened the file (isPaused false) and a listener exists,
	 * it reports onFail and returns false. Otherwise it closes the stream written by
	 * AvDispatchTask and AudioPlayThread2 and converts it at the 8000 setting.
	 */
	public boolean stopRecord() {
		Logger.error("core_","stopRecord");
		if(recording && !isPaused && mp4ConvertListener != null) {
			Logger.error("core_","stopRecord mp4OverListener onFail not Prepared");
			recording = false;
			mp4ConvertListener.onFail();
			return false;
		}
		
			Logger.error("core_","stopRecord convertPrv2Mp4");
			recording = false;
			RecordFileWriter.closeRecordFile(recordStream);

			convertPreviewToMp4(recordPath, false);
		
		recordEnabled = true;
		isPaused = false;
		currentDid = "";
		channel = -1;
		recordPath = "";
		return true;
	}

	/**
	 * Ends a recording made by writeShareFrame. Same not-started check as stopRecord, but it
	 * closes that path's stream and converts with the 16000 setting; isRunningA is true while this
	 * runs.
	 */
	public void stopRecordNow() {
		Logger.error("core_","stopRecord");
		isRunningA = true;
		if(recording && !isPaused && mp4ConvertListener != null) {
			Logger.error("core_","stopRecord mp4OverListener onFail");
			mp4ConvertListener.onFail();
			recording = false;
			recordEnabled = true;
			isPaused = false;
			isRunningA = false;
			return ;
		}
		
			RecordFileWriter.closeRecordFile(audioRecordStream);

		convertPreviewToMp4(recordPath, true);

		recording = false;
		recordEnabled = true;
		isPaused = false;
		isRunningA = false;
		recordPath = null;
		recordFrameCount = 0;
		recordErrorCount = 0;
	}

	public void addLocalListener(String did, int ch, IAVListener videoL) {

		String key = did + "_" + ch;
		// Same replacement rule as registerAVListener: a listener already held under any key is
		// not stored again.
		if (!replayListeners.containsKey(key)) {
			replayListeners.put(key, videoL);
		} else {
			if (!replayListeners.containsValue(videoL)) {
				replayListeners.put(key, videoL);
			}
		}
	}

	public void removeLocalListener(String did, int ch, IAVListener videoL) {

		String key = did + "_" + ch;
		if (replayListeners.containsKey(key) && replayListeners.containsValue(videoL)) {
			replayListeners.remove(key);
		}
	}

	/**
	 * Starts local file playback unless it is already running. isInit is the stop request, isReady
	 * the pause flag, bufferEnabled lets audio frames be queued, lastCode a seek time in seconds
	 * (-1 for none) and fastForward drops queued frames.
	 */
	public void startPlayerThread(String did,String url) {
		if (audioListener == null) {
			isInit = false; // 是否请求停止
			isReady = false; // 是否暂停
			bufferEnabled = false; // 是否需要缓冲相应时间
			lastCode = -1;
			fastForward = false;
			recordHelper.clear();
			audioListener = new LocalPlaybackThread(did,url);
			audioListener.start();
		}
	}

	public void requestStop() {
		isInit = true;
	}

	/**
	 * 0 when no playback thread exists, 1 when playing, 2 when paused.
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
		bufferEnabled = isNeedBuffer;
		// Switching audio off also drops audio already queued.
		if (!isNeedBuffer) {
			recordHelper.clear();
		}
	}

	/**
	 * Walks the file's frame headers without decoding: after the 19-byte file header, each frame
	 * has a 28-byte header and media_length bytes. It returns the tv_sec of the last type 1 or 2
	 * frame minus that of the first type 1 frame, so an I-frame at 100 and a last frame at 160
	 * give 60. Returns 0 when no such frames are found and -1 on an exception.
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
				// A header that cannot be parsed ends the walk with the times found so far.
				if (head == null) {
					break;
				}
				fis.skip(head.media_length);
				byteCount = (byteCount + head.media_length+28);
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

	/**
	 * With a player running, LocalPlaybackThread rescans the file from the start for the first key
	 * frame at or after this second.
	 */
	public void seekTo(int paramSeekBar) {
		if (audioListener == null) {
			
				Logger.error("test_position", "没有开始回放");
		} else {
			
				lastCode = paramSeekBar;

		}
	}
	


	/**
	 * While true, LocalPlaybackThread stops reading and keeps emptying the video and audio queues.
	 */
	public void setFastForward(boolean isFastForward) {
		if (audioListener == null) {

				Logger.error("setlocalPlaySeek", "没有开始回放");
		} else {

				fastForward = isFastForward;

			}

	}

	/**
	 * Appends to path, opening the stream on first use; the stream stays open until
	 * closeDownloadStream, so later calls write to the first path.
	 */
	private void writeDownloadData(String path, byte[] downloadData, int offset, int length) {
		try {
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
	public void addDownloadListener(String i, IFileDownloadListener iPDownListener) {
		if (!downloadListeners.containsKey(i)) {
			downloadListeners.put(i, iPDownListener);
		} else {
			// Same replacement rule as addLocalListener.
			if (!downloadListeners.containsValue(iPDownListener)) {
				downloadListeners.put(i, iPDownListener);
			}
		}
	}

	public void removeDownloadListener(String did, IFileDownloadListener iPDownListener) {

		if (downloadListeners.containsKey(did) && downloadListeners.containsValue(iPDownListener)) {
			downloadListeners.remove(did);
		}
	}

	/**
	 * The third argument of handleVideoFrame is the payload size taken from dataSize[0].
	 */
	private void dispatchVideoFrame(RealMediaHeader head, byte[] data, int[] dataSize){
		VideoNode node = new VideoNode(head, data, dataSize[0]);
		handleVideoFrame(node.m_header, node.pAVData,node.nAVDataSize);

	}

	/**
	 * Hands one audio frame to recordingListener. The 32-byte header plus payload passes through
	 * backupBuffer, and whatever frame that yields is parsed.
	 */
	private void dispatchAudioFrame(byte[] data, int[] dataSize){
		if (null == backupBuffer) {
			backupBuffer = new ConnectTask();
		}
		int offset = 32 + dataSize[0];
		backupBuffer.addData(data, offset);
		byte[] d = backupBuffer.nextFrame();
		if (d != null) {
			RealMediaHeader head = new RealMediaHeader();
			head.setData(d);
			if (closing) {
				// The audio-init callback fires once per playback and only after audioInitSent
				// has been set; audio frames are delivered only after that.
				if (recordingListener != null && !audioCallback && audioInitSent) {
					recordingListener.onAudioInit(head.codec_id,1, 8000, 2);
					audioCallback = true;
				}
			}
			int codeSize = d.length - 32;
			byte[] stamp = new byte[1];
			if (1 != codeSize) {
				stamp = new byte[codeSize];
			}

			System.arraycopy(d, 32, stamp, 0, codeSize);
			// 时间戳换算为微秒
			long pts =0;
			// Gives the time in milliseconds, then microseconds after the multiply below. For
			// example playback tv_sec 10 and tv_msec 250 give 10250000; live tv_msec 250000 gives
			// the same.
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
    public static final int ERR_BUFFER_OVERFLOW = -5000;
    public static final byte CHANNEL_2 = 2;
    private static int counter;
    private IEasyCamStreamListener easyCamStreamListener;
    private boolean optionEnabled = false;
    public boolean statusFlag = false;
    private int currentPlaybackSpeed = 1;
    private boolean isStopping = false;

    /**
     * Reports conversion progress only for converter channels this object started. At 100 percent
     * with both names given, it starts a P2PFileDeleteTask for them.
     */
    public void onMp4Progress(int nChannel, double progress, String slaveName, String recdFile) {
        Logger.debug("onProgress_", "index:" + nChannel + " progress:" + progress);
        if (this.channelSet != null && this.channelSet.contains(Integer.valueOf(nChannel))) {
            if (this.mp4ConvertListener != null) {
                this.mp4ConvertListener.onProgress((int) progress);
            }
            if (progress == 100.0d && slaveName != null && recdFile != null) {
                P2PNewDev p2pNewDev = this;
                DevicesManage.getInstance().cachedThreadPool.execute(new P2PFileDeleteTask(p2pNewDev, nChannel, recdFile, slaveName));
            }
        }
    }

    /**
     * Appends converted MP4 bytes to the LAN output until EasyCam playback has ended. Once
     * addressChanged is set it clears lanAddress, destroys the converter channel, tells the MP4
     * stream listener and closes the file.
     */
    public void onMp4Stream(int nChannel, double startTime, byte[] buf, long bufSize, long timeSize) {
        Logger.error(TAG, "onMp4Stream index:" + nChannel + " len:" + bufSize);
        try {
            if (this.logStream != null && !this.addressChanged) {
                this.logStream.write(buf, 0, buf.length);
                this.logStream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.addressChanged) {
            Logger.error(TAG, "onMp4Stream index:" + nChannel + " end");
            this.lanAddress = "";
            Mp4V2Converter.destroy(nChannel);
            if (this.mp4Stream != null) {
                this.mp4Stream.onMp4End(true);
            }
            if (this.logStream != null) {
                try {
                    this.logStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes raw frames of the selected channel to recordingListener. On key frames it reads the
     * picture size from the SPS into frameCountA (width) and errorCount (height); onVideoInit
     * fires once on the first key frame after startPlayback, and every later frame goes to
     * onVideoCallback. The third parameter is the payload size.
     */
    private void handleVideoFrame(RealMediaHeader header, byte[] streamBuf, int bufOffset) {
        int tv_sec = header.tv_sec;
        int tv_msec = header.tv_msec;
        int frameType = header.frametype;
        Integer sps_offset = 0;
        Integer sps_size = 0;
        Integer ppn_size = 0;
        // playMode 1 delivers milliseconds, otherwise the field holds microseconds
        long msec;
        if (1 == this.playMode) {
            msec = tv_msec;
        } else {
            msec = tv_msec / 1000L;
        }
        // Microseconds; live tv_sec 10 with tv_msec 250000 gives 10250000.
        long timestamp = (msec + tv_sec * 1000L) * 1000L;
        switch (header.codec_id) {
            case 78:
                if (header.media_length <= 0) {
                    return;
                }
                if (frameType == 1) {
                    int[] outInfo = new int[3];
                    int iRes = HWH265_GetWidth_APIs.getSpsInfoFromFrame(streamBuf, bufOffset, outInfo, 78);
                    sps_offset = Integer.valueOf(outInfo[0]);
                    sps_size = Integer.valueOf(outInfo[1]);
                    ppn_size = Integer.valueOf(outInfo[2]);
                    if (iRes >= 0) {
                        int[] h264rect = new int[2];
                        Arrays.fill(h264rect, 0);
                        HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(streamBuf, sps_size, h264rect, sps_offset);
                        this.frameCountA = h264rect[0];
                        this.errorCount = h264rect[1];
                        // Codec 78 (parsed with the H.264 SPS parser) falls back to 1920x1080 when
                        // parsing gives no positive size; codec 80 has no fallback and stops
                        // delivering while the size is not positive.
                        if (this.frameCountA <= 0 || this.errorCount <= 0) {
                            this.frameCountA = 1920;
                            this.errorCount = 1080;
                        }
                    } else {
                        return;
                    }
                }
                if (this.frameCountA > 0 && this.errorCount > 0) {
                    if (this.closing && this.recordingListener != null && this.channel == header.channel && !this.audioInitSent && frameType == 1) {
                        this.recordingListener.onVideoInit(header.codec_id, this.frameCountA, this.errorCount);
                        this.audioInitSent = true;
                    }
                    if (this.audioInitSent && this.recordingListener != null && this.channel == header.channel) {
                        this.recordingListener.onVideoCallback(header.codec_id, frameType, timestamp, this.frameCountA, this.errorCount, streamBuf, bufOffset, header.frameno, null);
                        return;
                    }
                    return;
                }
                return;
            case 80:
                if (frameType == 1) {
                    int[] outInfo2 = new int[3];
                    int iRes2 = HWH265_GetWidth_APIs.getSpsInfoFromFrame(streamBuf, bufOffset, outInfo2, 80);
                    sps_offset = Integer.valueOf(outInfo2[0]);
                    sps_size = Integer.valueOf(outInfo2[1]);
                    ppn_size = Integer.valueOf(outInfo2[2]);
                    if (iRes2 < 0) {
                        Logger.error("core_", "getSpsInfoFromFrame 265_I Ret:" + iRes2);
                        return;
                    }
                    int[] sps_out = new int[2];
                    Arrays.fill(sps_out, 0);
                    HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(streamBuf, sps_size, sps_out, sps_offset);
                    this.frameCountA = sps_out[0];
                    this.errorCount = sps_out[1];
                }
                int media_length = header.media_length;
                // The body runs once and then sets media_length to 0.
                while (media_length > 0) {
                    try {
                        if (this.closing && this.recordingListener != null && this.channel == header.channel && !this.audioInitSent && frameType == 1) {
                            this.recordingListener.onVideoInit(header.codec_id, this.frameCountA, this.errorCount);
                            this.audioInitSent = true;
                        }
                        if (this.frameCountA > 0 && this.errorCount > 0) {
                            if (this.audioInitSent && this.recordingListener != null && this.channel == header.channel) {
                                this.recordingListener.onVideoCallback(header.codec_id, frameType, timestamp, this.frameCountA, this.errorCount, streamBuf, bufOffset, header.frameno, null);
                            }
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                    media_length = 0;
                }
                return;
            default:
                return;
        }
    }

    public void setOptionEnabled(boolean flag) {
        this.optionEnabled = flag;
    }

    public int getCurrentPlaybackSpeed() {
        return this.currentPlaybackSpeed;
    }

    public void setCurrentPlaybackSpeed(int speed) {
        this.currentPlaybackSpeed = speed;
    }

    /**
     * Back to normal speed with no seek in progress.
     */
    public void resetPlaybackState() {
        this.currentPlaybackSpeed = 1;
        this.playbackSpeed = 1;
        this.isStopping = false;
        this.isRecording = false;
    }

    public int getLastYuvSize() {
        return this.lastYuvSize;
    }

    public void setLastYuvSize(int lastYuvSize) {
        this.lastYuvSize = lastYuvSize;
    }

    public void setEasyCamStreamListener(IEasyCamStreamListener listener) {
        this.easyCamStreamListener = listener;
    }

    public void setMp4Stream(IEasyCamMp4Stream mp4Stream) {
        this.mp4Stream = mp4Stream;
    }

    public IEasyCamStreamListener getEasyCamStreamListener() {
        return this.easyCamStreamListener;
    }

    public void setOfflineListener(String did, P2POfflineListener listener) {
        // null removes the did's listener. Otherwise the reader threads call onOffline once on a
        // fatal read error and then remove it.
        if (listener == null) {
            this.offlineListeners.remove(did);
        } else {
            this.offlineListeners.put(did, listener);
        }
    }

    public int getAudioLimitChannel() {
        return this.audioLimitChannel;
    }

    public void setAudioLimitChannel(int audioLimitChannel) {
        this.audioLimitChannel = audioLimitChannel;
    }

    /**
     * Plays the audio of local file playback: takes LocalAudioNode items from recordHelper,
     * decodes G.711 (codec 137 or 138) and writes PCM to its own AudioTrack, created on the first
     * item at 8 kHz mono 16-bit. When stopped it empties the queue and frees the track.
     */
    class LocalAudioPlayThread extends Thread {
        public static final int BUF_BYTES = 5120;
        public static final int CHUNK_BYTES = 320;
        public static final int PCM_CHUNK_BYTES = 640;
        private int outPos;
        private int chunkCount;
        private AudioTrack audioTrack = null;
        private boolean audioStarted = false;
        private boolean running = true;
        byte[] pcmBuf = new byte[BUF_BYTES];
        byte[] decodeBuf = new byte[PCM_CHUNK_BYTES];
        private int[] decodeLen = new int[1];
        private int readOffset = 0;
        ArrayList<byte[]> chunkList = new ArrayList<>();

        @Override
        public void run() {
            while (this.running) {
                try {
                    // Polls every 20 ms while the queue is empty.
                    if (P2PNewDev.this.recordHelper.isEmpty()) {
                        Thread.sleep(20L);
                    } else {
                        LocalAudioNode node = P2PNewDev.this.recordHelper.poll();
                        if (node != null) {
                            if (!this.audioStarted) {
                                initPlayTrack(8000, 0, 1);
                            }
                            decodeAudio(node.codeId, node.audioData, node.nAudioDataSize);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(P2PNewDev.TAG, e.getMessage());
                }
            }
            P2PNewDev.this.recordHelper.clear();
            releasePlayTrack();
        }

        public void stopRunning() {
            this.running = false;
        }

        /**
         * Decodes whole 320-byte chunks, each into 640 bytes of PCM, and writes in batches of at
         * most 5120 bytes. For example 2560 input bytes are 8 chunks, which fill pcmBuf exactly
         * and are written in one call; a tail under 320 bytes is not decoded.
         */
        private void decodeAudio(int codecId, byte[] buf, int bufSize) {
            if (codecId == 137 || codecId == 138) {
                byte[] validBuf = repackAudio(buf, bufSize);
                int len0 = validBuf.length;
                this.outPos = 0;
                Arrays.fill(this.decodeLen, 0);
                int cnt = len0 / CHUNK_BYTES;
                for (int i = 0; i < cnt; i++) {
                    // Each chunk is moved to the front of the same array before decoding; later
                    // chunks sit at offsets of 320 or more, so they are not yet overwritten.
                    System.arraycopy(validBuf, CHUNK_BYTES * i, validBuf, 0, CHUNK_BYTES);
                    if (codecId == 138) {
                        AdpcmCodec.G711A_AudioDecode(this.decodeBuf, this.decodeLen, validBuf, CHUNK_BYTES);
                    } else if (codecId == 137) {
                        AdpcmCodec.G711U_AudioDecode(this.decodeBuf, this.decodeLen, validBuf, CHUNK_BYTES);
                    }
                    // Flushes before the next 640 bytes would overflow the 5120-byte buffer.
                    if (this.outPos + PCM_CHUNK_BYTES > this.pcmBuf.length) {
                        this.audioTrack.write(this.pcmBuf, 0, this.outPos);
                        this.outPos = 0;
                    }
                    System.arraycopy(this.decodeBuf, 0, this.pcmBuf, this.outPos, PCM_CHUNK_BYTES);
                    this.outPos += PCM_CHUNK_BYTES;
                }
                this.audioTrack.write(this.pcmBuf, 0, this.outPos);
            }
        }

        // Keeps the first 320 bytes of every 348-byte block
        private byte[] repackAudio(byte[] buf, int bufSize) {
            byte[] validBuf;
            // The scan also stops before a 320-byte copy would pass the end of the array. Input of
            // at most 320 bytes is returned unchanged.
            if (bufSize > CHUNK_BYTES) {
                this.chunkList.clear();
                this.readOffset = 0;
                while (this.readOffset < bufSize && this.readOffset + CHUNK_BYTES <= buf.length) {
                    byte[] chunk = new byte[CHUNK_BYTES];
                    System.arraycopy(buf, this.readOffset, chunk, 0, CHUNK_BYTES);
                    this.chunkList.add(chunk);
                    this.readOffset += 348;
                }
                this.chunkCount = this.chunkList.size();
                validBuf = new byte[this.chunkCount * CHUNK_BYTES];
                int chunkIndex = 0;
                Iterator<byte[]> it = this.chunkList.iterator();
                while (it.hasNext()) {
                    byte[] storedChunk = it.next();
                    System.arraycopy(storedChunk, 0, validBuf, chunkIndex * CHUNK_BYTES, CHUNK_BYTES);
                    chunkIndex++;
                }
            } else {
                validBuf = buf;
            }
            return validBuf;
        }

        /**
         * Same constant mapping as initInAudioTrack; channels 0 with byteOfSample 1 gives mono
         * 16-bit. Returns false if already started or if the track cannot be built.
         */
        public synchronized boolean initPlayTrack(int sampleRateInHz, int channels, int byteOfSample) {
            int channelConfig;
            int audioFormat;
            if (this.audioStarted) {
                return false;
            }
            if (channels == 1) {
                channelConfig = 3;
            } else {
                channelConfig = 2;
            }
            if (byteOfSample == 1) {
                audioFormat = 2;
            } else {
                audioFormat = 3;
            }
            int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            if (bufferSize != -2 && bufferSize != -1) {
                try {
                    this.audioTrack = new AudioTrack(3, sampleRateInHz, channelConfig, audioFormat, bufferSize, 1);
                    this.audioTrack.play();
                    this.audioStarted = true;
                    return true;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }

        public synchronized void releasePlayTrack() {
            if (this.audioStarted) {
                if (this.audioTrack != null) {
                    this.audioTrack.stop();
                    this.audioTrack.release();
                    this.audioTrack = null;
                }
                this.audioStarted = false;
            }
        }
    }

    /**
     * Builds the 8-bit binary text by shifting right and checking whether the shift lost a 1 bit.
     * For example 5 gives "00000101" and -1 gives "11111111".
     */
    public static String toBinaryString(byte n) {
        byte t2 = n;
        String binaryStr = "";
        for (int i = 0; i < 8; i++) {
            byte t1 = (byte) (t2 >> 1);
            if ((t1 << 1) == t2) {
                binaryStr = "0" + binaryStr;
            } else {
                binaryStr = "1" + binaryStr;
            }
            t2 = t1;
        }
        return binaryStr;
    }

    public static String formatTimeWithMs(int time, int remainder) {
        // Formats seconds as HH:mm:ss in the default time zone and appends the given remainder as
        // text.
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(time * 1000)) + " mSec:" + remainder;
    }

    public static String formatClock(long time) {
        // Subtracts the fixed offset 28800000 ms and formats as HH:mm:ss in the default time zone.
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(time - 28800000));
    }

    /**
     * The millisecond part is the last three digits of the decimal value (all of it when shorter:
     * live frames log a frame time of 0).
     */
    public static String formatClockMillis(long millis) {
        String secString = String.valueOf(millis);
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(millis)) + ":" + secString.substring(Math.max(0, secString.length() - 3));
    }

    public static String formatFileName(long time) {
        // Uses the default locale and time zone.
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Long.valueOf(time));
    }

    /**
     * Parses "yyyyMMdd HH:mm:ss". On a parse error the calendar is left at the current time, so
     * the current time in milliseconds comes back.
     */
    public static long parseDateToMillis(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal.getTimeInMillis();
    }

    public void setBackSeekTime(long seekTime) {
        // Only stored during back playback; processFrame then drops frames more than 5 s before
        // this time.
        if (this.isBackPlayback) {
            this.lastActivityTime = seekTime;
            Logger.error("core_", "back aovSeekTime:" + this.lastActivityTime);
        }
    }

    public void setFrameSeen(boolean frameSeen) {
        this.frameSeen = frameSeen;
    }

    public void setVideoOn(boolean isVideoOn) {
        this.isVideoOn = isVideoOn;
    }

    /**
     * Returns the part before the first '-', for example "ABC-12" gives "ABC"; null, empty or a
     * did starting with '-' gives "".
     */
    public static String extractDeviceId(String devId) {
        if (TextUtils.isEmpty(devId)) {
            return "";
        }
        String[] arr = devId.split("-");
        if (arr == null || arr.length <= 0) {
            return "";
        }
        return arr[0];
    }

    /**
     * Downloads a file over PPCS channel 4 into filePath, appending to the file. Each record is a
     * 32-byte header followed by media_length bytes, and only the body is written. It stops on a
     * type-129 header with an empty body, on any read error other than timeout, or on the second
     * header timeout of the whole download.
     */
    class FileReadTask implements Runnable {
        public boolean running = true;
        public boolean cancelled = false;
        BufferedOutputStream outStream;
        private String filePath;
        private String deviceId;
        private int totalSize;
        private int receivedSize;
        private int timeoutCount;
        private IFileDownloadListener listener;
        private int[] lengthHolder = new int[1];

        public FileReadTask(String deviceId, String filePath) {
            this.deviceId = deviceId;
            this.filePath = filePath;
            // The listener is fixed when the task is built; later changes to downloadListeners are
            // not seen.
            this.listener = P2PNewDev.this.downloadListeners.get(deviceId);
        }

        @Override
        public void run() {
            DeviceSession vo = P2PNewDev.this.devices.get(this.deviceId);
            if (vo == null) {
                Logger.error(P2PNewDev.TAG, " ThreadReadFile test_fileDownload P2PVO is null,0006,DID=" + this.deviceId);
                this.running = false;
                return;
            }
            int handleSession = vo.handleSession;
            if (handleSession == -1) {
                Logger.error(P2PNewDev.TAG, " ThreadReadFile handleSession is -1 " + this.deviceId);
                this.running = false;
                return;
            }
            Logger.error("ThreadReadFile", "test_fileDownload 创建了码流接收线程: " + this.deviceId + "  handleSession=" + handleSession);
            int[] iReadLength = new int[1];
            byte[] tmp_cReadBuf = new byte[ConstantsCore.lMaxMemory];
            byte[] tmp_cRecvBuf = new byte[ConstantsCore.lMaxVideoBuff];
            openOutputFile();
            while (this.running) {
                iReadLength[0] = 32;
                // The header is read with a 20 ms timeout per PPCS read; the body, placed after it
                // at offset 32, with 150 ms.
                int nRet = readP2PVideoData(handleSession, (byte) 4, tmp_cRecvBuf, 0, tmp_cReadBuf, iReadLength, 20);
                if (nRet == 0) {
                    RealMediaHeader m_realHeader = new RealMediaHeader();
                    m_realHeader.setData(tmp_cRecvBuf);
                    iReadLength[0] = m_realHeader.media_length;
                    // A failed body read skips this record without counting as an error.
                    if (readP2PVideoData(handleSession, (byte) 4, tmp_cRecvBuf, 32, tmp_cReadBuf, iReadLength, 150) != 0) {
                        continue;
                    }
                    if (iReadLength[0] <= 0) {
                        // Type 129 with no body ends the download normally.
                        if (m_realHeader.frametype == 129) {
                            Logger.error("test_fileDownload", "m_realHeader.frametype == 129");
                            this.running = false;
                        }
                        Logger.error("test_fileDownload", "tmp_iReadLength[0] <= 0 continue isReadRun:" + this.running);
                        continue;
                    }
                    if (iReadLength[0] >= ConstantsCore.lMaxVideoBuff) {
                        Logger.error("test_fileDownload", "tmp_iReadLength[0] >= ConstantsCore.lMaxVideoBuff continue");
                        continue;
                    }
                    writeFileData(tmp_cRecvBuf, 32, iReadLength[0]);
                } else {
                    Logger.error("test_fileDownload", "read head ret:" + nRet);
                    if (PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet) {
                        // headErrors is never reset, so two timeouts anywhere in the download end
                        // it.
                        int errors = this.headErrors + 1;
                        this.headErrors = errors;
                        if (errors > 1) {
                            this.running = false;
                        }
                    } else {
                        this.running = false;
                    }
                }
                // Cancelling only closes the file: later records are skipped by writeFileData, and
                // the loop still runs until an end condition is met.
                if (this.cancelled) {
                    closeOutputFile();
                }
            }
            closeOutputFile();
            // The finish notice goes out only when the download was not cancelled.
            if (!this.cancelled) {
                DevicesManage.getInstance();
                DevicesManage.mSettingListener.retRemoteImageDownloadFinish();
            }
            // Clears the shared field so sendCommand 109 cannot reach this finished task.
            P2PNewDev.this.decodeThread = null;
            Logger.error("ThreadReadFile", "test_fileDownload 码流接收线程销毁了: " + this.deviceId);
        }

        int headErrors = 0;
        private int lastReadRet;

        /**
         * Fills out_cRecvBuf from nFilledRecvSize with exactly the requested number of bytes,
         * reading at most lMaxMemory bytes per PPCS_Read. It returns 0 with the count in
         * in_IsOut_iReadSize[0], the error code on a non-timeout error, the timeout code after
         * more than 400 empty timeouts or on a stop request, and ERR_BUFFER_OVERFLOW if the data
         * would pass lMaxVideoBuff.
         */
        private int readP2PVideoData(int hSession, byte in_cChannel, byte[] out_cRecvBuf, int nFilledRecvSize, byte[] cReadBuf, int[] in_IsOut_iReadSize, int in_iTimeOut_ms) {
            this.totalSize = in_IsOut_iReadSize[0];
            this.lengthHolder[0] = this.totalSize;
            this.receivedSize = 0;
            this.timeoutCount = 0;
            while (true) {
                int received = this.receivedSize;
                int remain = this.totalSize;
                int readRet = received;
                if (readRet < remain) {
                    int[] lengths = this.lengthHolder;
                    if (lengths[0] > ConstantsCore.lMaxMemory) {
                        lengths[0] = ConstantsCore.lMaxMemory;
                        Logger.error(P2PNewDev.TAG, "readP2PVideoData:  " + this.lengthHolder[0] + "  " + ConstantsCore.lMaxMemory + " nRet=" + this.lastReadRet + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                        if (!this.running) {
                            return this.lastReadRet;
                        }
                    }
                    // lengthHolder is the request size going in and the number of bytes read
                    // coming out.
                    this.lastReadRet = PPCS_APIs.PPCS_Read(hSession, in_cChannel, cReadBuf, this.lengthHolder, in_iTimeOut_ms);
                    Logger.error(P2PNewDev.TAG, "readP2PVideoData:  nRet:" + this.lastReadRet);
                    int ret = this.lastReadRet;
                    if (ret < 0 && ret != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                        in_IsOut_iReadSize[0] = this.receivedSize;
                        return ret;
                    }
                    if (this.lengthHolder[0] == 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT == this.lastReadRet) {
                        this.timeoutCount++;
                        Logger.error(P2PNewDev.TAG, "readP2PVideoData:  tmp_iTimeOutCount:" + this.timeoutCount);
                        // The count covers empty timeouts for the whole call and is not reset when
                        // data arrives.
                        if (this.timeoutCount > 400) {
                            in_IsOut_iReadSize[0] = this.receivedSize;
                            return this.lastReadRet;
                        }
                        if (!this.running) {
                            return this.lastReadRet;
                        }
                    }
                    int[] readLengths = this.lengthHolder;
                    readRet = readLengths[0];
                    if (readRet > 0) {
                        int writeOffset = this.receivedSize + nFilledRecvSize;
                        if (writeOffset + readRet > ConstantsCore.lMaxVideoBuff) {
                            Logger.error(P2PNewDev.TAG, "====nRecvSize>1024000");
                            return ERR_BUFFER_OVERFLOW;
                        }
                        System.arraycopy(cReadBuf, 0, out_cRecvBuf, writeOffset, readLengths[0]);
                        this.receivedSize += this.lengthHolder[0];
                        this.lengthHolder[0] = this.totalSize - this.receivedSize;
                    } else {
                        // On a timeout with no data, the next request asks again for everything
                        // still missing.
                        readLengths[0] = this.totalSize - this.receivedSize;
                    }
                } else {
                    in_IsOut_iReadSize[0] = readRet;
                    return 0;
                }
            }
        }

        private void openOutputFile() {
            try {
                this.outStream = new BufferedOutputStream(new FileOutputStream(this.filePath, true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void writeFileData(byte[] streamBuf, int bufOffset, int bufSize) {
            if (this.filePath == null || this.outStream == null) {
                return;
            }
            try {
                this.outStream.write(streamBuf, bufOffset, bufSize);
                this.outStream.flush();
                if (this.listener != null) {
                    this.listener.updateFileDownProgress(this.deviceId, bufSize);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void closeOutputFile() {
            if (this.outStream != null) {
                try {
                    this.outStream.close();
                    this.outStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private Class targetClass;
    private LinkedHashMap<String, Integer> keyIndexMap;

    /**
     * Decodes and paces video of local file playback. It discards frames until the first key
     * frame, then waits until at least 5 frames are queued before playing continuously. Each frame
     * is decoded on decoder index 0 and delivered as YUV to matching replayListeners; when
     * stopped, it frees the H.265 decoder and reports that local playback finished.
     */
    class VideoDecodeThread extends Thread
    {

        boolean running = false;
        private int width = 0;
        private int height = 0;
        public boolean firstFrame = true;

        public boolean waitingIFrame = true;
        private com.welteren.gcd10000.core.device.FrameQueue frameQueue;
        private String deviceUid;
        private String deviceKey; // key值用来区分哪个设备
        private int channelId;    // 通道
        private String decodeKey; // 解码键值

        private int decoderIndex;//解码器编号

        private String decoderKey;//H.264解码器编号

        public VideoDecodeThread(String did, String strDID, int channelId, int queue
        )
        {
            frameQueue = new com.welteren.gcd10000.core.device.FrameQueue(queue);
            this.deviceKey = new String(did);
            this.deviceUid = new String(strDID);
            this.channelId = channelId;
            this.decoderIndex = 0;
            this.decoderKey = String.valueOf(decoderIndex);
            // Listeners whose key contains this "did_10000" key also receive frames.
            decodeKey = strDID + "_10000";

            startRunning();
        }

        @Override
        public void run()
        {
            startTime = System.currentTimeMillis();
            while (running)
            {
                try
                {
                    if(frameQueue.isEmpty()){
                        Thread.sleep(20);
                        continue;
                    }
                    // isReady is the pause flag set through setPaused.
                    if(isReady){
                        Thread.sleep(20);
                        continue;
                    }
                    // 先等待I帧，再等缓冲足够的帧后开始连续解码
                    if(firstFrame)
                    {
                        if(waitingIFrame)
                        {
                            // Non-key frames taken here are discarded.
                            VideoNodeByLocalPlayBack node = frameQueue.take();
                            int nframeType =node.m_header.frametype;
                            if (nframeType == 1){
                                processFrame(node.m_header,node.pAVData,node.nAVDataSize);
                                waitingIFrame = false;
                            }
                            continue;
                        }
                        else{

                            // Once the key frame is decoded, the thread waits for 5 queued frames
                            // before playing so playback does not stall right away.
                            if(frameQueue.count()<5)
                            {
                                Thread.sleep(20);
                                continue;
                            }else{
                                firstFrame = false;
                            }
                        }
                    }
                    currentNode = frameQueue.take();

                    if (currentNode != null)
                    {
                        processFrame(currentNode.m_header, currentNode.pAVData, currentNode.nAVDataSize);
                    }

                }
                catch (Exception e)
                {

                    Logger.error(TAG, e.getMessage());

                }
            }
            deleteH265Decoder();
            release();
            DevicesManage.getInstance();
            DevicesManage.mSettingListener.retLocalPlaybackFinish();

        }

        public void startRunning()
        {
            running = true;
        }

        public void stopRunning()
        {
            running = false;
        }

        public void release()
        {
            frameQueue.clear();
            frameQueue = null;
            yuvBuffer = null;
        }

        /**
         * Deletes decoder index 0 only when ConstantsCore marks it as created, and clears the mark
         * only when deletion reports 0.
         */
        private void deleteH265Decoder()
        {
            if(ConstantsCore.m_nInitH265DecoderMore[decoderIndex]!=-1)
            {
                int ret = HWH265_APIs.delete(decoderIndex);
                if (ret == 0)
                {
                    ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
                    Logger.error(TAG, "销毁H265解码器：" + deviceKey + "  " + decoderIndex);

                }
            }

        }


        private int reserved;
        private int type;
        private int tvSec;
        private int tvMsec;
        private int yuvSize;
        private int[] decodeInfo = new int[4]; // 解码输出信息
        private byte[] yuvBuffer = new byte[0];
        private boolean decodeFailed = false;
        public long prevFrameTimeMs = 0;
        private long frameTimeMs = 0;
        private long startTime = 0;
        private long lastTime = 0;
        private int sleepTime = 0;
        private int waitTime = 0;
        private int interval = 0;
        private int delay = 0;
        private int lastFrameNo = 0;
        private VideoNodeByLocalPlayBack currentNode;
        private int[] dimensions = new int[2];
        private int flag = 0;
        private int localFlags = 0;
        private int decodedLength = -1;
        private Set<Map.Entry<String, IAVListener>> entrySet;
        private String entryKey;

        private int fail = 0;

        private IAVListener entryListener;
        private Integer spsOffset = new Integer(0);
        private Integer spsLength = new Integer(0);
        private Integer spsExtra = new Integer(0);
        private int mediaLength;
        private int[] spsInfo = new int[3];


        /**
         * Decodes one frame and sleeps so frames appear at their recorded spacing. Frame time is
         * tvSec * 1000 + tvMsec / 1000, tv_msec being microseconds. After a decode failure, frames
         * are skipped until the next key frame.
         */
        private void processFrame(RealMediaHeader realMediaHeader, byte[] pData, int nDataLen) {
            reserved = realMediaHeader.getResevered()[0];
            tvSec = realMediaHeader.getTv_sec();
            tvMsec = realMediaHeader.getTv_msec();
            frameTimeMs = tvSec * 1000L + (tvMsec / 1000L);
            type = realMediaHeader.frametype;
            switch (realMediaHeader.codec_id) {
                case 78://H264
                    if (!decodeFailed || realMediaHeader.frametype == 1) {
                        decodeFailed = false;
                        mediaLength = realMediaHeader.getMedia_length();
                        if (mediaLength > 0) {
                            try {
                                // The size is read from the SPS of key frames; if it cannot be
                                // parsed the frame is dropped, and a non-positive size falls back
                                // to 1920x1080.
                                if (realMediaHeader.frametype == 1) {
                                    int ret = HWH265_GetWidth_APIs
                                            .getSpsInfoFromFrame(pData, nDataLen, spsInfo, 78);
                                    this.spsOffset = Integer.valueOf(spsInfo[0]);
                                    this.spsLength = Integer.valueOf(spsInfo[1]);
                                    this.spsExtra = Integer.valueOf(spsInfo[2]);

                                    if (ret >= 0) {
                                        Arrays.fill(dimensions, 0);

                                        ret = HWH265_GetWidth_APIs
                                                .h264ParseSequenceParameterSet(pData, this.spsLength, dimensions, this.spsOffset);
                                        if (ret < 0) {
                                            return;
                                        }
                                        this.width = dimensions[0];
                                        this.height = dimensions[1];
                                    }
                                    if (prevFrameTimeMs == 0) {
                                        startTime = System.currentTimeMillis();
                                    }
                                    if (width <= 0 || height <= 0) {
                                        //默认值
                                        this.width = 1920;
                                        this.height = 1080;
                                    }
                                }
                                if (width <= 0 || height <= 0) {
                                    return;
                                }
                                // YUV 4:2:0 needs 1.5 bytes per pixel, so 1920x1080 gives 3110400
                                // bytes; the buffer is replaced only when the size changes.
                                yuvSize = width * height;
                                yuvSize = yuvSize * 3 / 2;
                                if (yuvBuffer.length != yuvSize) {
                                    yuvBuffer = new byte[yuvSize];
                                }
                                //h264解码
                                decodedLength = FfmpegIF.DecodingNewYUVWithStringChannel(decoderKey, yuvBuffer, yuvSize, pData, mediaLength, decodeInfo);
                                if (decodedLength <= 0) {
                                    decodeFailed = true;
                                    mediaLength = 0;
                                    fail++;
                                    // From the fifth failure on, every failed frame releases the
                                    // decoder and reinitialises it at 640x360; a success resets
                                    // the count.
                                    if (fail >= 5) {
                                        FfmpegIF.DecodeReleaseWithStringChannel(decoderKey);
                                        ConstantsCore.m_nInitH264DecoderMore[decoderIndex] = FfmpegIF.DecodeInitWithStringChannel(decoderKey, 640, 360, 28);
                                    }
                                    return;
                                }
                                fail=0;
                                // The decoder's reported size wins over the SPS size for later
                                // frames.
                                if(width!=decodeInfo[0]||height!=decodeInfo[1])
                                {
                                    width = decodeInfo[0];
                                    height = decodeInfo[1];
                                }


                                lastTime = System.currentTimeMillis();
                                if (prevFrameTimeMs != 0) {
                                    // interval is the recorded gap between frames. A gap of 0 or
                                    // less, a first frame, or a gap over 1000 ms counts as 40 ms.
                                    interval = (int) (frameTimeMs - prevFrameTimeMs);
                                    if (interval <= 0) {
                                        interval = 40;
                                    }

                                }

                                if (prevFrameTimeMs == 0 || interval > 1000) {
                                    interval = 40;
                                }

                                // A break in frame numbers sets interval to 0, so this frame is
                                // shown without sleeping.
                                if (realMediaHeader.getFrameno() != lastFrameNo + 1) {
                                    interval = 0;
                                    delay = 0;
                                }

                                lastFrameNo = realMediaHeader.getFrameno();
                                prevFrameTimeMs = frameTimeMs;
                                // delay is the wall time since the last frame minus the previous
                                // sleep, which is the decode and delivery time.
                                delay = (int) (lastTime - startTime - sleepTime);
                                if (delay > 1000) {
                                    delay = 40;
                                }
                                // 重置计时器
                                startTime = System.currentTimeMillis();
                                // 按帧时间间隔控制播放节奏
                                if (interval > delay + waitTime) {
                                    sleepTime = (interval - delay - waitTime);
                                    Thread.sleep(sleepTime);
                                    waitTime = 0;
                                } else {
                                    waitTime = waitTime + delay - interval;
                                    sleepTime = 0;
                                    if (waitTime > 1000) {
                                        waitTime = 0;
                                    }
                                }
                                dispatchFrame(deviceUid, channelId, pData, mediaLength, type, width, height, flag, 78, tvSec, (byte) reserved, localFlags, yuvBuffer);

                            } catch (Exception e) {
                                Logger.error(TAG, e.toString());
                            }

                        }
                    }
                    break;
                case 80://H265
                    // With no H.265 decoder yet, every frame up to the next key frame is dropped,
                    // because the decoder is built from key-frame SPS data.
                    if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1 && realMediaHeader.frametype != 1) {
                        Logger.debug(TAG, "clear not I frame data key=" + deviceKey + ",framteType=" + realMediaHeader.frametype);
                    } else {
                        if (!decodeFailed || realMediaHeader.frametype == 1) {
                            decodeFailed = false;
                            if (type == 1) {
                                HWH265_GetWidth_APIs
                                        .getSpsInfoFromFrame(pData, nDataLen, spsInfo, 80);
                                this.spsOffset = Integer.valueOf(spsInfo[0]);
                                this.spsLength = Integer.valueOf(spsInfo[1]);
                                this.spsExtra = Integer.valueOf(spsInfo[2]);

                                Arrays.fill(dimensions, 0);

                                HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pData,
                                        this.spsLength, dimensions, this.spsOffset);
                                // The decoder is created at the SPS size and rebuilt when a key
                                // frame reports a different size.
                                if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1) {
                                    ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs.createWithChannel
                                            (decoderIndex, dimensions[0], dimensions[1]);
                                    this.width = dimensions[0];
                                    this.height = dimensions[1];
                                } else {
                                    if (dimensions[0] != width || dimensions[1] != height) {
                                        HWH265_APIs.delete(decoderIndex);
                                        ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
                                        ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs
                                                .createWithChannel(decoderIndex, dimensions[0], dimensions[1]);
                                        this.width = dimensions[0];
                                        this.height = dimensions[1];
                                    }
                                }
                                if (prevFrameTimeMs == 0) {
                                    startTime = System.currentTimeMillis();
                                }
                            }

                            // 每帧只解码一次
                            for (int frameLength = realMediaHeader.getMedia_length(); frameLength > 0; frameLength = 0) {
                                try {
                                    if (width <= 0) {
                                        return;
                                    }
                                    if (height <= 0) {
                                        return;
                                    }


                                    yuvSize = width * height;
                                    yuvSize = yuvSize * 3 / 2;

                                    if (yuvBuffer.length != yuvSize) {
                                        yuvBuffer = new byte[yuvSize];
                                    }

                                    int length = HWH265_APIs.decodeAU(decoderIndex, pData, frameLength, yuvBuffer, yuvSize, decodeInfo);

                                    if (length <= 0) {
                                        Logger.error(TAG, "no decode data");
                                        decodeFailed = true;
                                        break;
                                    }

                                    if (decodeInfo[0] > 0) {
                                        // If the decoder reports a size other than the one it was
                                        // built for, the frame is not delivered.
                                        if (width != decodeInfo[0] || height != decodeInfo[1]) {
                                            Logger.error(TAG, "bmp width and height,change=" + decodeInfo[2]);
                                            break;
                                        }
                                    }

                                    lastTime = System.currentTimeMillis();
                                    if (prevFrameTimeMs != 0) {
                                        interval = (int) (frameTimeMs - prevFrameTimeMs);
                                        if (interval <= 0) {
                                            interval = 40;
                                        }
                                    }
                                    if (prevFrameTimeMs == 0 || interval > 1000) {
                                        interval = 40;
                                    }

                                    if (realMediaHeader.getFrameno() != lastFrameNo + 1) {
                                        interval = 0;
                                        delay = 0;
                                    }
                                    lastFrameNo = realMediaHeader.getFrameno();
                                    prevFrameTimeMs = frameTimeMs;
                                    delay = (int) (lastTime - startTime - sleepTime);
                                    if (delay > 1000) {
                                        delay = 40;
                                    }
                                    // 重置计时器
                                    startTime = System.currentTimeMillis();
                                    // 按帧时间间隔控制播放节奏
                                    if (interval > delay + waitTime) {
                                        sleepTime = (interval - delay - waitTime);

                                        Thread.sleep(sleepTime);
                                        waitTime = 0;
                                    } else {
                                        waitTime = waitTime + delay - interval;
                                        sleepTime = 0;
                                        if (waitTime > 1000) {
                                            waitTime = 0;
                                        }
                                    }
                                    dispatchFrame(deviceUid, channelId, pData, frameLength, type, width, height, flag, 80, tvSec, (byte) reserved, localFlags, yuvBuffer);


                                } catch (Exception e) {
                                    Logger.error(TAG, e.toString());
                                }

                            }
                        }
                    }
                    break;
            }
        }

        /**
         * 发送给回调
         */
        public void dispatchFrame(String did, int channelid,
                                  byte[] data, int datalength, int type, int width,
                                  int height, int flag, int nCodecID, int sec,
                                  byte cPlayBackFlagByte, int flags, byte[] yuvData) {

            // Delivers to each listener whose key contains this thread's "did_0" or "did_10000"
            // key: first the raw frame, then its time, then the decoded YUV.
            entrySet = replayListeners.entrySet();
            for (Map.Entry<String, IAVListener> entry : entrySet) {
                entryKey = entry.getKey();
                if (!entryKey.contains(deviceKey)
                        && !entryKey.contains(decodeKey)) {
                    continue;
                }
                entryListener = entry.getValue();
                entryListener.updateMoreDataAVInfo(did, channelid, data,
                        datalength, type, width, height, flag, nCodecID);
                entryListener.updateMoreDataAVInfoDate(did, channelid, sec,
                        cPlayBackFlagByte);
                entryListener.updateMoreYUVFrame(did, channelid, yuvData, width, height,
                        flags, deviceKey);
            }
        }

    }

	/**
	 * Reads a local recording (a 19-byte file header, then frames of a 28-byte header plus
	 * payload) and feeds the video queue of a VideoDecodeThread and, when enabled, the audio
	 * queue. Through the outer fields it handles stop requests, fast forward and seeks, and holds
	 * back while more than 10 frames are queued. Calls to stopPlayback inside run go to this
	 * class's own method, not the outer one.
	 */
	class LocalPlaybackThread extends Thread 
	{
		private String filePath;
		private FileInputStream localFileStream;
        private byte[] headerBuffer = new byte[28];// 数据头
        private byte[] frameBuffer = new byte[ConstantsCore.lMaxVideoBuff];
        private long readPosition;// 已读取到的文件位置
        private VideoDecodeThread videoThread;
        private LocalAudioPlayThread statusThread;
		private String channelName;

		public LocalPlaybackThread(String channelName, String filePath) 
		{
            this.channelName = channelName;
			this.filePath = filePath;
		}

		public void run() 
		{
                    FileChannel fileChannel = null;
                    try {
                        // 跳过 19 字节的文件头
                        localFileStream = new FileInputStream(filePath);
                        // Skips the file header so reading starts at the first frame header.
                        localFileStream.skip(19L);
                        readPosition = 19;

                        long totalLength = 0;

                        fileChannel = localFileStream.getChannel();
                        totalLength = fileChannel.size();
                        String dch = channelName+"_0";
                        // Video queue of 20 frames; the reader stops adding while more than 10 are
                        // waiting.
                        videoThread = new VideoDecodeThread(dch, channelName, 0, 20);
                        videoThread.start();

                        statusThread = new LocalAudioPlayThread();
                        statusThread.start();

                        while (true) 
                        {
			      // At end of file the loop ends once the decoder has drained its queue; a stop
			      // request during that wait ends playback at once.
			      if (readPosition >= totalLength)
			      {
				    // 文件已读完，等待队列中的帧播放完毕
				    while (videoThread.frameQueue.size() > 0)
				    {
					if (isInit)
					{
					    stopPlayback();
					    isInit = false;
					    return;
					}
					Thread.sleep(20L);
				    }
				    break;
			      }
			      // A stop request closes the file and ends playback before anything else is read.
			      if(isInit)
			      {
				      if(fileChannel != null) 
				      {
					      fileChannel.close();
				      }
				      if(localFileStream != null) 
				      {
					      localFileStream.close();
				      }
				      stopPlayback();
				      return;
			      }

			      // 清空已缓存的音视频
			      while(fastForward && !isInit) 
			      {
				    if(videoThread.frameQueue.size() > 0) 
				    {
					  videoThread.frameQueue.clear();
					  recordHelper.clearAudio();
				    }
				    Thread.sleep(20L);
			      }

			      // A seek rescans from the first frame for the first key frame whose tv_sec is at
			      // or after lastCode. For example lastCode 30 skips every frame before second 30
			      // and every non-key frame, then plays on from the first match.
			      if(lastCode != -1)
			      {
				    // 从文件开头查找时间不早于 lastCode 且类型为 1 的第一帧
				    videoThread.firstFrame = true;
				    videoThread.waitingIFrame = true;
				    // FileInputStream.skip with a negative count moves backwards, here to offset
				    // 19, right after the file header.
				    localFileStream.skip(-readPosition + 19);
				    int position = 19;
				    do 
				    {
					if(position >= totalLength) 
					{
					    break;
					}

					localFileStream.read(headerBuffer);
					RealMediaHeader header = Protocol_APIs.getLocalPlayHead(headerBuffer);
					// A header that fails the length check throws IOException, which ends playback
					// through the catch below.
					checkFrameLength(header);
					if((header.tv_sec < lastCode) || (header.frametype != 1))
					{
						localFileStream.skip(header.media_length);
						position += 28;
						position += header.media_length;
						continue;
					}

					localFileStream.read(frameBuffer, 0, header.media_length);
					position += 28;
					position += header.media_length;

					// 帧类型 1、2 为视频，8 为音频
					if(bufferEnabled) 
					{
					    if((header.frametype == 1) ||
						    (header.frametype == 2)) 
					    {
						videoThread.frameQueue.add(new VideoNodeByLocalPlayBack(header, frameBuffer, header.media_length));
					    } 
					    else if(header.frametype == 8) 
					    {
						recordHelper.addAudio(new LocalAudioNode(frameBuffer, header.media_length, 137));
					    }
					} 
					else if((header.frametype == 1) || 
						(header.frametype == 2)) 
					{
					    videoThread.frameQueue.add(new VideoNodeByLocalPlayBack(header, frameBuffer, header.media_length));
					}
					readPosition = position;
					lastCode = -1;
					// Clearing the previous frame time makes the decoder treat the next frame as a
					// first frame, so the jump in time causes no long sleep.
					videoThread.prevFrameTimeMs = 0;
					break;
				    } 
				    while(true);

				    // 没有找到可跳转的帧，结束播放
				    if(lastCode != -1) 
				    {
					    lastCode = -1;
					    stopPlayback();
					    return;
				    }
			      }

			      // 队列中超过 10 帧时等待播放
			      while(videoThread.frameQueue.size() > 10 && !isInit) 
			      {
				Thread.sleep(20L);
			      }
			      localFileStream.read(headerBuffer);
			      RealMediaHeader header = Protocol_APIs.getLocalPlayHead(headerBuffer);
			      checkFrameLength(header);
			      // frameBuffer is reused for every frame.
			      localFileStream.read(frameBuffer, 0, header.media_length);
			      readPosition += 28L;
			      readPosition += header.media_length;

			      if((header.frametype == 1) ||
				      (header.frametype == 2)) 
			      {
				  videoThread.frameQueue.add(new VideoNodeByLocalPlayBack(header, frameBuffer, header.media_length));
			      } 
			      else if(header.frametype == 8) 
			      {
				  // Audio frames are queued only while buffering is enabled; otherwise they are
				  // read and discarded.
				  if(bufferEnabled) {
				      recordHelper.addAudio(new LocalAudioNode(frameBuffer, header.media_length, 137));
				  }
			      }
			}
                    }
                    catch (Exception ex) 
                    {
                        ex.printStackTrace();
                    } 
                    finally 
                    {
                        if(fileChannel != null) 
                        {
                            try {
                                fileChannel.close();
                                Logger.error("ThreadReadLocalStream", " fc is close ");
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }

                        }
                        if(localFileStream != null) {
                            try {
                                localFileStream.close();
                                Logger.error("ThreadReadLocalStream", " fileInputStream is close ");
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
		    // Also reached after a normal end of file or an exception; stopPlayback can safely run
		    // more than once.
		    stopPlayback();
		}

		    private void checkFrameLength(RealMediaHeader header) throws IOException
		    {
			// Keeps media_length within frameBuffer so the read into it cannot overrun.
			if(header == null || header.media_length < 0 || header.media_length > frameBuffer.length)
			{
			    throw new IOException("invalid frame length");
			}
		    }

		    /**
		     * Stops both child threads and clears the outer audioListener, so getPlayState reports
		     * idle and startPlayerThread can start again.
		     */
		    public void stopPlayback() 
		    {
			if(videoThread != null) {
				videoThread.stopRunning();
			}
			if(statusThread != null) {
				statusThread.stopRunning();
			}

			audioListener = null;
			videoThread = null;
			statusThread = null;
		    }
	}

//	用于对接电话声音 的线程
	class TalkSendThread extends Thread 
	{

		private AudioRecord audioRecord;
		public volatile boolean running = true;
		private boolean recording = true;
		public boolean aecEnabled = false;
		public boolean agcEnabled = true;
		private int sessionHandle = -1;

		public TalkSendThread() 
		{

		}

		public void run() 
		{

			int lenth = 0;
			int ps[] = new int[1];
			// Holds two encoded 160-byte halves before sending on the echo-cancelling path.
			byte[] buf = new byte[320];
			int count = 0;

			while (running)
			{
				if (!audioReady)
				{
					try 
					{
						Logger.error("core_", "send audio sleep");
						Thread.sleep(1000);
						continue;
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}

				// Capture needs the flag from setAudioCaptureEnabled, a recorder from
				// startRecording and a buffer from startAudioSession.
				if (audioCaptureEnabled && audioRecord != null && audioBuffer3 != null) 
				{
				    audioRecord.read(audioBuffer3, 0, audioBuffer3.length);

				    if (aecEnabled && agcEnabled) 
				    {
					// With apm null the block is read and dropped, and the loop goes on.
					if (apm == null) 
					{
					    continue;
					}
					byte[] tmp = audioBuffer3;
					// 160 samples are the 320 bytes of the capture buffer used on this path.
					short[] nearend = new short[160];
					ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(nearend);

					apm.SetStreamDelay(30);
					apm.ProcessCaptureStream(nearend, 0);
					// The processed samples are written back into the capture buffer in the same
					// byte order.
					ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(nearend);
					count++;
				    }

				    lenth = audioBuffer3.length;
				    byte[] buf2 = new byte[lenth];
				    int s2 = 16;
				    // 按 10^0.2 倍放大音量
				    double lb_volumn = Math.pow(10,0.2);
				    amplifyPcm(audioBuffer3, audioBuffer3.length, buf2, s2, lb_volumn);
				    byte[] buf1 = new byte[audioBuffer3.length];

				    // G.711 gives one byte per 16-bit sample, so a 320-byte block encodes to 160
				    // bytes; ps[0] receives the encoded length.
				    AdpcmCodec.G711U_AudioEncode(buf1, ps, buf2, lenth);

				    TalkHeader talk = new TalkHeader();
					
					if (aecEnabled && agcEnabled) 
					{
					    // 每两包 160 字节合并后发送
					    if (count == 1 || count == 2) {
						System.arraycopy(buf1, 0, buf, (count - 1) * 160, 160);
						if (count == 2) {
						    count = 0;
						    byte[] b1 = talk.getData(buf, buf.length);
                                                    if (sessionHandle > -1) 
                                                    {
                                                        PPCS_APIs.PPCS_Write(sessionHandle, (byte) 3, b1, b1.length);
                                                    }
						}
					    } else {
						count = 0;
					    }
					} 
					else
					{
                                            // Without echo cancellation every block is sent alone
                                            // using the encoder's output length; a 640-byte block
                                            // gives 320 bytes.
                                            byte[] b1 = talk.getData(buf1, ps[0]);
                                            if (sessionHandle > -1) 
                                            {
                                                PPCS_APIs.PPCS_Write(sessionHandle, (byte) 3, b1, b1.length);
                                            }
					}
				}
			}
			releaseAudioRecord();
		}
		
		
		
		/**
		 * Scales 16-bit little-endian samples by lb_vol and clamps them to the short range. For
		 * example 30000 times 1.585 is 47549 and is clamped to 32767. Only bits 16 is handled,
		 * other values leave the output untouched, and it always returns 0.
		 */
		public int amplifyPcm(byte[] pcm, int length, byte[] volumedPcm, int bits, double lb_vol) 
		{

			int ret = 0;
			int vol;
			if (16 == bits)	// 16 bits
			{
				for (int index = 0; index < length; index += 2)
				{
					short buf = readShortLE(pcm,index);
					vol = (int) (buf * lb_vol);

					if (vol > Short.MAX_VALUE)
						vol = Short.MAX_VALUE;
					else if (vol < Short.MIN_VALUE)
						vol = Short.MIN_VALUE;

					volumedPcm[index] = (byte) (vol & 0xFF);
					volumedPcm[index + 1] = (byte) (vol >> 8 & 0xFF);
				}
			}

			return ret;
		}
		private short readShortLE(byte[] b, int pos)
		{
			// Low byte unsigned, high byte with its sign, so the short keeps its sign.
			return (short) ((0x00ff & b[pos]) | (b[pos + 1] << 8));
		}

		/**
		 * Creates and starts an 8 kHz mono 16-bit recorder on the microphone source, replacing the
		 * field.
		 */
		public synchronized void startRecording() 
		{
			int bufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
			Logger.error("core_", "send audio bufferSize:" + bufferSize);
			audioRecord.startRecording();
		}
		
		/**
		 * With aec true the voice-communication source is used instead of the plain microphone.
		 */
		public synchronized void startRecording(boolean aec) 
		{
			int bufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

			int source = (!aec)?MediaRecorder.AudioSource.MIC:MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			audioRecord = new AudioRecord(source, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
			Logger.error("core_", "send audio bufferSize:" + bufferSize);
			audioRecord.startRecording();
		}

		/**
		 * Synchronized with startRecording so a release cannot overlap creation; a failing stop or
		 * release is only logged.
		 */
		public synchronized void releaseAudioRecord() 
		{
			if (audioRecord != null) 
			{
				try 
				{
					
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;

				} catch (Exception ex) 
				{
					Logger.error("core_", "releaseAudioRecord fail");
				}
			}
		}

	}
    private static final int MODE_LIVE = 0;
    private static final int MODE_PLAYBACK = 1;
    private static final byte[] DEFAULT_BYTES;
    private static int sCounter;
    private Class reflectClass;
    private Method reflectMethod;
    private boolean speakPaused = false;

    /** 音视频数据分发 */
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
        private long m_lCurrentFramenTime;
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
        /** 数据类型，默认 -1 */
        private byte dataType = -1;
        /**
         * Set by the seek command (405). processFrame then drops frames until a key frame with a
         * new position id arrives, and the run loop resumes the device's sending.
         */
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
        private String channelTwoKey;
        private String channelThreeKey;
        private String channelFourKey;
        private String channelFiveKey;
        private String deviceUid;
        private int channel;
        private int location;
        private String decoderKey;
        private ConcurrentHashMap<String, IAVListener> avListenerMap;
        private IAVListener lastListener;

        /**
         * mLen is the queue capacity, location the decoder slot and listenerKey the key of one
         * extra listener looked up only here. With no session for the uid, the task is marked
         * stopped and its loop never runs.
         */
        public AvDispatchTask(String id, String deviceUid, int channel, int mLen, int location, String listenerKey) {
            decoder = new FrameSink(mLen);
            deviceKey = new String(id);
            channelTwoKey = deviceUid + "_10002";
            channelThreeKey = deviceUid + "_10003";
            channelFourKey = deviceUid + "_10004";
            channelFiveKey = deviceUid + "_10005";
            this.deviceUid = new String(deviceUid);
            this.channel = channel;
            this.location = location;
            decoderKey = String.valueOf(location);
            key = deviceKey;
            did = this.deviceUid;
            m_nServerChannel = channel;
            m_nLocation = location;
            final DeviceSession mP2PVO = P2PNewDev.this.devices.get(deviceUid);
            if (mP2PVO == null) {
                running = false;
                Logger.error("FIFODecode", "p2pvo is null");
                return;
            }
            // The same map object as the session's, so later listener changes are seen.
            this.avListenerMap = mP2PVO.avListeners;
            avListener = avListenerMap;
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
                    if (decoder.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    // Before continuous play, frames are taken one at a time until a key frame can
                    // be decoded; syncBlocked forces the same wait again.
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
                            // After the first key frame the loop waits for more than 3 queued
                            // frames (8 with frameSeen) before playing continuously.
                            if (decoder.size() > (frameSeen ? 8 : 3)) {
                                firstFrame = false;
                            } else {
                                Thread.sleep(20);
                                continue;
                            }
                        }
                    }
                    // Playback flow control: at 100 queued frames or more the device is asked to
                    // pause, at 30 or fewer to resume. After a seek it resumes at once, and
                    // sub-channels other than channel 0 never pause while sync is on.
                    if (1 == playMode) {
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
                        // A user pause keeps the queue and just stops taking frames.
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
            // Runs once the loop ends or is interrupted. Only the H.265 decoder of this slot is
            // freed here.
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
        private int mediaType;
        private long startTime, lastFrameTime, lastCheckTime;
        private int audioTrack = 0;
        private int videoCount = 0;
        private int audioCount = 0;
        private long curTime = 0;

        /**
         * Deletes the H.265 decoder of this slot when ConstantsCore marks it as created, and
         * clears the mark only when deletion reports 0.
         */
        private void releaseDecoder() {
            if (-1 != ConstantsCore.m_nInitH265DecoderMore[location]) {
                if (0 == HWH265_APIs.delete(location)) {
                    ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                    Logger.error(TAG, "FIFODecode 销毁H265解码器：" + deviceKey + "  " + location);
                }
            }
        }

        /**
         * Writes the raw frame to at most one recording. Multi-channel recording comes first, then
         * the single StreamRecorder set by setLocalPlaybackFile, then the startRecord file. A
         * frame matching none of them resets the clock, so the next recorded frame starts again at
         * 90000.
         */
        private void dispatchFrame(RealMediaHeader rmh, byte[] rawFrameData, int len) {
            if (isOnline && deviceUid.equals(currentDid) && channelDecoders != null) {
                StreamRecorder recorder = channelDecoders.get(rmh.channel);
                if (recorder != null) {
                    recorder.writeVideoFrame(rmh, rawFrameData, len, (1 == playMode));
                }
            } else if (recording && deviceUid.equals(lastStatus) && rmh.channel == currentChannel && channelInfo != null) {
                channelInfo.writeVideoFrame(rmh, rawFrameData, len, (1 == playMode));
            } else if (recording && deviceUid.equals(currentDid) && rmh.channel == P2PNewDev.this.channel) {
                // the record file is opened on the first key frame
                if (!isPaused && rmh.frametype == 1 && !TextUtils.isEmpty(recordPath)) {
                    isPaused = true;
                    recordStream = RecordFileWriter.openRecordFile(recordPath);
                }
                if (isPaused) {
                    if (1 == playMode) {
                        // With playMode 1, tv_msec is in milliseconds. Otherwise it is
                        // divided by 1000, so it is read as microseconds. Either way tv_sec=10
                        // with 250 ms (or 250000) gives curTime 10250.
                        curTime = rmh.tv_sec * 1000L + rmh.tv_msec;
                    } else {
                        curTime = rmh.tv_sec * 1000L + rmh.tv_msec / 1000L;
                    }
                    // presentation time on a 90 kHz clock
                    if (0 == prevTime) {
                        pendingFrames = 90000;
                    } else {
                        pendingFrames += (int) (curTime - prevTime) * 90;
                    }
                    if (rmh.codec_id == 78) {
                        if (1 == playMode) {
                            // In playback tv_msec is multiplied by 1000, so the header always gets
                            // microseconds.
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0, pendingFrames, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
                        } else {
                            Logger.info("core_", "recording frameno:" + rmh.frameno + " frameType:" + rmh.frametype + " showVideoTime:" + pendingFrames + " tv_sec:" + rmh.tv_sec + " tv_msec:" + rmh.tv_msec);
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0, pendingFrames, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
                        }
                    } else if (rmh.codec_id == 80) {
                        if (1 == playMode) {
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 4, pendingFrames, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
                        } else {
                            Logger.info("core_", "recording frameno:" + rmh.frameno + " frameType:" + rmh.frametype + " showVideoTime:" + pendingFrames + " tv_sec:" + rmh.tv_sec + " tv_msec:" + rmh.tv_msec);
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 4, pendingFrames, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
                        }
                    }
                    prevTime = curTime;
                    if (frameBuffer != null) {
                        RecordFileWriter.writeLocked(recordStream, frameBuffer, rawFrameData);
                    }
                }
            } else {
                prevTime = 0;
            }
        }
		private int m_nTvSec;
		private int m_nTvMsec;
		private int m_nFrametype;
		private int m_nYuvSize;
		private int m_nMediaLength;
		private int m_nTimeUsed;
		private long m_lSeekTimeSave;
		private long m_lAlarmStartTime;
		private long m_lCurrentTime;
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
		private int m_retdata = -1;
		private Integer spsOffset = new Integer(0);
		private Integer spsLength = new Integer(0);
		private Integer spsExtra = new Integer(0);
		private int[] intSPS = new int[3];
		private int m_nIndexFrame = 0;
		private int failedDecodeFrame = 0;
		private boolean doubleSleep = false;
		boolean isReceTwoVideo = false;
		private String key;
		private String streamName;
		private String did;
		private int m_nServerChannel;
		private int m_nLocation;
		private ConcurrentHashMap<String, IAVListener> listeners;

		/**
		 * Example: header length 5000 with 4000 bytes received and a large array gives 4000. A
		 * null array gives 0, so nothing is decoded.
		 */
		private int boundedMediaLength(int mediaLength, byte[] data, int recvLen) {
			int limit = Math.min(recvLen, data == null ? 0 : data.length);
			return Math.min(mediaLength, limit);
		}

		/**
		 * Handles one received frame: it is first passed to dispatchFrame, then may be dropped,
		 * held back for channel sync, decoded and paced by sleeping before dispatchAvData.
		 * This runs on the dispatch task's own thread, so every sleep or wait here stalls only
		 * this channel's queue.
		 */
		private void processFrame(RealMediaHeader mediahead, byte[] mData, int mRevLens) {
			dispatchFrame(mediahead, mData, mRevLens);
			
			this.m_nTvSec = mediahead.tv_sec;
			this.m_nTvMsec = mediahead.tv_msec;
			this.m_nFrametype = mediahead.frametype;
			
			String tmpFlag = Integer.toHexString(mediahead.sync_code);
			
			// Live decoding only accepts the "ff0001a5" sync code and playback only "ff0001a6";
			// other frames are still recorded above but are not decoded.
			if((P2PNewDev.this.playMode == 0 && "ff0001a6".equalsIgnoreCase(tmpFlag)) || ( 1 == P2PNewDev.this.playMode && "ff0001a5".equalsIgnoreCase(tmpFlag)))
			{
				return;
			}
			
			if(1 == P2PNewDev.this.playMode){
				m_lCurrentFramenTime = this.m_nTvMsec + this.m_nTvSec * 1000L;
				
				// Multi-channel sync during playback. Channel 0 sets the shared mainFrameTime and
				// wakes sub-channels waiting in connTimeMap; each sub-channel compares its frame
				// time with mainFrameTime against syncThreshold.
				if(P2PNewDev.this.isReconnecting && !this.pausedByBuffer){
					if(mediahead.channel == 0){
						P2PNewDev.this.mainFrameTime = m_lCurrentFramenTime;
						try{
							if(P2PNewDev.this.connTimeMap.size() > 0){
								
								boolean flag = false;
								Iterator<Map.Entry<Integer, Long>> it = P2PNewDev.this.connTimeMap.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<Integer, Long> entry = it.next();
									long time = entry.getValue().longValue();
									int key0 = entry.getKey().intValue();
									Logger.error("core_", "sync 开始遍历 主:"+P2PNewDev.formatClockMillis(P2PNewDev.this.mainFrameTime) + "子:"+P2PNewDev.formatClockMillis(time));
									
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
								// connTimeMap is cleared only when some task was woken; otherwise
								// the waiting entries stay.
								if(flag){
									P2PNewDev.this.connTimeMap.clear();
								}
							}
						}catch(Exception e){
							Logger.error("core_", "sync e:"+e);
						}
					}
					if(mediahead.channel != 0){
						// Sub-channel frames that arrive before channel 0 has played anything are
						// dropped.
						if(P2PNewDev.this.mainFrameTime == 0L){
							Logger.error("core_", "sync 主通道还没开始播放子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						
						// A sub-channel frame more than syncThreshold older than channel 0 is
						// dropped so that channel catches up.
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime > syncThreshold){
							Logger.error("core_", "sync 子通道视频在前主:"+P2PNewDev.formatClockMillis(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						// A sub-channel frame more than syncThreshold newer than channel 0 records
						// its time and blocks this task until channel 0 gets close.
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime < -syncThreshold){
							Logger.error("core_", "sync 子通道视频在后 < -2000 主:"+P2PNewDev.formatClockMillis(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
							P2PNewDev.this.connTimeMap.put(mediahead.channel, m_lCurrentFramenTime);
							// 视频主动让步
							try {
								synchronized (this) {
									// Blocks this dispatch thread until channel 0 calls notify on
									// this task while draining connTimeMap. Nothing else in this
									// method wakes it. An interrupt here becomes a
									// RuntimeException.
									this.wait();
								}
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
						}
					}
				}else if(this.pausedByBuffer){
					
					// After a seek, channel 0 clears the shared time so sub-channels wait for its
					// first post-seek frame.
					if(mediahead.channel == 0){
						P2PNewDev.this.mainFrameTime = 0L;
					}
					// A frame whose reserved[0] position id equals the last one seen comes from
					// before the seek, so the whole queue is emptied.
					if(dataType == mediahead.resevered[0]){
						decoder.clear();
						return;
					}
					// Playback resumes only at a key frame with a new position id.
					if(this.m_nFrametype != 1){
						return;
					}
					Logger.error("core_", "sync seek free channel:" + this.m_nServerChannel + "CurrentFramenTime:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
					dataType = mediahead.resevered[0];
					this.pausedByBuffer = false;
					this.m_lLastFrameTime = 0L;
					if(mediahead.channel == 0){
						P2PNewDev.this.mainFrameTime = m_lCurrentFramenTime;
						// Channel 0's first frame after the seek ends the seek state for the whole
						// object.
						P2PNewDev.this.isRecording = false;
					}
					
					if(P2PNewDev.this.isReconnecting && mediahead.channel != 0){
						if(P2PNewDev.this.mainFrameTime == 0L){
							Logger.error("core_", "sync seek free 主通道还没开始播放子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime > syncThreshold){
							Logger.error("core_", "sync seek free 子通道视频在前主:"+P2PNewDev.formatClockMillis(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
							isReceTwoVideo = true;
							return;
						}
						if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime < -syncThreshold){
							Logger.error("core_", "sync seek free 子通道视频在后 < -2000 主:"+P2PNewDev.formatClockMillis(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
							P2PNewDev.this.connTimeMap.put(mediahead.channel, m_lCurrentFramenTime);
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
				
				// The position id is passed to listeners with every delivered frame.
				dataType = mediahead.resevered[0];
				
				// Once synced, sub-channel frames outside plus or minus syncThreshold of channel 0
				// are dropped rather than waited for.
				if(P2PNewDev.this.isReconnecting && mediahead.channel != 0){
					if(P2PNewDev.this.mainFrameTime == 0L){
						Logger.error("core_", "sync after seek 主通道还没开始播放子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
						return;
					}
					
					if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime > syncThreshold){
						Logger.error("core_", "sync after seek 子通道视频在前主:"+P2PNewDev.formatClockMillis(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
						return;
					}
					if(P2PNewDev.this.mainFrameTime - m_lCurrentFramenTime < -syncThreshold){
						Logger.error("core_", "sync after seek 子通道视频在后 < -2000 主:"+P2PNewDev.formatClockMillis(P2PNewDev.this.mainFrameTime)+ "子:"+P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
						return;
					}
				}
			}
			else
				m_lCurrentFramenTime = this.m_nTvMsec / 1000L + this.m_nTvSec * 1000L;
			
			m_lSeekTimeSave = (m_lCurrentTime = System.currentTimeMillis()) - m_lAlarmStartTime;

			int codecId = mediahead.codec_id;
			if (codecId == 80) {
				// With no decoder in this slot, frames are dropped until a key frame provides the
				// SPS needed to create one.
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
						// Unparseable or zero sizes fall back to 1920x1080 so a decoder can still
						// be created.
						if (this.spsSize[0] <= 0 || this.spsSize[1] <= 0) {
							this.spsSize[0] = 1920;
							this.spsSize[1] = 1080;
							Logger.warn("core_", "dataSize <= 0 resize 1920:1080");
						}
						// The slot's decoder is created at the SPS size and rebuilt when a key
						// frame reports a new size.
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
					
					// A non-key, non-smart-P frame whose number does not follow the last decoded
					// one is dropped. Dropped frames do not update the last number, so for example
					// after frame 10, frames 12, 13 and onward are all dropped until the next key
					// frame.
					if (mediahead.frameno != this.m_nLastFrameNo + 1 && this.m_nFrametype != 1 && !mediahead.frameTypeSmartP && this.m_nLastFrameNo != 0) {
						Logger.error("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + this.m_nLastFrameNo + "cur frameno:" + mediahead.frameno + "frametype:" + mediahead.frametype + "key:" + this.key);
						return;
					}

					// aov
					if (P2PNewDev.this.isBackPlayback && P2PNewDev.this.lastActivityTime > 0L && P2PNewDev.this.lastActivityTime - this.m_lCurrentFramenTime > 5000L) {
						Logger.warn("core_", "aov 定位后丢帧:" + this.m_lCurrentFramenTime);
						onEvent("aovSeekTime - CurrentFramenTime > 5 * 1000");
						return;
					}
					P2PNewDev.this.lastActivityTime = 0L;

					// The loop runs at most once, with the length bounded by what was received.
					for (int i = boundedMediaLength(mediahead.media_length, mData, mRevLens); i > 0; i = 0) {
						try {
							if (this.m_nCurWidth <= 0) {
								return;
							}
							if (this.m_nCurHeight <= 0) {
								return;
							}
							// Implausible sizes are cut back to 1920x1080 before the YUV buffer is
							// sized.
							if ((this.m_nCurWidth > 19200) || (this.m_nCurHeight > 10800)) {
								this.m_nCurWidth = 1920;
								this.m_nCurHeight = 1080;
							}
							// YUV 4:2:0 takes 1.5 bytes per pixel; 1920x1080 gives 3110400.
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
							if ((this.m_nCurWidth != this.arr_DataSize[0]) || (this.m_nCurHeight != this.arr_DataSize[1])) {
								Logger.verbose(logTag,
										"retH265 yuv width or height is chang: " + this.m_nCurWidth + " "
												+ this.m_nCurHeight + " " + this.arr_DataSize[0] + " "
												+ this.arr_DataSize[1] + " " + this.key);
								this.m_nCurWidth = this.arr_DataSize[0];
								this.m_nCurHeight = this.arr_DataSize[1];
							}
							// Frames flagged to be ignored are still decoded but are neither paced
							// nor delivered.
							if (mediahead.frameTypeIgnore) {
								return;
							}
							this.m_lDecodedTime = System.currentTimeMillis();
							// The wanted sleep is the recorded gap between this frame and the last
							// delivered one; a gap of 0 or less counts as 40 ms.
							if (this.m_lLastFrameTime != 0L) {
								this.m_nSleepTime = (int) (this.m_lCurrentFramenTime - this.m_lLastFrameTime);
								Logger.verbose("core_", "m_nSleepTime:" + this.m_nSleepTime);
								if (this.m_nSleepTime <= 0) {
									this.m_nSleepTime = 40;
								}
							}

							// At normal speed, the first frame or a long recorded gap (1000 ms or
							// more live, 6000 ms or more in playback) is shown after 40 ms instead
							// of stalling.
							if (!P2PNewDev.this.isBackPlayback && (this.m_lLastFrameTime == 0L
									|| (P2PNewDev.this.playMode == 0 && this.m_nSleepTime >= 1000)
									|| (1 == P2PNewDev.this.playMode && this.m_nSleepTime >= 6000))) {
								if (P2PNewDev.this.currentPlaybackSpeed == 1) {
									Logger.verbose("core_", "playbackSpeed:1 m_nSleepTime:40");
									this.m_nSleepTime = 40;
								}
							}
							if (!P2PNewDev.this.isBackPlayback && this.m_nSleepTime > 8000 && P2PNewDev.this.currentPlaybackSpeed > 1) {
								this.m_nSleepTime = 40;
							}
							// At normal speed a break in frame numbers also resets the wait to 40
							// ms and clears the carried overrun.
							if (!P2PNewDev.this.isBackPlayback && mediahead.frameno != this.m_nLastFrameNo + 1 && P2PNewDev.this.currentPlaybackSpeed == 1) {
								this.m_nSleepTime = 40;
								this.m_nRemainTime = 0;
							}
							
							this.m_nLastFrameNo = mediahead.frameno;
							this.m_lLastFrameTime = this.m_lCurrentFramenTime;
							// Time spent since the last frame, minus the sleep already taken;
							// values out of range, or no start time, count as 40 ms.
							this.m_nTimeUsed = (int) (this.m_lDecodedTime - this.m_lStartTime - this.m_nReSleepTime);
							if ((this.m_nTimeUsed > 1000) || (this.m_lStartTime == 0L) || (this.m_nTimeUsed <= 0)) {
								this.m_nTimeUsed = 40;
							}
							// With frameSeen, the first-frame phase clears the start time, which
							// forces the next frame's time used to 40 ms.
							if (P2PNewDev.this.frameSeen && this.firstFrame) {
								this.m_lStartTime = 0L;
							} else {
								this.m_lStartTime = System.currentTimeMillis();
							}
							Logger.verbose("H265_", "m_nSleepTime:" + this.m_nSleepTime + " nTimeUsed:" + this.m_nTimeUsed
									+ " m_nRemainTime:" + this.m_nRemainTime + " sleep m_nReSleepTime: " + this.m_nReSleepTime
									+ " m_nReSleepTime / playbackSpeed:" + (this.m_nReSleepTime / P2PNewDev.this.currentPlaybackSpeed)
									+ " channel:" + this.m_nServerChannel + " type:" + this.m_nFrametype + "size:" + this.decoder.size()
									+ " no:" + mediahead.frameno + " type:" + mediahead.frametype);

							if (P2PNewDev.this.playMode == 0) {
								// When more than 15 frames are queued (30 when frameSeen is
								// set), pacing is skipped so the backlog drains.
								if (this.decoder.size() > (P2PNewDev.this.frameSeen ? 30 : 15)) {
									this.m_nRemainTime = 0;
									this.m_nReSleepTime = 0;
								} else if (this.m_nSleepTime > this.m_nTimeUsed + this.m_nRemainTime) {
									this.m_nReSleepTime = this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime;
									if (P2PNewDev.this.frameSeen && P2PNewDev.this.isVideoOn && this.decoder.size() <= 3 && !this.doubleSleep) {
										Logger.verbose("live_H264_", "doubleSleep:" + this.doubleSleep);
										this.doubleSleep = true;
									}
									if (P2PNewDev.this.frameSeen && P2PNewDev.this.isVideoOn && this.decoder.size() >= 6 && this.doubleSleep) {
										Logger.verbose("live_H264_", "doubleSleep:" + this.doubleSleep);
										this.doubleSleep = false;
									}
									if (this.doubleSleep) {
										this.m_nReSleepTime *= 2;
									}
									Thread.sleep(this.m_nReSleepTime);
									this.m_nRemainTime = 0;
								} else {
									// Work that outran the gap is carried forward and shortens the
									// next sleep.
									this.m_nRemainTime = this.m_nTimeUsed + this.m_nRemainTime - this.m_nSleepTime;
									this.m_nReSleepTime = 0;
								}
							} else {//back
								// Playback pacing. In back playback, recorded gaps of 900 ms or
								// more are replaced by a fixed step (1000 ms, or 250 ms when
								// playmodeSpeed is 1 or the speed is 4); otherwise the sleep is
								// divided by the speed. For example at speed 2, a 40 ms gap with
								// 10 ms used sleeps 15 ms.
								if (this.m_nSleepTime > this.m_nTimeUsed + this.m_nRemainTime) {
									if (P2PNewDev.this.isBackPlayback && this.m_nSleepTime >= 900) {
										int interval;
										if (P2PNewDev.this.playmodeSpeed != 1 && P2PNewDev.this.currentPlaybackSpeed != 4) {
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
										this.m_nReSleepTime = (this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime) / P2PNewDev.this.currentPlaybackSpeed;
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
									// Carried overrun above 1000 ms is dropped so one slow frame
									// cannot make later frames run ahead.
									if (this.m_nRemainTime > 1000) {
										this.m_nRemainTime = 0;
									}
								}
							}
							dispatchAvData(this.did, this.m_nServerChannel, this.m_nCurWidth, this.m_nCurHeight,
									this.m_nTvSec, this.m_nIndexFrame, this.m_byDataDecodeSEND);
						} catch (Exception localException1) {
							Logger.error(logTag, localException1.toString());
						}
					}
				}
			} else if (codecId == 78) {
				// After a failed decode, frames are skipped until the next key frame.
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
						// Sizes from the SPS that are missing or too large are replaced by
						// 1920x1080.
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
						if (P2PNewDev.this.isBackPlayback && P2PNewDev.this.lastActivityTime > 0L && P2PNewDev.this.lastActivityTime - this.m_lCurrentFramenTime > 5000L) {
							Logger.verbose("core_", "aov 定位后丢帧:" + this.m_lCurrentFramenTime);
							onEvent("264_ovSeekTime - CurrentFramenTime > 5 * 1000");
							return;
						}
						P2PNewDev.this.lastActivityTime = 0L;

						int j = this.m_nCurWidth * this.m_nCurHeight * 3 / 2;
						this.m_nYuvSize = j;
						if (this.m_byDataDecodeSEND.length != j) {
							this.m_byDataDecodeSEND = new byte[j];
						}
						// For this decoder 1 means success; any other value waits for a key frame.
						// After more than five failures in a row, every further failure rebuilds
						// the decoder at 640x360 until one succeeds.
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
						// The decoder's reported size is used from here on.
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
						// Fixed back-playback step used for long gaps, 1000 ms unless changed to
						// 250 below.
						int interval = 1000;
						if (!P2PNewDev.this.isBackPlayback && (this.m_lLastFrameTime == 0L
								|| (P2PNewDev.this.playMode == 0 && this.m_nSleepTime >= 1000)
								|| (1 == P2PNewDev.this.playMode && this.m_nSleepTime >= 6000))) {
							if (P2PNewDev.this.currentPlaybackSpeed == 1) {
								this.m_nSleepTime = 40;
							}
						}
						if (!P2PNewDev.this.isBackPlayback && this.m_nSleepTime > 8000 && P2PNewDev.this.currentPlaybackSpeed > 1) {
							this.m_nSleepTime = 40;
						}
						if (!P2PNewDev.this.isBackPlayback && mediahead.frameno != this.m_nLastFrameNo + 1 && P2PNewDev.this.currentPlaybackSpeed == 1) {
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
						if (P2PNewDev.this.frameSeen && this.firstFrame) {
							this.m_lStartTime = 0L;
						} else {
							this.m_lStartTime = System.currentTimeMillis();
						}

						if (P2PNewDev.this.playMode == 0) {
							// The same pacing as the H.265 branch; above 15 queued frames (30 with
							// frameSeen) pacing is skipped so the backlog drains.
							if (this.decoder.size() <= (P2PNewDev.this.frameSeen ? 30 : 15)) {
								int usedTotal = this.m_nTimeUsed + this.m_nRemainTime;
								if (this.m_nSleepTime > usedTotal) {
									this.m_nReSleepTime = this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime;
									if (P2PNewDev.this.frameSeen && P2PNewDev.this.isVideoOn && this.decoder.size() <= 3 && !this.doubleSleep) {
										Logger.verbose("live_H264_", "doubleSleep:" + this.doubleSleep);
										this.doubleSleep = true;
									}
									if (P2PNewDev.this.frameSeen && P2PNewDev.this.isVideoOn && this.decoder.size() >= 6 && this.doubleSleep) {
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
							// Same back-playback rules as the H.265 branch.
							int usedTotal = this.m_nTimeUsed + this.m_nRemainTime;
							if (this.m_nSleepTime > usedTotal) {
								if (P2PNewDev.this.isBackPlayback && this.m_nSleepTime >= 900) {
									if (P2PNewDev.this.playmodeSpeed == 1 || P2PNewDev.this.currentPlaybackSpeed == 4) {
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
									this.m_nReSleepTime = (this.m_nSleepTime - this.m_nTimeUsed - this.m_nRemainTime) / P2PNewDev.this.currentPlaybackSpeed;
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
						dispatchAvData(this.did, this.m_nServerChannel, this.m_nCurWidth, this.m_nCurHeight,
								this.m_nTvSec, this.m_nIndexFrame, this.m_byDataDecodeSEND);
					} else {
						onEvent("264_m_width <= 0 || m_height <= 0");
					}
				}
			}
		}
        private ConcurrentHashMap<String, IAVListener> avListener;
        private IAVListener listener,
                channelTwoListener, channelThreeListener, channelFourListener, channelFiveListener;

        /**
         * 把一帧数据分发给所有监听者
         *
         * @param chnid 通道id
         */
        public final void dispatchAvData(String did, int chnid, int h264Width, int h264Height, int type, int cmd, byte[] pData) {
            // Delivers one decoded frame: the session listeners under this channel's key and the
            // four fixed "_10002" to "_10005" keys are looked up on every frame, plus the listener
            // captured in the constructor. Each gets the time with the position id, then the YUV.
            if (!running) {
                Logger.error("core_", "\u7ebf\u7a0b\u9500\u6bc1 updateAllDate\u4e0d\u518d\u6267\u884c");
                return;
            }
            listener = avListener.get(deviceKey);
            channelTwoListener = avListener.get(channelTwoKey);
            channelThreeListener = avListener.get(channelThreeKey);
            channelFourListener = avListener.get(channelFourKey);
            channelFiveListener = avListener.get(channelFiveKey);
            if (listener != null) {
                //正常数据
                Logger.verbose("core_", "sync updateAllDate channel:" + chnid + " time:" + P2PNewDev.formatClockMillis(m_lCurrentFramenTime));
                listener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                listener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.error("core_", "listener null" + deviceKey);
            }

            if (null != channelTwoListener) {
                channelTwoListener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                channelTwoListener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake1 null:");
            }

            if (null != channelThreeListener) {
                channelThreeListener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                channelThreeListener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake2 null:");
            }

            if (null != channelFourListener) {
                channelFourListener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                channelFourListener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake3 null:");
            }

            if (null != channelFiveListener) {
                channelFiveListener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                channelFiveListener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake4 null:");
            }
            if (null != lastListener) {
                lastListener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                lastListener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            }
        }

        /**
         * Hook called with diagnostic text on decode events; it does nothing here.
         */
        protected void onEvent(String did) {
        }
    }

    /**
     * Plays live and playback audio from streamAudioBuffer, whose items are a 32-byte header plus
     * payload. Each frame is first written to any active recording. While autoReconnect is true it
     * is only paced in playback and not decoded; otherwise it is filtered by seek state and
     * channel and decoded through the live AudioTrack.
     */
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
            // Audio left over from before the thread started is discarded.
            streamAudioBuffer.clear();//清空解码缓冲区，从头开始音频播放
            RealMediaHeader realMediaHeader = new RealMediaHeader();
            boolean isFirstFrame = true;
            byte[] data = null;
            int nAudioCodecID;
            int value = 0;
            while (playing) {
                if (streamAudioBuffer.isEmpty()) {
                    // Polls every 20 ms for about 2 s after the last data (100 empty polls), then
                    // every second.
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
                data = streamAudioBuffer.poll();
                // 取到数据后重新计算空闲次数
                value = 0;
                if (data != null && data.length >= 32) {
                    // The track is created on the first frame; if that fails it is retried on the
                    // next one.
                    if (isFirstFrame) {
                        Logger.error(TAG, "--initAudioDev(.)=");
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
                    if (autoReconnect) {
                        if (1 == playMode) {
                            long curTimeMillis = realMediaHeader.tv_msec + realMediaHeader.tv_sec * 1000L;
                            long diff = curTimeMillis - lastAudioTime;
                            // Playback audio is paced by its recorded spacing: a gap from 1 to
                            // 1000 ms is slept, anything else only resets the reference time.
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
                        if (lastPosId == realMediaHeader.resevered[0]) {
                            streamAudioBuffer.clear();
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

        /**
         * Writes one audio frame to whichever recording is active, in the same order as the video
         * writer: multi-channel, the single StreamRecorder, then the startRecord file (only once
         * the video path has opened it and recordEnabled is true). The audio clock starts at 90000
         * and adds 90 per millisecond, separately from video.
         */
        private void writeRecordFrame(RealMediaHeader realMediaHeader, byte[] rawBuf, int nAudioDataSize) {
            if (isOnline && null != channelDecoders) {
                StreamRecorder decoderPointer = channelDecoders.get(realMediaHeader.channel);
                if (null != decoderPointer) {
                    decoderPointer.writeAudioFrame(realMediaHeader, rawBuf, nAudioDataSize, 1 == playMode);
                }
            }
            else if (recording && realMediaHeader.channel == currentChannel && null != channelInfo) {
                channelInfo.writeAudioFrame(realMediaHeader, rawBuf, nAudioDataSize, 1 == playMode);
            }
            // 写入本地文件进行录像
            else if (recording && isPaused && recordEnabled && realMediaHeader.channel == channel) {
                // Playback tv_msec is in milliseconds and live tv_msec in microseconds; both give
                // curTimeMs in milliseconds.
                if (1 == playMode) {
                    // 回放
                    curTimeMs = realMediaHeader.tv_msec + realMediaHeader.tv_sec * 1000L;
                } else {
                    // 直播
                    curTimeMs = realMediaHeader.tv_msec / 1000L + realMediaHeader.tv_sec * 1000L;
                }
                if (lastTimeSec == 0) {
                    timestamp90k = 90000;
                } else {
                    timestamp90k += (int) (curTimeMs - lastTimeSec) * 90;
                }
                if (1 == playMode) {
                    // 回放
                    if (138 == realMediaHeader.codec_id) {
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
                // Resetting the clock makes the next recorded frame start again at 90000.
                timestamp90k = 0;
            }
        }

        /**
         * 回放数据按348字节分包，每包取前320字节音频数据重新拼接
         */
        private byte[] repackAudio(byte[] data, int len) {
            if (1 == playMode && len > CHUNK_BYTES) {
                chunkList.clear();
                chunkIndex = 0;
                // A chunk is taken only while a full 320 bytes end before len. For example len 696
                // gives chunks at 0 and 348 (640 bytes), while len 668 gives one chunk because 348
                // + 320 equals len.
                while (chunkIndex + CHUNK_BYTES < len) {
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

        /**
         * Decodes G.711 in 320-byte chunks, each into 640 bytes of PCM, and writes the result to
         * the live track in one call. At most 8 chunks (5120 bytes of PCM) are played per frame;
         * further chunks and any tail under 320 bytes are dropped.
         */
        private void decodeAudio(int nAudioCodecID, byte[] rawBuf, int nAudioDataSize) {
            if (nAudioCodecID == 137 || nAudioCodecID == 138) {// G711
                byte[] repackedData = repackAudio(rawBuf, nAudioDataSize);
                int length = repackedData.length;
                outPos = 0;
                int chunks = length / CHUNK_BYTES;
                byte[] chunkBuf = new byte[CHUNK_BYTES];
                Arrays.fill(pcmBuf, (byte) 0);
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
                audioTrack.write(pcmBuf, 0, outPos);
            }
        }
    }

    /**
     * Plays audio sent by the device during talk-back, read from audioBuffer: a 76-byte
     * SpeakHeader and a payload always decoded as G.711 u-law. With mixMode and flushEnabled, the
     * PCM goes through writeSpeakPcm so Apm sees what the speaker plays; otherwise it goes
     * straight to the second track.
     */
    class RemoteSpeakPlayTask implements Runnable {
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

        RemoteSpeakPlayTask(boolean speak) {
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
                // Items shorter than the 76-byte header, and all items while speakPaused is set,
                // are dropped.
                if (data != null && data.length >= 76 && !speakPaused) {
                    // A 50 ms pause before the first frame is played.
                    if (isFirstFrame) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isFirstFrame = false;
                    }
                    // The track is created on the first playable frame and retried until that
                    // succeeds.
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
                // Unlike AudioPlayThread2, a chunk ending exactly at len is kept, so len 668 gives
                // two chunks.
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
                // Each chunk is moved to the front of the array and decoded there, at most 8
                // chunks per call; the decode length array is cleared once, before the loop.
                for (offset = 0; offset < repackedData.length / CHUNK_BYTES && outLen < BUF_BYTES; offset++) {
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
                    if (mixMode && flushEnabled) {
                        writeSpeakPcm(pcmBuf, outLen);
                    } else {
                        audioTrackAlt.write(pcmBuf, 0, outLen);
                    }
                }
            }
        }

        /**
         * Accumulates PCM in audioDataBuffer and plays and analyses it in fixed 320-byte blocks. A
         * remainder smaller than one block stays at the front for the next call.
         */
        private void writeSpeakPcm(byte[] buffer, int length) {
            // Input that would fill the buffer to 4096 bytes or more is dropped whole rather than
            // split.
            if (audioDataLength + length < 4096) {
                System.arraycopy(buffer, 0, audioDataBuffer, audioDataLength, length);
                audioDataLength += length;
            }
            int offset = 0;
            int remaining = audioDataLength;
            while (remaining >= CHUNK_BYTES) {
                if (audioTrackAlt != null) {
                    audioTrackAlt.write(audioDataBuffer, offset, CHUNK_BYTES);
                }
                // 320 bytes read little-endian are 160 samples. get() reads audioSamples.length
                // shorts, so audioSamples must hold at most 160 or this throws.
                ByteBuffer.wrap(audioDataBuffer, offset, CHUNK_BYTES).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioSamples);
                try {
                    // Render-side processing is serialised on audioLock with any other use of apm,
                    // and it is skipped while apm is null.
                    synchronized (audioLock) {
                        if (apm != null) {
                            apm.ProcessRenderStream(audioSamples, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                offset += CHUNK_BYTES;
                remaining -= CHUNK_BYTES;
            }
            // The unconsumed tail (always fewer than 320 bytes) is shifted to index 0, so
            // audioDataLength never exceeds 4096.
            System.arraycopy(audioDataBuffer, offset, audioDataBuffer, 0, audioDataLength - offset);
            audioDataLength = audioDataLength - offset;
        }
    }
    private static final int INITIAL_STATE = 0;
    public LinkedHashMap<String, DeviceSession> sessions = new LinkedHashMap<>();
    private VideoNodeFifo videoNodeFifo = null;
    private String modeValue = "0";
    public ConcurrentHashMap<String, Integer> nameIndexMap = new ConcurrentHashMap<>(16);


    private ConcurrentHashMap<Integer, String> indexNameMap = new ConcurrentHashMap<>();
	private static final String logTag;
	public static final byte DEFAULT_BYTE_FLAG = 2;
	// 子通道与主通道允许的最大时间差
	private static int syncThreshold;
	private RemoteSpeakPlayTask liveTask;
	private Map<Integer, StreamRecorder> recorders;

	private LinkedHashMap<String, Integer> keys;
	public ConcurrentHashMap<String, PlaybackTask> playbackTasks = new ConcurrentHashMap<String, PlaybackTask>(4);
	public ConcurrentHashMap<String, P2POfflineListener> devOfflineListeners = new ConcurrentHashMap<String, P2POfflineListener>(4);
	public ConcurrentHashMap<String, AudioTask> audioReceivers = new ConcurrentHashMap<String, AudioTask>(4);

	private boolean bPlay = false;
	private AudioPlayThread2 recPlayerThread = null;
	
	public boolean autoConnect = true;
	private String key = "0";
	private boolean isOk = false; // 终端已准备好
	private TalkSendThread audioDecoderThread = null;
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
	public boolean isPlayPause = false;
	public boolean isLoadPlay = false;
	public int playmodeSpeed = 0;
	/**
	 * Last frame time of channel 0 in synchronised playback, written by channel 0's task and read
	 * by the sub-channel tasks; 0 means channel 0 has not played since the last seek.
	 */
	private volatile long mainFrameTime = 0L;

    public ConcurrentHashMap<String, PlaybackTask> m_hmapPlaybackTask = new ConcurrentHashMap(4);
    public ConcurrentHashMap<String, P2POfflineListener> m_hmapP2POfflineListener = new ConcurrentHashMap(4);
    private Method method = null;

    private boolean isEcho = false;
    private boolean isActive = false;
    public boolean enabled = true;
    public boolean isLowPower = false;

    /**
     * easycam解码线程
     */
    class EasyCamDecodeTask implements Runnable {
        /**
         * 解码线程的数据缓冲池
         */
        public VideoNodeFifo fifo;
        /**
         * The run loop checks this flag; release runs once it turns false.
         */
        public boolean running = true;
        /**
         * Set by dispatchVideoFrame for live frames so each decoded frame is paced by syncFrame.
         */
        public boolean syncEnabled = false;
        /**
         * 记录 YUV参数
         */
        private int[] sizeOut = new int[4];
        /**
         * 解码出来的YUV数据
         */
        private byte[] yuvBuffer = new byte[0];
        /**
         * YUV数据buffer的长度
         */
        private int yuvSize;
        private IAVListener listener;
        private String ownerId;
        private int location;
        private String key;
        private String locationKey;
        private int locationId;
        private int errorCount = 0;
        private long lastTimestamp;
        private long lastDecodeTime;
        private long decodeStartTime;
        private int lastSeq;
        private int pendingSleep;
        long sleepTime = 0;
        private VideoNodeByEasyCam currentNode;

        /**
         * The listener comes from avListenerMap under ownerId when the task is built; a listener
         * registered later is not seen. The queue is bound to the EasyCam handle current at
         * creation.
         */
        public EasyCamDecodeTask(String _key, String ownerId, int location, int maxFifoSize, int m_location) {
            Logger.info(TAG, "EasyCamFIFODecode create");
            key = _key;

            this.ownerId = ownerId;
            this.location = location;
            fifo = new VideoNodeFifo(easyCamHandle, maxFifoSize);
            locationId = m_location;
            locationKey = String.valueOf(m_location);
            listener = avListenerMap.get(ownerId);
        }


        @Override
        public void run() {
            try {
                boolean isFrameFirst = true;
                while (running) {
                    if (fifo.isEmpty()) {
                        Thread.sleep(20);
                        Logger.info(TAG, "  m_fifoVideo.isEmpty()= true key=" + key);
                    } else if(m_isPlaybackPauseByUser) {
                        Thread.sleep(20);
                    } else {
                        currentNode = fifo.pop();
                        // A low-power device whose queue has drained below 100 frames gets
                        // recording resumed, and the flag is cleared so this happens once.
                        if (isLowPower && fifo.size() < 100) {
                            Logger.error("core", "SetRecordSuspended+handle:" + easyCamHandle + " false video");
                            isLowPower = false;
                            EasyCamApi.getInstance().SetRecordSuspended(easyCamHandle, false);
                        }
                        if (currentNode != null) {
                            int payloadType = currentNode.m_header.codec_id;
                            if(fifoStreamTask != null){
                                Logger.error("core_", "doVideoData seq:" + currentNode.seq + " fifo_size:" + fifo.size() + " payloadType:" + payloadType + " frameType:" + currentNode.m_header.frametype + " a_size:" + fifoStreamTask.frameBuffer.size() + " easyCamPBEnd:" + addressChanged);
                            }else{
                                Logger.error("core_", "doVideoData seq:" + currentNode.seq + " fifo_size:" + fifo.size() + " payloadType:" + payloadType + " frameType:" + currentNode.m_header.frametype + " easyCamPBEnd:" + addressChanged);
                            }
                            if ((0 == payloadType || 1 == payloadType)) {//视频帧
                                // The frame that empties the queue after EasyCam playback has
                                // ended is flagged as the last one.
                                if (fifo.isEmpty() && addressChanged) {
                                    sendCallback(currentNode, true);
                                } else {
                                    sendCallback(currentNode, false);
                                }
                                if (isFrameFirst) {
                                    if (currentNode.m_header.frametype == 1) {
                                        decodeFrame(currentNode);
                                        isFrameFirst = false;
                                    }
                                } else {
                                    decodeFrame(currentNode);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                Logger.error(TAG, "InterruptedException " + key + " " + e.getMessage());
            }
            release();
            Logger.error("FIFODecode", "\u9500\u6bc1\u89e3\u7801\u7ebf\u7a0b\uff1a" + key + "  m_location=" + locationId);
        }

        /**
         * 释放内存，清空数据缓冲池
         */
        public void release() {
            if (fifo != null) {
                fifo.clear();
                fifo = null;
            }
            if (listener != null) {
                listener = null;
            }
        }

        /**
         * Decodes one frame at the size EasyCam reported in the node, rather than one parsed from
         * the SPS. Codec 0 uses the FFmpeg decoder named by the slot, codec 1 the H.265 decoder at
         * the slot index, and other codecs are skipped. The YUV goes to the listener, paced first
         * when syncEnabled is set.
         */
        private void decodeFrame(VideoNodeByEasyCam videoNodeByEasyCam) {
            byte[] avData = videoNodeByEasyCam.pAVData;
            int dataSize = videoNodeByEasyCam.nAVDataSize;
            RealMediaHeader realMediaHeader = videoNodeByEasyCam.m_header;
            if (dataSize > 0) {
                int type = realMediaHeader.frametype;
                int codec_id = realMediaHeader.codec_id;
                int width = videoNodeByEasyCam.width;
                int height = videoNodeByEasyCam.height;
                if (width > 0 && height > 0) {
                    yuvSize = width * height * 3 / 2;
                    if (yuvBuffer.length != yuvSize) {
                        yuvBuffer = new byte[yuvSize];
                    }
                    int retH264 = 0;
                    if (codec_id == 0) {//H264编码
                        retH264 = FfmpegIF.DecodingNewYUVWithStringChannel(locationKey, yuvBuffer, yuvSize, avData, dataSize, sizeOut);
                        // For this decoder 1 means success. From the fifth failure in a row, each
                        // failure rebuilds the decoder at 640x360 until a frame decodes.
                        if (retH264 == 1) {// 成功
                            errorCount = 0;
                        } else {// 重新初始化解码器
                            Logger.error("core_", "doVideoData decodeAU 264_ Ret:" + retH264);
                            errorCount++;
                            if (errorCount >= 5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(locationKey);
                                ConstantsCore.m_nInitH264DecoderMore[locationId] = FfmpegIF.DecodeInitWithStringChannel(locationKey, 640, 360, 28);
                                Logger.error("doVideoData", "\u9500\u6bc1\u89e3\u7801\u5668  m_location=" + locationId + " key=" + key);
                            }
                            return;
                        }
                    } else if (codec_id == 1) {//H265编码
                        // Runs once; a failed decode returns without delivering.
                        for (; dataSize > 0; dataSize = 0) {
                            try {
                                retH264 = HWH265_APIs.decodeAU(locationId, avData, dataSize, yuvBuffer, yuvSize, sizeOut);
                                if (retH264 <= 0) {
                                    Logger.error("core_", "decodeAU 265_ Ret:" + retH264);
                                    return;
                                }
                                if (width != sizeOut[0] || height != sizeOut[1]) {
                                    Logger.error(TAG, "retH265 yuv width or height is chang: " + width + " " + height + " " + sizeOut[0]
                                            + " " + sizeOut[1] + " " + key);
                                    width = sizeOut[0];
                                    height = sizeOut[1];
                                }
                                // 将解码后的YUV流投递给监听者
                                if (syncEnabled) {
                                    syncFrame(videoNodeByEasyCam.timestamp, videoNodeByEasyCam.seq);
                                }
                                dispatchYuv(ownerId, location, width, height, 0, 0, yuvBuffer);
                            } catch (Exception e) {
                                Logger.error(TAG, e.toString());
                            }
                        }
                        return;
                    } else {
                        return;
                    }

                    if (width != sizeOut[0] || height != sizeOut[1]) {
                        Logger.error("doVideoData", "yuv width and height is change: " + width + " " + height + " "
                                + sizeOut[0] + " " + sizeOut[1] + " " + key);
                        width = sizeOut[0];
                        height = sizeOut[1];
                    }
                    // 将解码后的YUV流投递给监听者
                    if (syncEnabled) {
                        syncFrame(videoNodeByEasyCam.timestamp, videoNodeByEasyCam.seq);
                    }
                    dispatchYuv(ownerId, location, width, height, 0, 0, yuvBuffer);
                }
            }
        }

        //同步帧率
        public void syncFrame(long timestamp, int seq){
            decodeStartTime = System.currentTimeMillis();
            int needSleepTime = 0;
            int decodeTime = 0;
            if(lastTimestamp != 0){
                needSleepTime = (int)(timestamp - lastTimestamp);
                needSleepTime = needSleepTime > 0 ? needSleepTime : 40;
            }
            if(lastTimestamp == 0){
                needSleepTime = 40;
            }
            needSleepTime = needSleepTime > 1000 ? 1000 : needSleepTime;
            decodeTime = (int)(decodeStartTime - lastDecodeTime - sleepTime);
            decodeTime = decodeTime > 1000 || decodeTime < 0 ? 40 : decodeTime;
            if(needSleepTime > decodeTime + pendingSleep){//解码时间 + 等待时间 <  按照时间戳计算出来的 needSleepTime
                sleepTime = needSleepTime - decodeTime - pendingSleep;
                Logger.debug("core_","frameSync_seq:" + seq + " needSleepTime:" + needSleepTime +" decodeTime:" + decodeTime + " sleepTime:" + sleepTime);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pendingSleep = 0;
            }else{
                sleepTime = 0;

                Logger.debug("core_","frameSync_quickseq:" + seq + " needSleepTime:" + needSleepTime +" decodeTime:" + decodeTime + " sleepTime:" + sleepTime);
            }
            lastDecodeTime = decodeStartTime;
            lastTimestamp = timestamp;
            lastSeq = seq;
        }

        /**
         * Passes the undecoded frame and all its EasyCam metadata to the stream listener, if one
         * is set.
         */
        public final void sendCallback(VideoNodeByEasyCam videoNode, boolean isLastFrame){
            if(easyCamStreamListener != null){
                easyCamStreamListener.callback(videoNode.handle, videoNode.pAVData, videoNode.nAVDataSize, videoNode.m_header.codec_id, videoNode.timestamp,
                        videoNode.seq, videoNode.width, videoNode.height, videoNode.wifiQuality, videoNode.ivpType, videoNode.ivpRectNum, videoNode.ivpRects,
                        videoNode.uid, videoNode.pbSessionNo, isLastFrame);
            }
        }

        /**
         * 通过数据监听者来发送解码后的YUV流
         *
         * @param yuvBuffer 解码后的YUV流
         */
        public final void dispatchYuv(String did, int chnid, int h264Width, int h264Height, int tmp_nPlaybackTimeStamp,
                                 int tmp_iPrimary, byte[] yuvBuffer) {
            // 将解码后的YUV流投递给监听者
            if (running) {
                if (null != listener) {
                    listener.updateMoreYUVFrame(did, chnid, yuvBuffer, h264Width, h264Height,
                            tmp_iPrimary, key);
                } else {
                    Logger.error(TAG, "listener = null");
                }
            } else {
                Logger.error("core_", "\u7ebf\u7a0b\u9500\u6bc1 updateAllDate\u4e0d\u518d\u6267\u884c");
            }
        }
    }

    // 读取P2P通道3的对讲数据并投递到缓冲区
    class AudioTask implements Runnable {
        // 线程是否继续执行
        public boolean running = true;

        private String deviceId;
        private boolean forwardEnabled;
        private int lastRet;
        private int readLength;
        private int receivedLength;
        private int emptyReads;
        private int[] remaining = new int[1];

        public AudioTask(String did, boolean forwardToP2P) {
            deviceId = did;
            forwardEnabled = forwardToP2P;
        }

        @Override
        public void run() {
            // 根据did来确定取哪个会话的数据
            DeviceSession vo = P2PNewDev.this.devices.get(deviceId);
            if (null == vo) {
                running = false;
                P2PNewDev.this.audioTasks.remove(deviceId);
                return;
            }

            // 取出对应did的P2P通道handle
            int sessionHandle = P2PNewDev.this.devices.get(deviceId).handleSession;
            if (sessionHandle == -1) {
                running = false;
                P2PNewDev.this.audioTasks.remove(deviceId);
                return;
            }

            // 每次读取时最大取得内容
            int maxReadBuffer = ConstantsCore.lMaxVideoBuff;
            // 读到的长度
            int[] nRecvLen = new int[1];
            byte[] mDestBuff = new byte[ConstantsCore.lMaxMemory];
            byte[] mReadBuff = new byte[maxReadBuffer];
            while (running) {
                nRecvLen[0] = 76;
                // The header is read with 20 ms per PPCS read and the body with 150 ms.
                int err = readPPCSData(sessionHandle, (byte) 0x03, mReadBuff, 0, mDestBuff, nRecvLen, 20);
                Logger.warn("core_", "readP2PData ret = " + err);
                if (err == 0) {
                    SpeakHeader msgHeader = new SpeakHeader();
                    Logger.warn("core_", "readP2PData mDestBuff = " + maxReadBuffer);
                    msgHeader.setData(mReadBuff);
                    String hexString = Integer.toHexString(msgHeader.sync_code);
                    if ("ff0001a7".equalsIgnoreCase(hexString)) {
                        nRecvLen[0] = msgHeader.media_length;
                    } else {
                        // A header with another sync code is skipped; the next 76 bytes are read
                        // as a new header.
                        continue;
                    }
                    err = readPPCSData(sessionHandle, (byte) 0x03, mReadBuff, 76, mDestBuff, nRecvLen, 150);
                    Logger.warn("core_", "readP2PData2 ret = " + err + " tmp_iReadLength[0]" + nRecvLen[0]);
                    if (err == 0) {
                        //P2P数据投递
                        if (nRecvLen[0] > 0 && nRecvLen[0] < ConstantsCore.lMaxVideoBuff) {
                            if (forwardEnabled) {
                                P2PNewDev.this.audioBuffer.putData(mReadBuff, nRecvLen[0] + 76);
                            }
                        }
                    }
                }
            }
            P2PNewDev.this.audioTasks.remove(deviceId);
        }

        /**
         * Fills destBuff from offset with exactly nRecvLen[0] bytes. It returns 0 with the count
         * on success, a non-timeout error at once, the timeout code after more than 400 empty
         * timeouts or on a stop request, and ERR_TIMEOUT if the data would pass lMaxVideoBuff.
         */
        private int readPPCSData(int ppcstHandle, byte chanIndex, byte[] destBuff, int offset, byte[] magBuff, int[] nRecvLen, int timeout_tmp) {
            int nRet = 0;
            readLength = nRecvLen[0];
            remaining[0] = readLength;
            receivedLength = 0;
            emptyReads = 0;
            while (receivedLength < readLength) {
                if (remaining[0] > ConstantsCore.lMaxMemory) {
                    remaining[0] = ConstantsCore.lMaxMemory;
                    Logger.error(TAG, "readP2PVideoData:  " + remaining[0] + "  " + ConstantsCore.lMaxMemory + " nRet=" + lastRet + " in_iTimeOut_ms=" + timeout_tmp);
                    if (!running) {
                        Logger.error("test_location", "readP2PVideoData is Run isReadRun=" + running);
                        return lastRet;
                    }
                }
                // remaining is the request size going in and the number of bytes read coming out.
                nRet = PPCS_APIs.PPCS_Read(ppcstHandle, chanIndex, magBuff, remaining, timeout_tmp);
                lastRet = nRet;
                if (nRet < 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT != nRet) {
                    nRecvLen[0] = receivedLength;
                    return nRet;
                } else {
                    if (remaining[0] == 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet) {
                        if (++emptyReads > 400) {
                            nRecvLen[0] = receivedLength;
                            return nRet;
                        }
                        //如果线程终止，则直接跳出接受循环
                        if (!running) {
                            return nRet;
                        }
                    }
                    if (remaining[0] > 0) {
                        if (receivedLength + remaining[0] + offset > ConstantsCore.lMaxVideoBuff) {
                            Logger.error(TAG, "====nRecvSize>1024000");
                            return ERR_TIMEOUT;
                        }
                        System.arraycopy(magBuff, 0, destBuff, receivedLength + offset, remaining[0]);
                        receivedLength += remaining[0];
                        remaining[0] = readLength - receivedLength;
                    } else {
                        remaining[0] = readLength - receivedLength;
                        continue;
                    }

                }
            }
            nRecvLen[0] = receivedLength;
            return 0;
        }
    }

    private static final int DEFAULT_STATE = 0;

    private static int sharedCount;

    public ConcurrentHashMap<String, EasyCamDecodeTask> sessionEntries = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, AudioTask> pendingTasks = new ConcurrentHashMap<>(4);

    /**
     * 接收设备端返回的最原始的数据
     */
    class ReceiveThread implements Runnable {

        private String did;

        /**
         * A header whose length would pass this buffer makes the read return ERR_TIMEOUT, which
         * handleCommandError treats as fatal.
         */
        private static final int BUFFER_SIZE = 256000;

        private int lastReadResult;

        private int expectedSize;

        private int receivedSize;

        private int timeoutCount;	// 超时的次数

        private Object callbackArgs[] = new Object[2];

        private int[] lengthHolder = new int[1];

        private DeviceSession device;

        public ReceiveThread(String did) {
            Logger.error(logTag, "---ThreadReceive create.  "+did);
            this.did = did;
        }

        @Override
        public void run() {
            device = devices.get(this.did);
            if(device == null){
                return;
            }
            // The handle is read once; after closeSession clears isLoadThread this thread ends,
            // and a reconnect starts a new one.
            final int sID = device.handleSession;
            if(sID == -1){
                return;
            }

            int[] pRead = new int[1];

            // The same array is passed to the callback for every reply, so the receiver must copy
            // anything it keeps.
            byte[] mData = new byte[BUFFER_SIZE];

            byte[] btSessionData = new byte[BUFFER_SIZE];

            while (device.isLoadThread) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 读取16字节的包头，偏移12处的4个字节为数据包长度
                pRead[0] = 16;
                byte chMedia = 0;
                int nRet = readP2PVideoData(sID, chMedia, mData, 0, btSessionData, pRead, 20);
                if (nRet == 0) {
                    // Bytes 12 to 15 of the header give how many body bytes to read next.
                    pRead[0] = PublicFunction.byteToInt(mData, 12);
                    nRet = readP2PVideoData(sID, chMedia, mData, 16, btSessionData, pRead,20);
                    if (nRet == 0) {
                        // 全部数据读取完毕，调用回调接口
                        invokeDataCallback(device.did, mData);
                    }else{
                        // Codes -12 and -13 are reported to the search-code cache, as sendCommand
                        // does.
                        if (-12 == nRet || -13 == nRet) {
                            SearchCodeCache.getInstance().updateSearchCodeWhenTimeout(did);
                        }

                        if(handleCommandError(nRet)){
                            break;
                        }
                    }
                }else{
					if (-12 == nRet || -13 == nRet) {
						SearchCodeCache.getInstance().updateSearchCodeWhenTimeout(did);
					}

                    if(handleCommandError(nRet)){
                        break;
                    }
                }
            }

            Logger.error(logTag, "---ThreadReceive is exit.  " + did);

            // 删除离线接口
            if (offlineListeners.containsKey(did)) {
                offlineListeners.remove(did);
            }
        }

        /**
         * 处理命令通道返回错误信息
         * @param errorCode 错误码
         * @return 是否需要退出命令通道
         */
        private boolean handleCommandError(int errorCode){
            // -3 为读取超时
            if (errorCode != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                // Locking the shared object serialises the offline call with sendCommand and the
                // other synchronized methods. Any code other than timeout notifies the listener
                // once, removes it, and ends the reader.
                synchronized (instance) {
                    notifyReceiver("命令线程 " + "连接断开 did:" + did + " 错误码：" + errorCode);

                    if (offlineListeners.containsKey(did)) {
                        // 调用离线通知接口
                        Logger.error("core_", "offlineCallbackByError : " + errorCode);
                        offlineListeners.get(did).onOffline(errorCode);
                        offlineListeners.remove(did);
                    }else{
                        Logger.error("core_", "offlineCallbackByError null ");
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * 数据回调
         */
        protected void invokeDataCallback(String did, byte[] mData) {
            callbackArgs[0] = did;
            callbackArgs[1] = mData;
            try {
                dataCallbackMethod.invoke(callbackClass, callbackArgs);
            } catch (IllegalAccessException e) {
                Logger.error(logTag, "---ThreadReceive is IllegalAccessException.");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Logger.error(logTag, "---ThreadReceive is InvocationTargetException.");
                e.printStackTrace();
            }
        }

        /**
         * 读取数据
         */
        int readP2PVideoData(int sID, byte btMode, byte[] mData, int nOffset, byte[] btSessionData, int[] pRead, int in_iTimeOut_ms) {
            expectedSize = pRead[0];
            lengthHolder[0] = pRead[0];
            receivedSize = 0;
            timeoutCount = 0;

            while (true) {
                if (receivedSize >= expectedSize){
                    break;
                }

                if (lengthHolder[0] > ConstantsCore.lMaxMemory) {
                    lengthHolder[0] = ConstantsCore.lMaxMemory;
                }
                if (lengthHolder[0] > btSessionData.length) {
                    lengthHolder[0] = btSessionData.length;
                }

                lastReadResult = PPCS_APIs.PPCS_Read(sID, btMode, btSessionData, lengthHolder, in_iTimeOut_ms);
                if (lastReadResult < 0 && lastReadResult != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                    pRead[0] = receivedSize;
                    return lastReadResult;
                }
                if (lengthHolder[0] == 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT == lastReadResult) {
                    ++timeoutCount;
                    if (timeoutCount > 400) {
                        pRead[0] = receivedSize;
                        return lastReadResult;
                    }
                    if (!device.isLoadThread) {
                        Logger.error("ThreadReceiveAction", "readP2PVideoData is Run isReadRun=" + device.isLoadThread + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                        return lastReadResult;
                    }
                }

                final int nRecvSize = lengthHolder[0];
                if (nRecvSize > 0) {
                    int pos = nRecvSize + receivedSize + nOffset;
                    // pos is where this chunk would end in mData; the chunk is copied to pos minus
                    // its size.
                    if (pos > ConstantsCore.lMaxVideoBuff || pos > mData.length || nRecvSize > btSessionData.length) {
                        Logger.error(logTag, "====nRecvSize>1024000");
                        return ERR_TIMEOUT;
                    }
                    System.arraycopy(btSessionData, 0, mData, pos - nRecvSize, lengthHolder[0]);
                    receivedSize += lengthHolder[0];
                    lengthHolder[0] = expectedSize - receivedSize;
                } else {
                    lengthHolder[0] = expectedSize - receivedSize;
                }
            }
            pRead[0] = receivedSize;

            return 0;
        }
    }

    /**
     * Reads media on PPCS channel 1 for one device: a 32-byte RealMediaHeader, then media_length
     * bytes at offset 32. Frames of channels that have a slot in channelIds go on: audio to
     * streamAudioBuffer, video to the channel's AvDispatchTask, created on its first video frame.
     * It also keeps per-channel byte counts for getCodeRate and ends on a non-timeout read error.
     */
    class PlaybackTask implements Runnable {
        private String did;
        private String cacheKey;
        public boolean isReadRun = true;
        private byte[] btSessionData;
        private int[] lengthHolder = new int[1];
        private long startTime = 0;
        private long connectTime = 0;
        private int frameIndex = 0;
        private int lastChannel = 0;
        private long lastSizeTime = 0;;
        private long lastTime = 0;
        private int nRet;
        private Object callbackArgs[] = new Object[1];
        public boolean playbackSynced = false;
        private int nRevSize;
        private int pReadLen;
        private BufferedOutputStream bufferedOutputStream;
        private int pReadLen_count;
        public Map<Integer, CodeRate> rateByChannel;

        public PlaybackTask(String did) {
            this.did = did;
            // Key of the extra listener each AvDispatchTask created here looks up once.
            cacheKey = did + "_" + 10000;
            rateByChannel = new HashMap<Integer, CodeRate>();
        }

        protected void invokeStreamCallback(String msg) {
            if (!Logger.isConfigured()) {
                return;
            }

            callbackArgs[0] = "readstream_ " + did + " " + msg;
            try {
                if (receiverMethod != null) {
                    receiverMethod.invoke(callbackClass, callbackArgs);
                }
            } catch (IllegalAccessException e) {
                Logger.error(logTag, "---ThreadReceive is IllegalAccessException.");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Logger.error(logTag, "---ThreadReceive is InvocationTargetException.");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
			Logger.error("ThreadReadStream", "test_location 创建了码流接收线程: "+did);
            if (devices.get(did) == null) {
                Logger.error(logTag, "test_location ThreadReadStream P2PVO is null,0006,DID=" + did);
                isReadRun = false;
                commandTasks.remove(did);
                return;
            }

            final int sID = devices.get(did).handleSession;
            if(sID  == -1){
                Logger.error(logTag, "test_location ThreadReadStream handleSession is -1 "+did);
                isReadRun = false;
                commandTasks.remove(did);
                return;
            }

            int[] nRev = new int[1];
            byte[] btSessionData = new byte[ConstantsCore.lMaxMemory];
            byte[] mData = new byte[ConstantsCore.lMaxVideoBuff];

            Map<Integer, String> channelMap = new HashMap<Integer, String>();
            while (isReadRun) {
                // Media is read on PPCS channel 1.
                int optionId = 1;
                nRev[0] = 32;
                int nRet = readP2PVideoData(sID, (byte) optionId, mData, 0, btSessionData, nRev, 20);
                if (nRet == 0) {
                    RealMediaHeader item = new RealMediaHeader();
                    item.setData(mData);// 设置帧头信息
                    // Bit 0 of reserved[2] marks a frame exempt from the frame-number check, and
                    // bit 1 a frame to decode but not show.
                    if ((item.resevered[2] & 0x01) != 0) {
                        item.frameTypeSmartP = true;
                    }
                    if ((item.resevered[2] & 0x02) != 0) {
                        item.frameTypeIgnore = true;
                    }
                    String head = Integer.toHexString(item.sync_code);
                    // A header without a known sync code is realigned: from the offset where a
                    // code starts, the rest of the header moves to the front and the missing bytes
                    // are read. For example offset 4 keeps 28 bytes and reads 4 more to complete
                    // 32.
                    if (!"ff0001a5".equalsIgnoreCase(head) && !"ff0001a6".equalsIgnoreCase(head)) {
                        int index = findHeaderOffset(mData);
                        // With no sync code in the header, the 32 bytes are dropped and the next
                        // 32 are read.
                        if (index == 0) {
                            continue;
                        }
                        nRev[0] = index;
                        byte[] tmp = new byte[ConstantsCore.lMaxVideoBuff];
                        int count = 32 - index - 4 + 4;
                        System.arraycopy(mData, index, tmp, 0, count);
                        System.arraycopy(tmp, 0, mData, 0, ConstantsCore.lMaxVideoBuff);
                        nRet = readP2PVideoData(sID, (byte) optionId, mData, count, btSessionData, nRev, 20);
                        if (nRet != 0) {
                            invokeStreamCallback("head error:" + nRet);
                            if(handleReadError(nRet)){
                                break;
                            }
                            continue;
                        }
                        item.setData(mData);
                    }
                    nRev[0] = item.media_length;
                    // The body read waits up to 150 ms per PPCS read.
                    nRet = readP2PVideoData(sID, (byte) optionId, mData, 32, btSessionData, nRev, 150);
                    if(handleReadError(nRet)){
                        break;
                    }

                    String channelKey = channelMap.get(item.channel);
                    if (channelKey == null) {
                        channelKey = did + "_" + item.channel;
                        channelMap.put(item.channel, channelKey);
                    }
                    // Channels without a slot are read and discarded, keeping the stream aligned.
                    if (channelIds.get(channelKey) != null) {
                        if (nRet != 0) {
                            invokeStreamCallback("body error:" + nRet);
                        } else {
                            int nNum = nRev[0];
                            int validSize = 0;

                            // Empty bodies and bodies that would fill the whole buffer are
                            // skipped.
                            if (nNum <= 0 || nNum >= ConstantsCore.lMaxVideoBuff) {
                                continue;
                            }


                            if (channelKey != null) {
                                AvDispatchTask task = decodeTasks.get(channelKey);
                                // After setPlaybackSpeed, the channel's queue is emptied at the
                                // next frame and the new speed takes effect, so frames queued at
                                // the old speed are not shown.
                                if (task != null && 1 == playMode && playbackSynced) {
                                    task.decoder.removeAll();
                                    playbackSynced = false;
                                    setCurrentPlaybackSpeed(playbackSpeed);
                                    playbackSpeed = 1;
                                    Logger.error(logTag,
                                            "m_fifoVideo.removeAll() and playbackSpeed:" + currentPlaybackSpeed);
                                }
                            }

                            switch (item.frametype) {
                                case 8:// 音频帧
                                    // In playback, audio is kept only from the channel named by
                                    // the channelKey field; a key that is not a number keeps none.
                                    // Live audio of every slotted channel is kept.
                                    if (1 == playMode) {
                                        // In playback, only audio from the selected
                                        // channelKey is buffered. A channel string that
                                        // cannot be parsed means no audio is buffered.
                                        if (!TextUtils.isEmpty(P2PNewDev.this.channelKey)) {
                                            try {
                                                int channelId = Integer.parseInt(P2PNewDev.this.channelKey);
                                                if (channelId == item.channel) {
                                                    streamAudioBuffer.put(mData, nNum + 32);
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    } else {
                                        streamAudioBuffer.put(mData, nNum + 32);
                                    }
                                    validSize = nNum + 32;
                                    // 多发音频播放
                                    if (closing) {
                                        dispatchAudioFrame(mData, nRev);
                                    }
                                    break;
                                case 1:// 关键帧
                                case 2:// 视频帧
                                    // Playback tasks queue up to 300 frames and live ones 60. A
                                    // missing slot value makes the build throw and no task is made
                                    // for this frame.
                                    if (null == decodeTasks.get(channelKey)) {
                                        try {
                                            if (1 == playMode) {
                                                decodeTasks.put(channelKey,
                                                        new AvDispatchTask(channelKey, did, item.channel, 300, channelIds.get(channelKey), cacheKey));
                                            } else {
                                                Logger.error("core_", "FIFODecode create");
                                                decodeTasks.put(channelKey,
                                                        new AvDispatchTask(channelKey, did, item.channel, 60, channelIds.get(channelKey), cacheKey));
                                            }
                                            DevicesManage.getInstance().cachedThreadPool.execute(decodeTasks.get(channelKey));
                                        } catch (Exception e) {
                                            Logger.error("core_", "FIFODecode Integer.intvalue error");
                                        }
                                    }
                                    AvDispatchTask decodeTask = decodeTasks.get(channelKey);
                                    if (decodeTask != null) {
                                        // For the first live key frame on channel 0 after command
                                        // 100, the times since that command and since the connect
                                        // are logged once.
                                        if (0 == playMode && item.frametype == 0x01) {
                                            if (null != DevicesManage.getInstance().cmdMap.get(did)) {
                                                if (item.channel == 0 && Logger.isConfigured()) {
                                                    long currentTimeMillis = System.currentTimeMillis();
                                                    long firstFrameDiff = currentTimeMillis - DevicesManage.getInstance().cmdMap.get(did);
                                                    invokeStreamCallback(" IFrame 开流耗时" + firstFrameDiff);
                                                    DevicesManage.getInstance().cmdMap.remove(did);

                                                    if (null != DevicesManage.getInstance().connMap.get(did)) {
                                                        long connDiff = currentTimeMillis - DevicesManage.getInstance().connMap.get(did);
                                                        invokeStreamCallback(" 连接开流总耗时" + connDiff);
                                                        DevicesManage.getInstance().connMap.remove(did);
                                                    }
                                                }
                                            }
                                        }

                                        // Only frames whose sync code matches the current mode are
                                        // queued for decoding.
                                        if (0 == playMode && "ff0001a5".equalsIgnoreCase(head)
                                                || 1 == playMode && "ff0001a6".equalsIgnoreCase(head)) {
                                            decodeTask.decoder.add(new VideoNode(item, mData, nNum));
                                        } else {
                                            Logger.error("core_", "receive sync not match cur playback:" + playMode);
                                        }
                                    }
                                    validSize = nNum + 32;
                                    // 多发音视频播放
                                    if (closing) {
                                        dispatchVideoFrame(item, mData, nRev);
                                    }
                                    break;
                            }

                            // Bytes are summed per channel for getCodeRate.
                            CodeRate rate = rateByChannel.get(item.channel);
                            if (rate == null) {
                                rate = new CodeRate();
                                rate.setSumSize(validSize);
                                rate.setLastLong(System.currentTimeMillis());
                                rateByChannel.put(item.channel, rate);
                            } else {
                                rate.setSumSize(rate.getSumSize() + validSize);
                            }
                            // 通道1的码率另计入10003
                            if (item.channel == 1) {
                                rate = rateByChannel.get(10003);
                                if (rate == null) {
                                    rate = new CodeRate();
                                    rate.setSumSize(validSize);
                                    rate.setLastLong(System.currentTimeMillis());
                                    rateByChannel.put(10003, rate);
                                } else {
                                    rate.setSumSize(rate.getSumSize() + validSize);
                                }
                            }
                        }
                    }
                } else {
                    if(handleReadError(nRet)){
                        break;
                    }
					invokeStreamCallback("head error:" + nRet);
                }
            }

            // 删除离线接口
            if (offlineListeners.contains(did)) {
                offlineListeners.remove(did);
            }

            // Removing itself lets prepareChannel's wait loop end and a new reader start for this
            // device.
            commandTasks.remove(did);
			Logger.error("ThreadReadStream", "test_location 码流接收线程销毁了: "+did);
        }

        /**
         * 处理读取码流出错信息
         * @param errorCode 错误码
         * @return 是否需要退出码流通道
         */
        private boolean handleReadError(int errorCode){
            // -3 为读取超时
            if(PPCS_APIs.ERROR_PPCS_TIME_OUT == errorCode || 0 == errorCode){
                return false;
            }
            synchronized (instance) {
                invokeStreamCallback("码流线程 " + "连接断开 did:" + did + " 错误码：" + errorCode);

                if (offlineListeners.containsKey(did)) {
                    // 调用离线通知接口
                    Logger.error("core_", "offlineCallbackByError : " + errorCode);
                    offlineListeners.get(did).onOffline(errorCode);
                    offlineListeners.remove(did);
                }
                return true;
            }
        }

        /**
         * Appends the local file header to recordPath so later saved data forms a recording.
         */
        private void startRecording(){
            try {
                Logger.debug("core_", "recorePrepare");
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(recordPath, true));
                bufferedOutputStream.write(ConstantsCore.LOCAL_FILE_HEAD);
                bufferedOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes raw stream bytes to the stream opened by startRecording while recordPath is set.
         */
        private void saveRecord(byte[] mData, int offset, int imageLength){
            if (recordPath != null) {
                Logger.debug("core_", "saveRecord");
                try {
                    bufferedOutputStream.write(mData, offset, imageLength);
                    bufferedOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Closes the stream and converts recordPath to MP4 at the 8000 setting; without a stream
         * it reports onFail.
         */
        private void stopRecording(){
            if (bufferedOutputStream != null) {
                Logger.debug("core_", "saveRecordOver");
                try {
                    bufferedOutputStream.close();
                    convertPreviewToMp4(recordPath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.error("core_", "saveRecordOver mp4OverListener onFail");
                if (mp4ConvertListener != null) {
                    mp4ConvertListener.onFail();
                }
            }
        }

        /**
         * 读取视频数据
         * @param sID 会话ID
         * @param btMode 通道类型
         * @param mData 读取到的数据
         * @param nOffset 偏移量
         * @param btSessionData 会话数据
         * @param pRead 接收的数据长度 作为 传入参数:期望读取的字节数，作为传出参数：实际成功接收到的字节个数
         * @param in_iTimeOut_ms 超时时间
         * @return 读取的结果
         */
        private int readP2PVideoData(int sID, byte btMode, byte[] mData,
                                   int nOffset, byte[] btSessionData, int[] pRead, int in_iTimeOut_ms) {
            pReadLen = pRead[0];

            // 接收数据长度
            lengthHolder[0] = pReadLen;

            nRevSize = 0;
            pReadLen_count = 0;

            while (true) {
                if (nRevSize >= pReadLen){
                    break;
                }

                // Requests larger than lMaxMemory are cut to fit the scratch buffer, and a stop
                // request then returns the last result.
                if (lengthHolder[0] > ConstantsCore.lMaxMemory) {
                    lengthHolder[0] = ConstantsCore.lMaxMemory;
                    Logger.error(logTag, "readP2PVideoData:  " + lengthHolder[0] + "  " + ConstantsCore.lMaxMemory
                            + " nRet=" + nRet + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                    if (!isReadRun) {
                        Logger.warn("test_location", "readP2PVideoData is Run isReadRun="+isReadRun);
                        return nRet;
                    }
                }

                nRet = PPCS_APIs.PPCS_Read(sID, btMode, btSessionData, lengthHolder, in_iTimeOut_ms);
                if (nRet < 0 && nRet != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                    pRead[0] = nRevSize;
                    Logger.warn("test_location", "readP2PVideoData nRet="+nRet);
                    return nRet;
                }
                // Empty timeouts are counted for the whole call. More than 400 end the read, and a
                // stop request also ends it here.
                if (lengthHolder[0] == 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet) {
                    ++pReadLen_count;
                    if (pReadLen_count > 400) {
                        pRead[0] = nRevSize;
                        Logger.warn("test_location", "readP2PVideoData ERROR_PPCS_TIME_OUT 400");
                        return nRet;
                    }
                    if (!isReadRun) {
                        Logger.warn("test_location", "readP2PVideoData is Run isReadRun="+isReadRun+" in_iTimeOut_ms="+in_iTimeOut_ms);
                        return nRet;
                    }
                }
                int nRecvSize = lengthHolder[0];
                if (nRecvSize > 0) {
                    // Data that would pass lMaxVideoBuff ends the read with ERR_TIMEOUT, which
                    // handleReadError treats as fatal.
                    if (nRecvSize + nRevSize + nOffset > ConstantsCore.lMaxVideoBuff) {
                        Logger.error(logTag, "====nRecvSize>1024000");
                        return ERR_TIMEOUT;
                    }
                    System.arraycopy(btSessionData, 0, mData, (nRecvSize + nRevSize + nOffset) - nRecvSize, lengthHolder[0]);
                    nRevSize += lengthHolder[0];

                    // 设置每次读取的数据长度
                    lengthHolder[0] = pReadLen - nRevSize;
                } else {
                    lengthHolder[0] = pReadLen - nRevSize;
                }
            }
            pRead[0] = nRevSize;

            return 0;
        }
    }
}
