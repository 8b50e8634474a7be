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

import java.io.BufferedOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

    public class DeviceSession implements Serializable {
        private static final long serialVersionUID = -4742548729710406686L;
        public String did;
        public st_PPCS_Session ppcsSession;
        public int handleSession = -1;
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();
        public boolean isLoadThread = false;
        public ReceiveThread receiveThread = null;

        /**
         * Resets the connection state but keeps the registered AV listeners, so they apply again
         * after the next connect.
         */
        public void clearData() {
            handleSession = -1;
            ppcsSession = null;
            isLoadThread = false;
        }

        /**
         * Also drops all registered AV listeners.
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
    public static final int ERR_TIMEOUT = -5000;
    public static final int INVALID_HANDLE = -1;
    public static final byte DEFAULT_SEARCH_CODE = 2;
    private static P2PNewDev instance;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final byte[] MAGIC_BYTES;
    private static int timeoutMs;
    private WorkerTask workerTask;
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
    public int currentChannel;
    public String currentPath;
    private Apm audioProcessor;
    public boolean playbackActive;
    public String playbackDid;
    private byte[] audioBuffer;
    private Map<Integer, StreamRecorder> recorderMap;
    private MonitorTask monitorTask;
    private String recordPath;
    OnMp4ConvertOver mp4ConvertListener;
    private OnRecordingListener recordingListener;
    private StreamRecorder currentRecorder;
    Set<Integer> recordingChannels;
    BufferedOutputStream recordOutput;
    private LinkedHashMap<String, Integer> channelIndexMap;
    private IEasyCamStreamListener streamListener;
    private MediaHandler mediaHandler;
    public IEasyCamMp4Stream mp4Stream;
    public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();
    private LinkedHashMap<String, IAVListener> avListenerMap = new LinkedHashMap<>();
    public ConcurrentHashMap<String, StreamChannel> channelMap = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, ChannelTask> channelTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, DeviceTask> deviceTasks = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, SessionTask> sessionTasks = new ConcurrentHashMap<>(4);
    private boolean playing = false;
    private AudioPlayThread2 audioThread = null;
    public boolean autoReconnect = true;
    private String channelKey = "0";
    private boolean connecting = false;
    private AudioPlayThread3 audioThread2 = null;
    private boolean audioCaptureEnabled = false;
    private boolean talking = false;
    private boolean listening = false;
    private boolean recording = false;
    private int lastResult = -1;
    private int lastChannel = -1;
    private FrameQueue videoQueue = new FrameQueue();
    private FrameQueue audioQueue = new FrameQueue();
    private FrameQueue playbackQueue = new FrameQueue();
    private AudioTrack audioTrack = null;
    private AudioTrack playbackAudioTrack = null;
    private int audioBufferSize = 0;
    public boolean playbackPaused = false;
    public boolean m_isPlaybackPauseByUser = false;
    public boolean muted = false;
    public boolean soundEnabled = true;
    public boolean talkEnabled = false;
    public boolean listenEnabled = false;
    public boolean recordEnabled = false;
    public ConcurrentHashMap<String, Integer> sessionCounts = new ConcurrentHashMap<>(16);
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
    public ConcurrentHashMap<String, IAVListener> pendingListeners = new ConcurrentHashMap<>();
    private volatile long lastReceiveTime = 0L;
    public ConcurrentHashMap<Integer, Long> channelTimestamps = new ConcurrentHashMap<>(4);
    private final int audioFrameSamples;
    private byte[] audioDataBuffer;
    private int audioDataLength;
    short[] audioSamples;
    private Object audioLock;
    LocalPlaybackThread audioListener;
    private ConcurrentHashMap<String, IAVListener> replayListeners;
    private boolean audioProcessing;
    private boolean echoCancelEnabled;
    private boolean noiseSuppressEnabled;
    private int downloadSession;
    private boolean downloading;
    private int downloadChannel;
    private RecordHelper recordHelper;
    public ConcurrentHashMap<String, IFileDownloadListener> downloadListeners;

    static {
        TAG = "P2PNewDev";
        MAGIC_BYTES = SdkUtils.intToBytes(-16776797);
        // The default timeout is 2000 ms.
        timeoutMs = 2000;
    }

    public P2PNewDev() {
        // 160 samples per audio frame, which matches the length of audioSamples below.
        audioFrameSamples = 160;
        // A 4096-byte staging buffer for audio data, with audioDataLength tracking how much of it
        // is filled.
        audioDataBuffer = new byte[4096];
        audioDataLength = 0;
        audioSamples = new short[160];
        audioLock = new Object();
        audioListener = null;
        replayListeners = new ConcurrentHashMap<>();
        audioProcessing = false;
        echoCancelEnabled = false;
        noiseSuppressEnabled = false;
        // -1 marks that there is no active download session or channel.
        downloadSession = -1;
        downloading = false;
        downloadChannel = -1;
        recordHelper = new RecordHelper();
        downloadListeners = new ConcurrentHashMap<>();
    }

    /**
     * The instance is created lazily on the first call, without locking.
     */
    public static P2PNewDev getInstance() {
        if (instance == null) {
            instance = new P2PNewDev();
        }
        return instance;
    }

    public void setAudioCaptureEnabled(boolean enabled) {
        this.audioCaptureEnabled = enabled;
    }

    /**
     * The dispatcher is stopped only when the key changes, compared case-insensitively. The
     * auto-reconnect flag is set in either case.
     */
    public void setChannelKey(String did, boolean enabled) {
        this.autoReconnect = enabled;
        if (!this.channelKey.equalsIgnoreCase(did)) {
            this.stopDispatcher();
        }

        this.channelKey = did;
    }

    /**
     * The location counter is reset to 0 on every call, but the audio thread is started only when
     * none exists.
     */
    public void initDevicesOperate() {
        this.locationCounter.put("location", 0);
        if (this.audioThread == null) {
            this.playing = true;
            this.audioThread = new AudioPlayThread2();
            DevicesManage.getInstance().cachedThreadPool.execute(this.audioThread);
        }

        // If the lookup fails, the exception is printed and the method fields are left as they
        // were, possibly null.
        try {
            this.callbackClass = Class.forName("com.welteren.gcd10000.core.global.DevicesOperate");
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
     * AudioPlayThread2. AudioPlayThread3 is only flagged to stop, and its reference is kept.
     */
    public void stopReceiveThread() {
        if (this.audioThread != null) {
            this.playing = false;
            this.audioThread = null;
        }

        if (this.audioThread2 != null) {
            this.audioThread2.running = false;
        }

    }

    /**
     * A cached session id for the did is returned without reconnecting. Otherwise -2 means the did
     * was too short or empty. Any other negative value is the connect result, which is not cached.
     */
    public int checkLanStatus(String did) {
        int sessionId = -2;
        if (this.channelIndexMap != null && this.channelIndexMap.containsKey(did)) {
            try {
                sessionId = this.channelIndexMap.get(did);
            } catch (Exception e) {
                sessionId = -2;
            }
        }

        // All connects made here use search code 63, whatever the caller's mode.
        if (sessionId < 0 && !TextUtils.isEmpty(did) && did.length() > 5) {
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
            // Only non-negative ids are cached, so a failed lookup is retried on the next call.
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
     * The failure value depends on the mode: -2 for CONN_SERVER, -1 for CONN_LOGIN and 0 for any
     * other mode. It is returned unchanged when the did is empty or shorter than 6 characters.
     */
    public int connectWithMode(String did, String connectionType) {
        // 按连接方式选择搜索码；DID 不合法时返回对应的失败值
        int failResult;
        int searchCodeValue;
        // The switch is on a String, so a null mode throws a NullPointerException.
        switch(connectionType) {
            case "CONN_SERVER":
                failResult = -2;
                searchCodeValue = 127;
                break;
            case "CONN_LOGIN":
                failResult = -1;
                searchCodeValue = 121;
                break;
            // An unknown mode still connects, using search code 0. The caller cannot tell the
            // default failure value 0 apart from a real session id of 0.
            default:
                failResult = 0;
                searchCodeValue = 0;
        }

        // Both codes fit in a byte: 127 is the byte maximum and 121 is below it, so the cast keeps
        // their values.
        byte searchCode = (byte) searchCodeValue;
        int sessionId = failResult;
        // A length of more than 5 is needed because the first 6 characters are taken below.
        if (!TextUtils.isEmpty(did) && did.length() > 5) {
            // Prefix checks run in order, and the first match picks the server string. The NGL
            // check looks anywhere in the first 6 characters, while most later checks use
            // startsWith.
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

    public int connectDevice(String did, boolean forceSearch, boolean useCache) {
        // Dids starting with "IOTDBB" skip the low-power and cache logic. They always use search
        // code 94 with no forced search and no cache.
        if (did.startsWith("IOTDBB")) {
            return this.openSession(did, (byte)94, false, false);
        } else {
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

                    // The device is woken before each try, for up to 3 tries. The first handle of
                    // 0 or more is returned. If every try fails, the result of the last try is
                    // returned.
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
                // Without a forced search, a search is still allowed if the caller asks for the
                // cache or if SearchCodeCache allows this did.
                allowSearch = useCache || SearchCodeCache.getInstance().isSearchCodeAllowed(did);
                return this.openSession(did, (byte)122, false, allowSearch);
            }
        }
    }

    /**
     * This works the same as connectDevice but takes the caller's search code and has no "IOTDBB"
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
            allowSearch = useCache || SearchCodeCache.getInstance().isSearchCodeAllowed(did);
            return this.openSession(did, searchCode, false, allowSearch);
        }
    }

    /**
     * Returns 0 on success, not the session handle; the handle is stored in the DeviceSession
     * under devices. A negative value is the connect result passed straight back. If the session
     * already holds a handle of 0 or more, no connection is attempted and 0 is returned.
     */
    public int openSession(String did, byte searchCode, boolean forceSearch, boolean enableCache) {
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
            // The start time goes into connMap before connecting, so it is present even when the
            // attempt fails.
            DevicesManage.getInstance().connMap.put(did, connStartTime);
            int connResult = this.connectP2P(session.did, searchCode, forceSearch, enableCache);
            Logger.info("connectDev_", "conn over did:" + did + " session:" + connResult);
            if (connResult < 0) {
                this.notifyReceiver("connectDev_ did:" + did + " 连接失败，错误码:" + connResult);
                return connResult;
            }

            // The reported cost is the connect time in milliseconds, measured from the same start
            // time that is stored in connMap.
            long cost = System.currentTimeMillis() - connStartTime;
            this.notifyReceiver("connectDev_ did:" + did + " 连接成功 耗时" + cost);
            // The search-code result is recorded only after a successful connect. Failed attempts
            // return early and are never recorded.
            SearchCodeCache.getInstance().recordSearchCodeResult(did, forceSearch);
            st_PPCS_Session ppcsSession = new st_PPCS_Session();
            ppcsSession.searchCode = searchCode;
            // skipDeviceRelay is 1 for a forced search or when the did prefix is in the low-power
            // list; otherwise it is 0.
            if (forceSearch) {
                ppcsSession.skipDeviceRelay = 1;
            } else {
                boolean lowPower = false;
                if (DevicesManage.getInstance().getLowPowerDidList().contains(getDidPrefix(did))) {
                    lowPower = true;
                }

                ppcsSession.skipDeviceRelay = (byte)(lowPower ? 1 : 0);
            }

            session.handleSession = connResult;
            session.ppcsSession = ppcsSession;

            // 复制待注册的回调监听器
            try {
                // Every pending listener whose key starts with this did is copied into the
                // session. Once at least one is copied, the whole pending map is cleared,
                // including entries for other dids. If none match, the map is left as it is.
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

            // The session is put back under its did. The key is the same one used at lookup, so
            // the existing entry is replaced and no duplicate is added.
            String id = session.did;
            this.devices.put(id, session);
            // 启动接收线程
            if (session.isLoadThread) {
                return 0;
            }

            session.isLoadThread = true;
            session.receiveThread = new ReceiveThread(id);
            DevicesManage.getInstance().cachedThreadPool.execute(session.receiveThread);
        }

        return 0;
    }
}
