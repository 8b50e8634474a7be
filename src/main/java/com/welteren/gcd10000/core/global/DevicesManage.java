package com.welteren.gcd10000.core.global;

import static com.welteren.gcd10000.core.global.ConstantsCore.eBroadcastCMD.*;
import static com.welteren.gcd10000.core.global.ConstantsCore.eZWP2P_CMD.*;

import android.graphics.Bitmap;
import android.util.Log;

import com.p2p.h265_api.HWH265_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.welteren.core.WakeupAndQuery;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.SettingListener;
import com.welteren.gcd10000.core.SettingListenerByProtocol;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.SearchCodeCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 设备管理：每个设备命令从这里发出（P2P 设备经 P2PNewDev，p6s--- 局域网设备经 P2PNewDevProtocol），
 * 设备回复经 receiveCmd 交给设置监听器。请求负载为 JSON，所有值都是字符串。
 */
public class DevicesManage {

    private static final String TAG = "DevicesManage";

    private static DevicesManage manager;

    /**
     * Must be set before any status check or device reply; those paths call it without a null
     * check.
     */
    public static ISettingListener mSettingListener;
    public static Bitmap initBitmap;

    public ISettingListenerByProtocol mSettingListenerByProtocol = new SettingListenerByProtocol();
    public ThreadPoolExecutor cachedThreadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    public ConcurrentHashMap<String, Long> cmdMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Long> connMap = new ConcurrentHashMap<>();
    // 按天查询录像的回调，等设备回复 401 时取出
    public ConcurrentHashMap<String, DevRetCallback.GetRecordInfoByDayListener> dayListeners = new ConcurrentHashMap<>();

    private List<String> lowPowerDidList = new CopyOnWriteArrayList<>();
    private final List<String> linkDidList = new CopyOnWriteArrayList<>();
    // 正在检查的 did（每个 did 同时只做一次检查）
    private final Set<String> checking = ConcurrentHashMap.newKeySet();
    private boolean searchCodeLoaded = false;

    private DevicesManage() {
    }

    /**
     * Lazily created once, and every caller shares the same instance.
     */
    public static synchronized DevicesManage getInstance() {
        if (manager == null) {
            manager = new DevicesManage();
        }
        return manager;
    }

    public List<String> getLowPowerDidList() {
        return lowPowerDidList;
    }

    /**
     * The list is copied, so later changes to the caller's list are not seen here. The getter
     * returns the live copy.
     */
    public void setLowPowerDidList(List<String> list) {
        lowPowerDidList = new CopyOnWriteArrayList<>(list);
    }

    public List<String> getLinkDidList() {
        return linkDidList;
    }

    public int initAll() {
        // deinitAll shuts the pool down, and a shut-down pool rejects tasks, so a fresh one is
        // made.
        if (cachedThreadPool.isShutdown()) {
            cachedThreadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        }
        // -1 marks a decoder slot with nothing created. deinitAll deletes only H.265 slots that
        // are not -1.
        Arrays.fill(ConstantsCore.m_nInitH264DecoderMore, -1);
        Arrays.fill(ConstantsCore.m_nInitH265DecoderMore, -1);
        P2PNewDev.getInstance().initDevicesOperate();
        P2PNewDevProtocol.getInstance().initPlayback();
        return 0;
    }

    /**
     * Decoders are freed only after every connection and the receive thread have been stopped.
     * Always returns 0.
     */
    public int deinitAll() {
        P2PNewDevProtocol protocol = P2PNewDevProtocol.getInstance();
        for (String did : protocol.devices.keySet()) {
            protocol.disconnectDev(did);
        }
        protocol.stopPlayback();
        P2PNewDev dev = P2PNewDev.getInstance();
        dev.disconnectDev(dev.devices.keySet().toArray(new String[0]));
        dev.stopReceiveThread();
        for (int i = 0; i < ConstantsCore.m_nInitH265DecoderMore.length; i++) {
            if (ConstantsCore.m_nInitH265DecoderMore[i] != -1) {
                HWH265_APIs.delete(i);
            }
        }
        Arrays.fill(ConstantsCore.m_nInitH264DecoderMore, -1);
        Arrays.fill(ConstantsCore.m_nInitH265DecoderMore, -1);
        // Running check tasks are interrupted. Until initAll makes a new pool, onPool's execute is
        // rejected.
        cachedThreadPool.shutdownNow();
        return 0;
    }

    // ---------------- 连接与状态 ----------------

    public void checkStatusWhenAdd(String did) {
        checkStatus(did, true);
    }

    public void checkStatusWithMode(String did, int mode) {
        checkStatus(did, mode == 1);
    }

    // 连接失败时回报 结果-6000（未连上），连上后回报会话检查结果（0 在线）
    private void checkStatus(final String did, final boolean search) {
        onPool("status_" + did, () -> {
            // Loaded on the first check that finds a context. If no context is set yet, the next
            // check tries again.
            if (!searchCodeLoaded && SettingListener.mcontext != null) {
                searchCodeLoaded = true;
                SearchCodeCache.getInstance().init(SettingListener.mcontext);
            }
            int ret;
            if (isProtocol(did)) {
                ret = P2PNewDevProtocol.getInstance().checkOnline(did);
            } else {
                ret = P2PNewDev.getInstance().connectDevice(did, search, false);
                // Connection failures are shifted so they cannot be mistaken for session results:
                // -3 becomes -6003. LAN devices return checkOnline's value unshifted.
                ret = ret < 0 ? ret - 6000 : P2PNewDev.getInstance().checkSessionStatus(did);
            }
            Log.i(TAG, "checkStatus did:" + did + " ret:" + ret);
            mSettingListener.vRetGetDeviceStatus(did, ret);
        });
    }

    public int onlyCheck(String did) {
        return isProtocol(did) ? P2PNewDevProtocol.getInstance().checkOnline(did) : P2PNewDev.getInstance().checkSessionStatus(did);
    }

    public void checkServerStatus(final String did) {
        onPool("server_" + did, () -> mSettingListener.vRetGetDeviceServerStatus(did, isProtocol(did)
                ? P2PNewDevProtocol.getInstance().checkOnline(did) : probe(did, P2PNewDev.CONN_SERVER_KEY)));
    }

    public void checkServerOffline(final String did, final int wakeupQuery) {
        onPool("offline_" + did, () -> mSettingListener.vRetGetDeviceServerOffline(did,
                wakeupQuery == 1 ? WakeupAndQuery.onlineQuery(did) : probe(did, P2PNewDev.CONN_LOGIN_KEY)));
    }

    // 单独建一个会话试连服务器，成功则关掉它并返回 0
    private int probe(String did, String mode) {
        int handle = P2PNewDev.getInstance().connectWithMode(did, mode);
        // The probe session is closed at once, so probing never leaves a session open. A negative
        // handle is returned as the error.
        if (handle >= 0) {
            PPCS_APIs.PPCS_Close(handle);
            return 0;
        }
        return handle;
    }

    /**
     * Keys carry a kind prefix, so a status check and a server check for the same did can run
     * together. A repeat of the same kind while one runs is dropped and gets no callback.
     */
    private void onPool(final String key, final Runnable job) {
        if (!checking.add(key)) {
            Log.e(TAG, "正在检查 " + key);
            return;
        }
        cachedThreadPool.execute(() -> {
            try {
                job.run();
            } finally {
                checking.remove(key);
            }
        });
    }

    public void disconnectDevice(String... dids) {
        for (String did : dids) {
            if (isProtocol(did)) {
                P2PNewDevProtocol.getInstance().disconnectDev(did);
            } else {
                P2PNewDev.getInstance().disconnectDev(did);
            }
        }
    }

    public void regStreamOfflineListener(String did, P2POfflineListener listener) {
        P2PNewDev.getInstance().setOfflineListener(did, listener);
    }

    public void regAVListener(String did, int channel, IAVListener listener) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().addAVListener(did, channel, listener);
        } else {
            P2PNewDev.getInstance().registerAVListener(did, channel, listener);
        }
    }

    public void unregAVListener(String did, int channel, IAVListener listener) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().removeAVListener(did, channel, listener);
        } else {
            P2PNewDev.getInstance().unregisterAVListener(did, channel, listener);
        }
    }

    // ---------------- 命令 ----------------

    public short verification(String did, String user, String pwd) {
        if (isProtocol(did)) {
            return (short) P2PNewDevProtocol.getInstance().verifyDevice(did, user, pwd);
        }
        return send(did, AUTH, json("user", user, "password", pwd));
    }

    /** 返回命令序号，RET_AUTHV2 的 serialNo 与之对应 */
    public short verificationV2(String did, String user, String pwd, String encrypt, String userType) {
        if (isProtocol(did)) {
            return (short) P2PNewDevProtocol.getInstance().verifyDevice(did, user, pwd);
        }
        return send(did, AUTHV2, json("user", user, "password", pwd, "encrypt", encrypt, "user_type", userType));
    }

    /** request 为 "METHOD /path"，PUT 的内容在空行之后；body 非空时接在空行后 */
    public short cmd902(String did, String request, String body) {
        // Only DeviceCap is sent for LAN devices. The return is always -1, since there is no
        // serial number to match.
        if (isProtocol(did)) {
            if (request.contains("/System/DeviceCap")) {
                P2PNewDevProtocol.getInstance().getDeviceCap(did);
            } else {
                Log.e(TAG, "cmd902 局域网设备不支持:" + request);
            }
            return -1;
        }
        // For example, "PUT /x" with body "a=1" is sent as "PUT /x\r\n\r\na=1". A null or empty
        // body sends the request alone.
        return send(did, GET_SET_CONFIG_BY_HTTP, body == null || body.isEmpty() ? request : request + "\r\n\r\n" + body);
    }

    public void getDeviceInfo(String did) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().getDeviceInfo(did);
        } else {
            send(did, DEVICEINFO, json());
        }
    }

    public void getDeviceSysTime(String did) {
        send(did, GET_DEVICETIME, json());
    }

    public void getNetcardInfo(String did) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().getNetcardInfo(did);
        } else {
            send(did, GET_NETCARD_INFO, json());
        }
    }

    public void getNetcfg(String did) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().getNetcfg(did);
        } else {
            send(did, GET_NETCFG, json());
        }
    }

    public void getWifiInfo(String did, String mac) {
        if (isProtocol(did)) {
            // 局域网协议没有 Wi-Fi 查询：当即答 failed
            mSettingListener.getWifiInfo(did, json("result", "failed"), (short) 0);
        } else {
            send(did, GET_WIFI_INFO, json("mac", mac));
        }
    }

    public void pushNotify(String did, String notify) {
        send(did, MSG_NOTIFY, json("notify", notify));
    }

    public void ptzNormal(String did, String channel, String direction, String speed, String lastTime, String action) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().ptzControl(did, channel, direction, speed, action);
        } else {
            send(did, PTZ_NORMAL, json("channel", channel, "direction", direction, "speed", speed, "last_time", lastTime, "action", action));
        }
    }

    public int getCodeRateByChannel(String did, int channel) {
        return P2PNewDev.getInstance().getCodeRate(did, channel);
    }

    public void setAov(int type) {
        // 1 turns it on; any other value turns it off.
        P2PNewDev.getInstance().isBackPlayback = type == 1;
    }

    // ---------------- 实时视频、音频、对讲 ----------------

    public void openVideoStream(String did, String channel, String quality, String operateInfo) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().openVideoStream(did, channel, quality);
        } else {
            send(did, OPENSTREAM, json("channel", channel, "quality", quality), channel);
        }
    }

    public void closeVideoStream(String did, String channel) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().closeVideoStream(did, channel);
        } else {
            send(did, CLOSESTREAM, json("channel", channel), channel);
        }
    }

    public void openAudioStream(String did, String channel) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().startAudioStream(did, channel);
        } else {
            send(did, AUDIOSTART, json("channel", channel), channel);
        }
    }

    public void closeAudioStream(String did, String channel) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().resetAudio(did, channel);
        } else {
            send(did, AUDIOSTOP, json("channel", channel), channel);
        }
    }

    // 本地音频解码开关（P2PNewDev 以 setChannelKey 的标志为"音频关闭"）
    public void openAudioDecode(String did) {
        P2PNewDev.getInstance().setChannelKey(did, false);
    }

    public void closeAudioDecode(String did) {
        P2PNewDev.getInstance().setChannelKey(did, true);
    }

    public void setDeviceImageQuality(String did, int channel, String quality) {
        if (isProtocol(did)) {
            // For LAN devices quality must be a decimal integer, or parseInt throws.
            P2PNewDevProtocol.getInstance().setImageQuality(did, String.valueOf(channel), Integer.parseInt(quality));
        } else {
            send(did, SET_QUALITY, json("channel", channel, "quality", quality));
        }
    }

    public void startTalkByChannel(String did, int channel) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().startTalk(did);
        } else {
            send(did, START_TALK, json("channel", channel));
        }
    }

    public void stopTalkByChannel(String did, int channel) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().stopTalk(did);
        } else {
            send(did, STOP_TALK, json("channel", channel));
        }
    }

    public void speak(String did, String onOff) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().speak(did, onOff);
        } else {
            send(did, SPEAK, json("speak", onOff));
        }
    }

    // 对讲的采集与发送（全双工时带回声消除）；局域网设备由 P2PNewDevProtocol 的对讲任务自己处理
    public void openRemoteSpeakStream(String did, int playType, boolean fullDuplex) {
        if (!isProtocol(did)) {
            P2PNewDev.getInstance().startAudioSession(did, playType, fullDuplex);
        }
    }

    public void closeRemoteSpeakStream(String did, boolean fullDuplex) {
        if (!isProtocol(did)) {
            P2PNewDev.getInstance().stopSession(did, fullDuplex);
        }
    }

    // ---------------- 本地录像 ----------------

    public void startRecord(String did, int channel, String path, boolean hardwarePlay, OnMp4ConvertOver listener) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().setOnMp4ConvertOver(listener);
            P2PNewDevProtocol.getInstance().startRecord(did, channel, path);
        } else {
            P2PNewDev.getInstance().setMp4ConvertListener(listener);
            P2PNewDev.getInstance().startRecord(did, channel, path, hardwarePlay);
        }
    }

    public boolean stopRecord(String did) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().stopRecord();
            return true;
        }
        return P2PNewDev.getInstance().stopRecord();
    }

    public void startDualRecord(String did, String path1, String path2, boolean hardwarePlay, OnMp4ConvertOver listener) {
        P2PNewDev.getInstance().setMp4ConvertListener(listener);
        P2PNewDev.getInstance().startMultiRecord(did, "11", new String[]{path1, path2});
    }

    public void stopDualRecord() {
        P2PNewDev.getInstance().stopMultiRecord();
    }

    // ---------------- 录像查询与回放 ----------------

    public void getRecordinfoByMonth(String did, int index, int channel, String type, String year, String month) {
        if (isProtocol(did)) {
            int y = Integer.parseInt(year), m = Integer.parseInt(month);
            Calendar cal = Calendar.getInstance();
            // Calendar months count from 0. Day 1 is set so getActualMaximum measures the
            // requested month, not a rolled-over one when today's day number is past that month's
            // end.
            cal.set(y, m - 1, 1);
            String ym = String.format("%04d%02d", y, m);
            // Month "4" gives ym "YYYY04" and a range from "YYYY0401 00:00:00" to "YYYY0430
            // 23:59:59".
            P2PNewDevProtocol.getInstance().getRecordInfoByMonth(did, String.valueOf(channel), ym, ym + "01 00:00:00",
                    ym + String.format("%02d", cal.getActualMaximum(Calendar.DAY_OF_MONTH)) + " 23:59:59");
        } else {
            send(did, GET_RECORDINFO_BY_MONTH, json("index", index, "channel", channel, "type", type, "year", year, "month", month));
        }
    }

    public void getRecordInfoByDay(String did, int index, int channel, String type, String year, String month, String day,
                                   DevRetCallback.GetRecordInfoByDayListener listener) {
        // Stored before sending, so a fast reply finds it. A second query for the same did
        // replaces the earlier listener, which is then never called.
        dayListeners.put(did, listener);
        if (isProtocol(did)) {
            // Month "3" and day "5" give "YYYY0305"; substring(0, 6) is the year and month.
            String ymd = String.format("%04d%02d%02d", Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            P2PNewDevProtocol.getInstance().getRecordInfoByDay(did, String.valueOf(channel), ymd.substring(0, 6), ymd,
                    ymd + " 00:00:00", ymd + " 23:59:59");
        } else {
            send(did, GET_RECORDINFO_BY_DAY, json("index", index, "channel", channel, "type", type, "year", year, "month", month, "day", day));
        }
    }

    public void playbackStart(String did, int channel, int channelNum, String type, String startTime, String endTime, String stream) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().playbackStart(did, String.valueOf(channel), startTime, startTime, endTime, channel, 1);
        } else {
            send(did, PLAYBACK_START, json("channel", channel, "channel_num", channelNum, "type", type, "start_time", startTime,
                    "end_time", endTime, "stream", stream), String.valueOf(channel));
        }
    }

    /** 设备端暂停/继续回放（"true"/"false"），缓冲流控也用它 */
    public void playbackPause(String did, String pause) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().playbackPause2(did, pause);
        } else {
            send(did, PLAYBACK_PAUSE, json("pause", pause));
        }
    }

    /** 用户暂停：pause 为 true 时暂停，false 时继续 */
    public void playbackPauseControl(String did, boolean pause) {
        if (isProtocol(did)) {
            // The flag is set first, so it already reflects the user's choice when the pause
            // command goes out.
            P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = pause;
        } else {
            P2PNewDev.getInstance().m_isPlaybackPauseByUser = pause;
        }
        playbackPause(did, String.valueOf(pause));
    }

    public void playbackSeek(String did, String time) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().playbackSeek(did, time);
        } else {
            // 帧时间是摄像机的挂钟时间按 UTC 写出，定位时间换成同样的形式
            long seek = P2PNewDev.parseDateToMillis(time.replace("-", ""));
            // In a UTC+8 zone getOffset returns 28,800,000, so the seek time moves 8 hours later
            // to match the frame times.
            P2PNewDev.getInstance().setBackSeekTime(seek + TimeZone.getDefault().getOffset(seek));
            send(did, PLAYBACK_SEEK, json("time", time));
        }
    }

    public void playbackSpeed(String did, int speed, String startTime) {
        send(did, PLAYBACK_SPEED, json("speed", speed, "start_time", startTime));
    }

    public void changePlaybackSpeedSuccess(String did, int channel, int speed) {
        P2PNewDev.getInstance().setPlaybackSpeed(did, channel, speed);
    }

    public void playbackInsert(String did, int channel) {
        send(did, PLAYBACK_INSERT, json("channel", channel), String.valueOf(channel));
    }

    public void playbackRemove(String did, int channel) {
        send(did, PLAYBACK_REMOVE, json("channel", channel), String.valueOf(channel));
    }

    public void playbackClose(String did, int channel) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().playbackClose(did, channel);
        } else {
            send(did, PLAYBACK_CLOSE, json("channel", channel), String.valueOf(channel));
        }
    }

    /** 回放声音：close 为 true 时关闭，否则只播放该通道的声音 */
    public void playAudioClose(String did, String channel, boolean close) {
        if (isProtocol(did)) {
            P2PNewDevProtocol.getInstance().setPlaybackEnded(did, "", close);
        } else {
            // -1 means no channel. When opening, channel must be a decimal integer, or parseInt
            // throws.
            P2PNewDev.getInstance().setAudioLimitChannel(close ? -1 : Integer.parseInt(channel));
            P2PNewDev.getInstance().setChannelKey(channel, close);
        }
    }

    // ---------------- 发送与接收 ----------------

    private static boolean isProtocol(String did) {
        // did must not be null. This prefix alone decides which path every command takes.
        return did.startsWith(ConstantsCore.PROTOCOL_HEAD);
    }

    private static String json(Object... keyValues) {
        JSONObject obj = new JSONObject();
        try {
            // Arguments are key/value pairs, and keys must be Strings. A trailing key without a
            // value is dropped. Values become strings: json("channel", 2) gives {"channel":"2"},
            // and json() gives "{}".
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                obj.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return obj.toString();
    }

    // location[0]（通道）供 sendCommand 分配/释放解码位置
    private short send(String did, int cmd, String payload, String... location) {
        // The length passed is the UTF-8 byte count, not the character count; these differ for
        // non-ASCII text.
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        return P2PNewDev.getInstance().sendCommand(did, cmd, data, data.length, location);
    }

    /** 设备回复：序号取包头第 6、7 字节，按命令类型交给设置监听器 */
    public static void receiveCmd(String did, int sync, int type, int len, String json, byte[] buf) {
        ISettingListener l = mSettingListener;
        short seq = (short) PublicFunction.getLong(buf, 6, 7);
        switch (type) {
            case CLIENT_NUMBER: l.retTooManyClient(did, json, seq); break;
            case AUTH: l.retAuth(did, json, seq); break;
            case AUTHV2: l.retAuthV2(did, json, seq); break;
            case MODIFY_PASSWORD: l.retModifyPwd(did, json, seq); break;
            case MODIFY_PASSWORD_BY_TOKEN: l.retModifyPwdByToken(did, json, seq); break;
            case MSG_NOTIFY: l.retMsgNotify(did, json, seq); break;
            case GET_FIREWARE_DESC_LIST: l.retGetFirewareDescList(did, json, seq); break;
            case START_UPGRADE: l.startUpgrade(did, json, seq); break;
            case STOP_UPGRADE: l.stopUpgrade(did, json, seq); break;
            case GET_UPGRADE_STATUS: l.getUpgradeStatus(did, json, seq); break;
            case RESUME_FACTORY: l.resumeFactory(did, json, seq); break;
            case OPENSTREAM: l.retOpenStream(did, json, seq); break;
            case CLOSESTREAM: l.retCloseStream(did, json, seq); break;
            case AUDIOSTART: l.retAudioStart(did, json, seq); break;
            case AUDIOSTOP: l.retAudioStop(did, json, seq); break;
            case START_TALK: l.startTalk(did, json, seq); break;
            case SPEAK: l.speak(did, json, seq); break;
            case STOP_TALK: l.stopTalk(did, json, seq); break;
            case START_DOWNLOAD: l.retStartDownload(did, json, seq); break;
            case DOWNLOAD: l.retDownload(did, json, seq); break;
            case STOP_DOWNLOAD: l.retStopDownload(did, json, seq); break;
            case DEVICEINFO: l.retDeviceInfo(did, json, seq); break;
            case DEVICECAP: l.retDeviceCap(did, json, seq); break;
            case GET_DEVICETIME: l.retGetDeviceTime(did, json, seq); break;
            case SET_DEVICETIME: l.retSetDeviceTime(did, json, seq); break;
            case GET_QUALITY: l.retGetDeviceQuality(did, json, seq); break;
            case SET_QUALITY: l.retSetDeviceQuality(did, json, seq); break;
            case GET_RECORD_SCHEDULE: l.retGetRecordSchedule(did, json, seq); break;
            case SET_RECORD_SCHEDULE: l.retSetRecordSchedule(did, json, seq); break;
            case GET_IRCUT_SETTING: l.retGetIRcutSetting(did, json, seq); break;
            case SET_IRCUT_SETTING: l.retSetIRcutSetting(did, json, seq); break;
            case GET_MIRROR_MODE: l.getMirrorMode(did, json, seq); break;
            case SET_MIRROR_MODE: l.setMirrorMode(did, json, seq); break;
            case GET_EMAIL_SETTING: l.getEmailSetting(did, json, seq); break;
            case SET_EMAIL_SETTING: l.setEmailSetting(did, json, seq); break;
            case GET_MOTION: l.getMotion(did, json, seq); break;
            case SET_MOTION: l.setMotion(did, json, seq); break;
            case GET_DST: l.getDST(did, json, seq); break;
            case SET_DST: l.setDST(did, json, seq); break;
            case GET_CODEC_CFG: l.getCodecCfg(did, json, seq); break;
            case SET_CODEC_CFG: l.setCodecCfg(did, json, seq); break;
            case GET_OSD: l.getOSD(did, json, seq); break;
            case SET_OSD: l.setOSD(did, json, seq); break;
            case PTZ_CAP: l.retPTZCap(did, json, seq); break;
            // Both PTZ command types report through the same callback.
            case PTZ_NORMAL: case PTZ_CONTROL: l.retPTZNormal(did, json, seq); break;
            case PTZ_PRESET: l.retPTZPreset(did, json, seq); break;
            case PTZ_TRACK: l.retPTZTrack(did, json, seq); break;
            case PTZ_CRUISE: l.retPTZCruise(did, json, seq); break;
            case GET_RECORDINFO_BY_MONTH: l.retGetRecordInfoByMonth(did, json, seq); break;
            case GET_RECORDINFO_BY_DAY:
                // Removed on use, so each stored listener gets at most one reply. Without one, the
                // reply goes to the serial-number form.
                DevRetCallback.GetRecordInfoByDayListener dayListener = getInstance().dayListeners.remove(did);
                if (dayListener != null) {
                    l.retGetRecordinfoByDay(did, json, dayListener);
                } else {
                    l.retGetRecordinfoByDay(did, json, seq);
                }
                break;
            case PLAYBACK_START: l.retPlaybackStart(did, json, seq); break;
            case PLAYBACK_SPEED: l.retPlaybackSpeed(did, json, seq); break;
            case PLAYBACK_MANAGE_CHANNEL: l.retPlaybackManageChannel(did, json, seq); break;
            case PLAYBACK_SEEK: l.retPlaybackSeek(did, json, seq); break;
            case PLAYBACK_CLOSE: l.retPlaybackClose(did, json, seq); break;
            case PLAYBACK_PAUSE: l.retPlaybackPause(did, json, seq); break;
            case PLAYBACK_INSERT: l.retPlaybackInsert(did, json, seq); break;
            case PLAYBACK_REMOVE: l.retPlaybackRemove(did, json, seq); break;
            case PLAYBACK_CTL: l.retPlaybackCtl(did, json, seq); break;
            // The payload is the len bytes after the 16-byte header.
            case SNAPSHOT: l.retSnapshot(did, Arrays.copyOfRange(buf, 16, 16 + len), seq); break;
            case REMOTE_REBOOT: l.remoteReboot(did, json, seq); break;
            case GET_NETCARD_INFO: l.getNetcardInfo(did, json, seq); break;
            case GET_SDCARD_INFO: l.retGetSDcardInfo(did, json, seq); break;
            case FORMAT_SDCARD: l.retFormatSDcard(did, json, seq); break;
            case GET_SDCARD_FORMATTING_PROCESS: l.retGetSDcardFormattingProcess(did, json, seq); break;
            case GET_WIFI_INFO: l.getWifiInfo(did, json, seq); break;
            case SET_WIFI_INFO: l.setWifiInfo(did, json, seq); break;
            case SET_WIFI_INFO_V2: l.setWifiInfoV2(did, json, seq); break;
            case ENTER_AP_MODE: l.enterAPMode(did, json, seq); break;
            case GET_NETCFG: l.getNetcfg(did, json, seq); break;
            case SET_NETCFG: l.setNetcfg(did, json, seq); break;
            case GET_AP_LIST: l.getAPList(did, json, seq); break;
            case MESSAGE: l.message(did, json, seq); break;
            case EVENT_SUB: l.retEventSub(did, json, seq); break;
            case EVENT_UNSUB: l.retEventUnSub(did, json, seq); break;
            case MESSAGE_EX: l.messageEx(did, json, seq); break;
            case CLIENT_STREAM_LIST: l.retClientStreamList(did, json, seq); break;
            case GET_VENC_PROMPT: l.getVencPrompt(did, json, seq); break;
            case SET_VENC_PROMPT: l.setVencPrompt(did, json, seq); break;
            case GET_SET_CONFIG_BY_HTTP:
                int jpeg = jpegOffset(buf, len);
                if (jpeg > 0) {
                    // Length runs from the JPEG start to the payload end: with len 1000 and JPEG
                    // at 56, 16 + 1000 - 56 = 960.
                    l.getScreenShotByHttp(did, buf, jpeg, 16 + len - jpeg, seq);
                } else {
                    l.getSetConfigByHttp(did, json, seq);
                }
                break;
            case SET_DEVICE_UPDATE: l.setDeviceUpdate(did, json, seq); break;
            case SET_DEVICE_UPDATE_STATUS: l.getDeviceVersion(did, json, seq); break;
            case GET_LIGHT: l.getLight(did, json, seq); break;
            case SET_LIGHT: l.setLight(did, json, seq); break;
            case GET_FRONT_DEVICE_LIST: l.getChannelList(did, json, seq); break;
            case SET_FRONT_DEVICE_LIST: l.setChannelList(did, json, seq); break;
            case GET_DETECTED_DEVICE_LIST: l.getDetectedDeviceList(did, json, seq); break;
            case GET_FRONT_DEVICE_STATUS_LIST: l.getChanelStatusList(did, json, seq); break;
            // Unknown types are logged and dropped, with no callback.
            default:
                Log.e(TAG, "未处理的命令 did:" + did + " type:" + type + " seq:" + seq);
                break;
        }
    }

    // JPEG（FF D8）在负载开头或在 HTTP 头的空行之后时返回它在 buf 中的位置，否则 -1
    private static int jpegOffset(byte[] buf, int len) {
        // Stops at the last byte pair inside the payload; len 0 or 1 returns -1. The first match
        // wins.
        for (int i = 16; i + 1 < 16 + len; i++) {
            if (buf[i] == (byte) 0xFF && buf[i + 1] == (byte) 0xD8
                    && (i == 16 || (i >= 20 && buf[i - 4] == '\r' && buf[i - 3] == '\n' && buf[i - 2] == '\r' && buf[i - 1] == '\n'))) {
                return i;
            }
        }
        return -1;
    }
}
