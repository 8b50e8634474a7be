/*
 * Stand-in for CS2's PPCS P2P library (com.p2p.pppp_api.PPCS_APIs, native) and for the cameras
 * it reaches. Nothing opens a socket: each camera is a folder <monitorx.camera.dir>/<DID>/ (default
 * stubs/camera) with a device.properties, answered in-process. Sessions are byte pipes per handle
 * and channel.
 * Channel 0 takes one command per write (16-byte header A3 01 00 FF, cmd, seq, 0, length, LE)
 * and gets the reply with the same header and the reply length; 902 serves <path>.xml files of
 * the folder (or a <path>.jpg picture, e.g. a snapshot), other commands answer JSON; while a live stream or playback is open the camera
 * sends H.264 frames with the 32-byte media header on channel 1.
 */
package com.p2p.pppp_api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPCS_APIs {
    public static final int ERROR_PPCS_TIME_OUT = -3;
    static final int ERROR_DEVICE_NOT_ONLINE = -6;
    static final int ERROR_INVALID_SESSION_HANDLE = -11;

    private static final AtomicInteger nextHandle = new AtomicInteger();
    private static final Map<Integer, Camera> sessions = new ConcurrentHashMap<>();

    public static int PPCS_Connect(String did, byte mode, int udpPort) {
        return connect(did);
    }

    public static int PPCS_ConnectByServer(String did, byte mode, int udpPort, String serverString) {
        return connect(did);
    }

    private static int connect(String did) {
        File dir = cameraDir(did);
        if (dir == null) {
            return ERROR_DEVICE_NOT_ONLINE;
        }
        Camera camera = new Camera(dir);
        int handle = nextHandle.getAndIncrement();
        sessions.put(handle, camera);
        Thread t = new Thread(camera, "camera-" + did);
        t.setDaemon(true);
        t.start();
        return handle;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session session) {
        return sessions.containsKey(handle) ? 0 : ERROR_INVALID_SESSION_HANDLE;
    }

    public static int PPCS_Close(int handle) {
        Camera camera = sessions.remove(handle);
        if (camera == null) {
            return ERROR_INVALID_SESSION_HANDLE;
        }
        camera.close();
        return 0;
    }

    public static int PPCS_Write(int handle, byte channel, byte[] buf, int len) {
        Camera camera = sessions.get(handle);
        if (camera == null) {
            return ERROR_INVALID_SESSION_HANDLE;
        }
        // Channel 0 carries commands; control (2), talk (3) and the rest are taken and dropped.
        if (channel == 0 && len >= 16) {
            camera.command(Arrays.copyOf(buf, len));
        }
        return len;
    }

    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Camera camera = sessions.get(handle);
        if (camera == null) {
            size[0] = 0;
            return ERROR_INVALID_SESSION_HANDLE;
        }
        return camera.pipes[channel & 7].read(buf, size, timeoutMs);
    }

    // Camera-folder helpers, shared with the LAN protocol stand-in (com.p2p.protocol.Protocol_APIs).
    public static final int GOP = 25, TICK_MS = 100;
    public static final byte[] I_FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00};
    public static final byte[] P_FRAME = {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x02, 0x00};
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** The folder <monitorx.camera.dir>/<did>, or null when it has no device.properties (no such camera). */
    public static File cameraDir(String did) {
        File dir = new File(System.getProperty("monitorx.camera.dir", "stubs/camera"), String.valueOf(did));
        return did != null && new File(dir, "device.properties").isFile() ? dir : null;
    }

    public static Properties deviceProperties(File dir) {
        Properties props = new Properties();
        try (FileReader r = new FileReader(new File(dir, "device.properties"))) {
            props.load(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    public static File recordFile(File dir, String yyyymmdd) {
        return new File(dir, "records/" + yyyymmdd + ".txt");
    }

    /** Recordings of a day (yyyyMMdd) on a channel: {channel, type, start_time, end_time}, times "yyyyMMdd HH:MM:SS". */
    public static JSONArray recordList(File dir, String day, int ch) throws Exception {
        JSONArray list = new JSONArray();
        File file = recordFile(dir, day);
        for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : List.<String>of()) {
            String[] p = line.trim().split("\\s+");
            String c = p.length > 3 ? p[3] : "0";
            if (p.length < 3 || p[0].startsWith("#") || !c.equals(String.valueOf(ch))) {
                continue;
            }
            list.put(new JSONObject().put("channel", c).put("type", p[2])
                    .put("start_time", day + " " + p[0]).put("end_time", day + " " + p[1]));
        }
        return list;
    }

    /** Device info keys of device.properties, put into r. */
    public static JSONObject deviceInfo(JSONObject r, Properties props) throws Exception {
        return r.put("model", props.getProperty("model", "")).put("verdor", props.getProperty("vendor", ""))
                .put("serial_no", props.getProperty("serial", "")).put("channel", props.getProperty("channel", "1"))
                .put("version", props.getProperty("version", "")).put("dev_type", props.getProperty("dev_type", ""));
    }

    /** The network card of device.properties at the address ip. */
    public static JSONObject netcard(Properties props, String ip) throws Exception {
        return new JSONObject().put("type", props.getProperty("netcard", "wireless")).put("dhcp", "1").put("ip", ip)
                .put("netmask", "255.0.0.0").put("gw", ip).put("mac", props.getProperty("mac", "")).put("dns1", ip).put("dns2", "");
    }

    /** A camera's wall clock whose digits read yyyyMMddHHmmss (e.g. "2024-01-05 08:15:30"), written as UTC epoch ms, as frames carry it. */
    public static long time(String s, long fallback) {
        String digits = s.replaceAll("\\D", "");
        if (digits.length() < 14) {
            return fallback;
        }
        return LocalDateTime.parse(digits.substring(0, 14), STAMP).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** Camera-to-app bytes of one channel. */
    private static final class Pipe {
        private byte[] data = new byte[4096];
        private int count;
        private boolean closed;

        synchronized void write(byte[] b) {
            if (closed) {
                return;
            }
            if (count + b.length > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, count + b.length));
            }
            System.arraycopy(b, 0, data, count, b.length);
            count += b.length;
            notifyAll();
        }

        synchronized int read(byte[] out, int[] size, int timeoutMs) {
            int want = Math.min(size[0], out.length);
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                for (long left = timeoutMs; count < want && !closed && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (closed) {
                size[0] = 0;
                return ERROR_INVALID_SESSION_HANDLE;
            }
            int n = Math.min(want, count);
            System.arraycopy(data, 0, out, 0, n);
            System.arraycopy(data, n, data, 0, count - n);
            count -= n;
            size[0] = n;
            return n == want ? 0 : ERROR_PPCS_TIME_OUT;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    private static final class Camera implements Runnable {
        private static final int SYNC_LIVE = 0xFF0001A5, SYNC_PLAYBACK = 0xFF0001A6;
        private static final int H264 = 0x4E, G711U = 0x89;
        private static final byte[] SILENCE = new byte[160];

        static {
            Arrays.fill(SILENCE, (byte) 0xFF);
        }

        final Pipe[] pipes = new Pipe[8];
        private final File dir;
        private final Properties props;
        private final Map<Integer, AtomicInteger> live = new ConcurrentHashMap<>();
        private final Set<Integer> audio = ConcurrentHashMap.newKeySet();
        private final Map<Integer, AtomicInteger> playback = new ConcurrentHashMap<>();
        private volatile boolean open = true, paused;
        private volatile long playMs, playEndMs;
        private volatile int speed = 1, playChannel;
        /** Position id in reserved[0] of the media header; a seek (405) starts a new one. */
        private volatile int position;

        Camera(File dir) {
            this.dir = dir;
            for (int i = 0; i < pipes.length; i++) {
                pipes[i] = new Pipe();
            }
            props = deviceProperties(dir);
        }

        void close() {
            open = false;
            for (Pipe p : pipes) {
                p.close();
            }
        }

        synchronized void command(byte[] req) {
            int cmd = (req[4] & 0xFF) | (req[5] & 0xFF) << 8;
            String payload = new String(req, 16, req.length - 16, StandardCharsets.UTF_8);
            byte[] body;
            try {
                body = cmd == 902 ? http(payload) : json(cmd, payload).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = "{\"result\":\"failed\"}".getBytes(StandardCharsets.UTF_8);
            }
            byte[] out = new byte[16 + body.length];
            System.arraycopy(req, 0, out, 0, 12);
            le(out, 12, body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            pipes[0].write(out);
        }

        /** "METHOD /path[?query]" and, for PUT, the XML body after a blank line; a GET without <path>.xml answers <path>.jpg's bytes. */
        private byte[] http(String payload) throws Exception {
            int sep = payload.indexOf("\r\n\r\n");
            String head = sep < 0 ? payload : payload.substring(0, sep);
            String body = sep < 0 ? "" : payload.substring(sep + 4).trim();
            String[] line = head.split("\r\n")[0].trim().split("\\s+");
            String path = line.length > 1 ? line[1] : "/";
            if (path.indexOf('?') >= 0) {
                path = path.substring(0, path.indexOf('?'));
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            File file = new File(dir, path.substring(1) + ".xml");
            if ("PUT".equalsIgnoreCase(line[0])) {
                if (!body.isEmpty()) {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
                }
                return httpReply("200 OK", status(path, "0"));
            }
            File jpeg = new File(dir, path.substring(1) + ".jpg");
            if (!file.isFile() && jpeg.isFile()) {
                byte[] top = "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.UTF_8);
                byte[] picture = Files.readAllBytes(jpeg.toPath());
                byte[] out = Arrays.copyOf(top, top.length + picture.length);
                System.arraycopy(picture, 0, out, top.length, picture.length);
                return out;
            }
            if (!file.isFile()) {
                return httpReply("404 Not Found", status(path, "404"));
            }
            return httpReply("200 OK", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        }

        private static byte[] httpReply(String status, String xml) {
            return ("HTTP/1.1 " + status + "\r\nContent-Type: application/xml\r\n\r\n" + xml + "\n").getBytes(StandardCharsets.UTF_8);
        }

        private static String status(String path, String code) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseStatus Version=\"1.0\"><requestURL>" + path
                    + "</requestURL><statusCode>" + code + "</statusCode></ResponseStatus>";
        }

        private JSONObject json(int cmd, String payload) throws Exception {
            JSONObject q = payload.trim().startsWith("{") ? new JSONObject(payload.trim()) : new JSONObject();
            JSONObject r = new JSONObject().put("result", "ok");
            int ch = q.optInt("channel", 0);
            switch (cmd) {
                case 11:
                case 20: {
                    r.remove("result");
                    boolean ok = prop("user").equals(q.optString("user")) && prop("password").equals(q.optString("password"));
                    boolean scode = cmd == 11 || prop("encrypt").isEmpty() || prop("encrypt").equals(q.optString("encrypt"));
                    r.put("auth", ok && scode ? "ok" : "failed").put("DeviceShared", props.getProperty("shared", "0"));
                    if (cmd == 11) {
                        r.put("AutoBind", props.getProperty("auto_bind", "0"));
                    } else {
                        r.put("ScodeFailed", scode ? "0" : "1").put("Token", prop("token"));
                    }
                    return r;
                }
                case 200:
                    return deviceInfo(r, props);
                case 100:
                    live.put(ch, new AtomicInteger());
                    return r.put("channel", String.valueOf(ch));
                case 101:
                    live.remove(ch);
                    audio.remove(ch);
                    return r.put("channel", String.valueOf(ch));
                case 102:
                    audio.add(ch);
                    return r.put("channel", String.valueOf(ch));
                case 103:
                    audio.remove(ch);
                    return r.put("channel", String.valueOf(ch));
                case 400: {
                    YearMonth month = YearMonth.of(q.optInt("year"), q.optInt("month"));
                    StringBuilder days = new StringBuilder();
                    for (int d = 1; d <= month.lengthOfMonth(); d++) {
                        days.append(recordList(dir, month.atDay(d).format(DateTimeFormatter.BASIC_ISO_DATE), ch).length() > 0 ? '1' : '0');
                    }
                    return r.put("query_result", days.toString());
                }
                case 401: {
                    String day = String.format("%04d%02d%02d", q.optInt("year"), q.optInt("month"), q.optInt("day"));
                    JSONArray list = recordList(dir, day, ch);
                    return r.put("count", String.valueOf(list.length())).put("record_list", list);
                }
                case 402:
                    if (!recorded(time(q.optString("start_time"), 0), ch)) {
                        return r.put("result", "failed");
                    }
                    playChannel = ch;
                    playback.clear();
                    playback.put(ch, new AtomicInteger());
                    playMs = time(q.optString("start_time"), System.currentTimeMillis());
                    playEndMs = time(q.optString("end_time"), 0);
                    paused = false;
                    speed = 1;
                    return r;
                case 403:
                    speed = Math.max(1, q.optInt("speed", 1));
                    return r;
                case 405:
                    if (!recorded(time(q.optString("time"), 0), playChannel)) {
                        return r.put("result", "failed");
                    }
                    playMs = time(q.optString("time"), playMs);
                    position++;
                    playback.replaceAll((k, v) -> new AtomicInteger());
                    return r;
                case 406:
                    playback.clear();
                    return r;
                case 407:
                    String pause = q.optString("pause");
                    if (!pause.equals("true") && !pause.equals("false")) return r.put("result", "failed");
                    paused = pause.equals("true");
                    return r;
                case 202: {
                    Matcher t = Pattern.compile("<SystemTime>(\\d{4})(\\d\\d)(\\d\\d)T(\\d\\d)(\\d\\d)(\\d\\d)").matcher(read("System/Time.xml"));
                    Matcher zone = Pattern.compile("<TimeZone>([-+]?\\d+)").matcher(read("System/NTP.xml"));
                    if (!t.find()) {
                        return r.put("result", "failed");
                    }
                    return r.put("year", t.group(1)).put("month", t.group(2)).put("day", t.group(3)).put("hour", t.group(4))
                            .put("minute", t.group(5)).put("second", t.group(6))
                            .put("tz_offset", String.valueOf(zone.find() ? Integer.parseInt(zone.group(1)) * 3600 : 0));
                }
                case 502:
                    return r.put("netcard_type", props.getProperty("netcard", "wireless")).put("AP_mode", "0");
                case 703:
                    return r.put("netcard", new JSONArray().put(netcard(props, "127.0.0.1")));
                case 700:
                    return r.put("mac", q.optString("mac")).put("ssid", prop("ssid")).put("random", "0");
                case 409:
                    playback.put(ch, new AtomicInteger());
                    return r;
                case 410:
                    playback.remove(ch);
                    return r;
                default:
                    return r;
            }
        }

        private String prop(String key) {
            return props.getProperty(key, "");
        }

        private String read(String path) throws Exception {
            File file = new File(dir, path);
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }

        /** Whether a recording of that day and channel holds the time ms (as time() gives it). */
        private boolean recorded(long ms, int ch) throws Exception {
            JSONArray list = recordList(dir, LocalDateTime.ofEpochSecond(ms / 1000, 0, ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE), ch);
            for (int i = 0; i < list.length(); i++) {
                JSONObject rec = list.getJSONObject(i);
                if (time(rec.getString("start_time"), 0) <= ms && ms <= time(rec.getString("end_time"), 0)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            while (open) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                for (Map.Entry<Integer, AtomicInteger> e : live.entrySet()) {
                    int no = e.getValue().getAndIncrement();
                    video(SYNC_LIVE, e.getKey(), no, now, (int) (now % 1000) * 1000);
                    if (audio.contains(e.getKey())) {
                        frame(SYNC_LIVE, 8, no, e.getKey(), G711U, now, (int) (now % 1000) * 1000, SILENCE);
                    }
                }
                if (!paused && !playback.isEmpty()) {
                    long t = playMs;
                    for (Map.Entry<Integer, AtomicInteger> e : playback.entrySet()) {
                        video(SYNC_PLAYBACK, e.getKey(), e.getValue().getAndIncrement(), t, (int) (t % 1000));
                    }
                    playMs = t + (long) TICK_MS * speed;
                    if (playEndMs > 0 && playMs > playEndMs) {
                        playback.clear();
                    }
                }
            }
        }

        private void video(int sync, int ch, int no, long ms, int sub) {
            boolean key = no % GOP == 0;
            frame(sync, key ? 1 : 2, no, ch, H264, ms, sub, key ? I_FRAME : P_FRAME);
        }

        /** 32-byte header: sync, frametype, frameno, channel u16, stream_id, codec, tv_sec, tv_msec, reserved[4], length. */
        private void frame(int sync, int type, int no, int ch, int codec, long ms, int sub, byte[] payload) {
            byte[] f = new byte[32 + payload.length];
            le(f, 0, sync);
            le(f, 4, type);
            le(f, 8, no);
            f[12] = (byte) ch;
            f[13] = (byte) (ch >> 8);
            f[15] = (byte) codec;
            le(f, 16, (int) (ms / 1000));
            le(f, 20, sub);
            f[24] = (byte) position;
            le(f, 28, payload.length);
            System.arraycopy(payload, 0, f, 32, payload.length);
            pipes[1].write(f);
        }

        private static void le(byte[] b, int off, int v) {
            b[off] = (byte) v;
            b[off + 1] = (byte) (v >> 8);
            b[off + 2] = (byte) (v >> 16);
            b[off + 3] = (byte) (v >> 24);
        }
    }
}
