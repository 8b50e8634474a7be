// Stand-in for the native LAN protocol library (com.p2p.protocol) and the "p6s---ip:port" devices
// it reaches. Nothing opens a socket: a device is the camera folder <monitorx.camera.dir>/p6s---ip:port/
// (as a PPCS camera is <monitorx.camera.dir>/<DID>/), read with PPCS_APIs' folder helpers. It is
// online while its folder exists; a login checks user/password of device.properties; device info,
// netcfg and netcard type answer from device.properties, the data-exist check and the history query
// from records/YYYYMMDD.txt. A live or history stream, once its callback is set and it is started
// (StreamMediaControl 1), sends H.264 frames (and G.711 silence) with a 28-byte .prv header to
// P2PNewDevProtocol.onStreamData / onAudioData, the receiver initCallBack registers, until it is
// disconnected or destroyed; control 0 pauses it, HistoryStreamPosition moves it, ForceIFrame makes
// the next frame an I-frame, PTZ commands are kept per device and channel. getLocalPlayHead reads
// the .prv frame header written by FfmpegIF.P2PtoP6SHead.
package com.p2p.protocol;

import com.p2p.pppp_api.PPCS_APIs;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.entity.RealMediaHeader;

import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Protocol_APIs {
    private static final Protocol_APIs instance = new Protocol_APIs();
    private static final Map<Integer, Device> users = new ConcurrentHashMap<>();
    /** Stream, talk and history handles. */
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final byte[] SILENCE = new byte[320]; // one G.711 u-law frame of silence

    static {
        Arrays.fill(SILENCE, (byte) 0xFF);
    }

    public int recordhStream = -1;
    public String recordFileName;
    public boolean isRecording;
    public boolean isStopRecording;
    private volatile P2PNewDevProtocol receiver;

    public static Protocol_APIs getInstance() {
        return instance;
    }

    /** Registers P2PNewDevProtocol's onStreamData/onAudioData as the receivers of the streams. */
    public int initCallBack() {
        receiver = P2PNewDevProtocol.getInstance();
        return 0;
    }

    private static final class Device {
        final File dir;
        final Properties props;
        final String ip;
        /** Last PTZ command per channel: "command speed". */
        final Map<Integer, String> ptz = new ConcurrentHashMap<>();

        Device(File dir, String ip) {
            this.dir = dir;
            this.props = PPCS_APIs.deviceProperties(dir);
            this.ip = ip;
        }
    }

    private static final class Stream implements Runnable {
        final int handle, hUser, channel;
        final boolean history;
        volatile boolean callBack, playing, forceI;
        long playMs, endMs;
        int speed = 1, frameNo;

        Stream(int handle, int hUser, int channel, boolean history) {
            this.handle = handle;
            this.hUser = hUser;
            this.channel = channel;
            this.history = history;
        }

        @Override
        public void run() {
            while (streams.get(handle) == this) {
                try {
                    Thread.sleep(PPCS_APIs.TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                P2PNewDevProtocol r = instance.receiver;
                long ms;
                int no;
                boolean key;
                synchronized (this) {
                    if (!callBack || !playing || r == null || (history && endMs > 0 && playMs > endMs)) {
                        continue;
                    }
                    ms = history ? playMs : System.currentTimeMillis();
                    playMs = ms + (long) PPCS_APIs.TICK_MS * speed;
                    no = frameNo++;
                    key = forceI || no % PPCS_APIs.GOP == 0;
                    forceI = false;
                }
                byte[] video = frame(no, key ? 1 : 2, 0, ms, key ? PPCS_APIs.I_FRAME : PPCS_APIs.P_FRAME);
                r.onStreamData(video, video.length, key ? 1 : 2, no, channel, (int) (ms / 1000), (int) (ms % 1000) * 1000, handle, 0);
                byte[] audio = frame(no, 8, 2, ms, SILENCE);
                r.onAudioData(audio, audio.length, handle);
            }
        }

        /** 28-byte .prv header (codec 0 H.264, 2 G.711u) followed by the payload. */
        private static byte[] frame(int no, int type, int codec, long ms, byte[] payload) {
            byte[] head = FfmpegIF.P2PtoP6SHead(no, type, codec, (int) (ms * 90), (int) (ms / 1000), (int) (ms % 1000) * 1000, 0, payload.length);
            byte[] f = Arrays.copyOf(head, head.length + payload.length);
            System.arraycopy(payload, 0, f, head.length, payload.length);
            return f;
        }
    }

    private static File folder(byte[] ip, int port) {
        return PPCS_APIs.cameraDir("p6s---" + new String(ip, StandardCharsets.US_ASCII).trim() + ":" + port);
    }

    /** 0 = online (its folder exists), -1 = offline. ip holds the address as text. */
    public static int videoNetClientDeviceIsOnline(byte[] ip, int port, int timeoutMs) {
        return folder(ip, port) != null ? 0 : -1;
    }

    /** 0 and hUser[0] on success; -1 offline, -2 wrong user or password. */
    public static int videoNetClientUserLogin(byte[] ip, int port, String userName, String password, int[] hUser) {
        File dir = folder(ip, port);
        if (dir == null) {
            return -1;
        }
        Device device = new Device(dir, new String(ip, StandardCharsets.US_ASCII).trim());
        if (!device.props.getProperty("user", "").equals(userName) || !device.props.getProperty("password", "").equals(password)) {
            return -2;
        }
        hUser[0] = nextHandle.getAndIncrement();
        users.put(hUser[0], device);
        return 0;
    }

    public static int videoNetClientUserLogout(int hUser) {
        streams.values().removeIf(s -> s.hUser == hUser);
        return users.remove(hUser) != null ? 0 : -1;
    }

    /** channel -1: a talk stream, which sends nothing. */
    private static int open(int hUser, int channel, boolean history, int[] handle) {
        if (!users.containsKey(hUser)) {
            handle[0] = -1;
            return -1;
        }
        handle[0] = nextHandle.getAndIncrement();
        Stream s = new Stream(handle[0], hUser, channel, history);
        streams.put(handle[0], s);
        if (channel < 0) {
            return 0;
        }
        Thread t = new Thread(s, "lan-stream-" + handle[0]);
        t.setDaemon(true);
        t.start();
        return 0;
    }

    private static int close(int handle) {
        return streams.remove(handle) != null ? 0 : -1;
    }

    /** Opens a real-time stream; hStream[0] gets the stream handle. */
    public static int videoNetClientRealStreamConnect(int hUser, int channel, int streamType, int mediaType, int[] hStream) {
        return open(hUser, channel, false, hStream);
    }

    public static int videoNetClientRealStreamDisconnect(int hStream) {
        return close(hStream);
    }

    /** Sends the stream's frames to the registered receiver; -1 before initCallBack or for an unknown handle. */
    public static int videoNetClientStreamMediaCB(int hStream) {
        Stream s = streams.get(hStream);
        if (s == null || instance.receiver == null) {
            return -1;
        }
        s.callBack = true;
        return 0;
    }

    /** 1 starts (or resumes) the stream, 0 pauses it. */
    public static int videoNetClientStreamMediaControl(int hStream, int command) {
        Stream s = streams.get(hStream);
        if (s == null) {
            return -1;
        }
        s.playing = command == 1;
        return 0;
    }

    /** Opens the history stream from startTime to endTime (local times, digits yyyyMMddHHmmss). */
    public static int videoNetClientHistoryStreamMultiTypeCreate(int hUser, String startTime, String endTime, int streamType, int speed, int[] hHistory) {
        int ret = open(hUser, streamType, true, hHistory);
        if (ret == 0) {
            Stream s = streams.get(hHistory[0]);
            synchronized (s) {
                s.playMs = PPCS_APIs.time(startTime, System.currentTimeMillis());
                s.endMs = PPCS_APIs.time(endTime, 0);
                s.speed = Math.max(1, speed);
            }
        }
        return ret;
    }

    public static int videoNetClientHistoryStreamCB(int hHistory) {
        return videoNetClientStreamMediaCB(hHistory);
    }

    /** Moves the history stream to the time; it goes on with an I-frame. */
    public static int videoNetClientHistoryStreamPosition(int hHistory, String time) {
        Stream s = streams.get(hHistory);
        if (s == null || !s.history) {
            return -1;
        }
        synchronized (s) {
            s.playMs = PPCS_APIs.time(time, s.playMs);
            s.forceI = true;
        }
        return 0;
    }

    public static int videoNetClientHistoryStreamDestroy(int hHistory) {
        return close(hHistory);
    }

    /** The talk stream carries no frames from the device. */
    public static int videoNetClientVoiceStreamConnect(int hUser, int[] hTalk) {
        return open(hUser, -1, false, hTalk);
    }

    public static int videoNetClientVoiceStreamCB(int hTalk) {
        return videoNetClientStreamMediaCB(hTalk);
    }

    /** Returns the bytes accepted, or -1 for an unknown talk handle. */
    public static int videoNetClientVoiceStreamSend(int hTalk, byte[] data, int len) {
        return streams.containsKey(hTalk) ? len : -1;
    }

    public static int videoNetClientVoiceStreamDisconnect(int hTalk) {
        return close(hTalk);
    }

    /** Command 0 stop, 1..8 up, down, left, right, zoom in/out, focus in/out. */
    public static int videoNetClientPTZControl(int hUser, int channel, int command, int speed) {
        Device d = users.get(hUser);
        if (d == null) {
            return -1;
        }
        d.ptz.put(channel, command + " " + speed);
        return 0;
    }

    public static int videoNetClientForceIFrame(int hUser, int channel) {
        if (!users.containsKey(hUser)) {
            return -1;
        }
        streams.values().stream().filter(s -> s.hUser == hUser && s.channel == channel && !s.history).forEach(s -> s.forceI = true);
        return 0;
    }

    /** info[0]: JSON with model, verdor, serial_no, channel, version, dev_type of device.properties. */
    public static int videoNetClientGetDeviceInfo(int hUser, String[] info) {
        Device d = users.get(hUser);
        if (d == null) {
            return -1;
        }
        try {
            info[0] = PPCS_APIs.deviceInfo(new JSONObject(), d.props).toString();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** json[0]: the network card {type, dhcp, ip, netmask, gw, mac, dns1, dns2} at the device's address. */
    public static int videoNetClientGetNetcfg(int hUser, String[] json) {
        Device d = users.get(hUser);
        if (d == null) {
            return -1;
        }
        try {
            json[0] = PPCS_APIs.netcard(d.props, d.ip).toString();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** netcardType[0]: 0 for a wired card ("netcard=wired"), else 1 (wireless). */
    public static int videoNetClientGetNetcardInfo(int hUser, int[] netcardType) {
        Device d = users.get(hUser);
        if (d == null) {
            return -1;
        }
        netcardType[0] = "wired".equals(d.props.getProperty("netcard", "wireless")) ? 0 : 1;
        return 0;
    }

    /** days[0]: bit n set when day n+1 of the start's month (up to the end's day) has a records file. */
    public static int videoNetClientDataExistCheck(int hUser, String startTime, String endTime, int[] days) {
        Device d = users.get(hUser);
        if (d == null) {
            return -1;
        }
        LocalDate from = day(startTime), to = day(endTime);
        if (from == null || to == null) {
            return -1;
        }
        days[0] = 0;
        for (LocalDate t = from; !t.isAfter(to) && t.getMonth() == from.getMonth(); t = t.plusDays(1)) {
            if (PPCS_APIs.recordFile(d.dir, t.format(DateTimeFormatter.BASIC_ISO_DATE)).isFile()) {
                days[0] |= 1 << (t.getDayOfMonth() - 1);
            }
        }
        return 0;
    }

    /** json[0]: the recordings of dayTime (yyyyMMdd) on the channel, a JSON array of {channel, type, start_time, end_time}. */
    public static int videoNetClientHistoryStreamMultiTypeQuery(int hUser, int channel, String dayTime, String startTime, String endTime, String[] json) {
        Device d = users.get(hUser);
        if (d == null) {
            return -1;
        }
        try {
            json[0] = PPCS_APIs.recordList(d.dir, dayTime.replaceAll("\\D", ""), channel).toString();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static LocalDate day(String time) {
        String digits = time == null ? "" : time.replaceAll("\\D", "");
        return digits.length() < 8 ? null : LocalDate.parse(digits.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** Parses a 28-byte .prv frame header; null when it is not one. */
    public static RealMediaHeader getLocalPlayHead(byte[] head) {
        if (head == null || head.length < 28 || head[10] != 'P' || head[11] != '6') {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int frameno = b.getInt(0), frametype = b.getInt(4), codec = head[8] & 0xff;
        int codecId = codec == 0 ? 78 : codec == 4 ? 80 : codec == 1 ? 138 : codec == 2 ? 137 : codec;
        RealMediaHeader h = new RealMediaHeader(frametype, frameno, 0, codecId, b.getInt(16), b.getInt(20), b.getInt(24));
        h.resevered[0] = head[9];
        return h;
    }
}
