/*
 * Stand-in for the monitorx account/device platform server (the "lite" management API that
 * com.solberel.http.EasyHttp calls through HttpConst.getUrl): sign-in and tokens, the safe config
 * (wake-up server, low-power DID prefixes), device list, add/bind/unbind/delete, device encrypt
 * strings, host queries, QR sharing and detection areas. In memory, JDK HTTP server, loopback only.
 *
 * Start: AccountServer.start(port) (port 0 = any free port) or main([port]); default port 8090 is
 * the default of HttpConst's base URL (system property monitorx.server.url).
 * Settings (system properties): monitorx.server.accounts = "user:password,user2:password2",
 * monitorx.server.wakeup = wake-up server value (default "127.0.0.1"),
 * monitorx.server.lowpower = comma-separated low-power DID prefixes (default none).
 * Replies are HTTP 200 with {code,data,error,properties}; a missing or unknown "token" header gives
 * code 2309. Codes: 200 ok, 2300 wrong account or password, 2201 unknown device, 2213 the device
 * belongs to another account.
 */
package com.solberel.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solberel.http.HttpConst;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    public static final String ACCOUNTS_PROPERTY = "monitorx.server.accounts";
    public static final String WAKEUP_PROPERTY = "monitorx.server.wakeup";
    public static final String LOW_POWER_PROPERTY = "monitorx.server.lowpower";
    public static final int DEFAULT_PORT = 8090;

    static final int OK = 200, BAD_LOGIN = 2300, NO_DEVICE = 2201, OTHER_OWNER = 2213, TOKEN_INVALID = 2309;

    private static class Device {
        long id;
        String did, owner, username = "", pwd = "", alias = "", sn = "", dtype = "1", createTime;
        String encrypt = "", pendingEncrypt, sCode = "";
        final List<String> guests = new ArrayList<>();
        final Map<String, Object> areas = new HashMap<>();
    }

    private final HttpServer server;
    private final Map<String, String> accounts;
    private final String wakeupServer;
    private final List<String> lowPowerPrefixes;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private long nextId = 1;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    public AccountServer(int port, Map<String, String> accounts, String wakeupServer, List<String> lowPowerPrefixes) throws IOException {
        this.accounts = new ConcurrentHashMap<>(accounts);
        this.wakeupServer = wakeupServer;
        this.lowPowerPrefixes = new ArrayList<>(lowPowerPrefixes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server with the settings from the system properties. */
    public static AccountServer start(int port) throws IOException {
        Map<String, String> accounts = new LinkedHashMap<>();
        for (String pair : System.getProperty(ACCOUNTS_PROPERTY, "").split(",")) {
            int i = pair.indexOf(':');
            if (i > 0) accounts.put(pair.substring(0, i).trim(), pair.substring(i + 1));
        }
        List<String> lowPower = new ArrayList<>();
        for (String p : System.getProperty(LOW_POWER_PROPERTY, "").split(",")) {
            if (!p.trim().isEmpty()) lowPower.add(p.trim());
        }
        AccountServer s = new AccountServer(port, accounts, System.getProperty(WAKEUP_PROPERTY, "127.0.0.1"), lowPower);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        AccountServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("account server on " + s.baseUrl() + ", accounts: " + s.accounts.keySet());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value to put in HttpConst's base-URL property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Object[] reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!json.has(e.getKey())) json.addProperty(e.getKey(), e.getValue());
            }
            if (path.equals("/api/mgr/lite/v1/pinecone/login")) {
                reply = login(json);
            } else {
                String account = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
                if (account == null) {
                    reply = result(200, TOKEN_INVALID, null, "token失效，请重新登录", null);
                } else {
                    synchronized (this) {
                        reply = route(path, account, json);
                    }
                }
            }
        } catch (RuntimeException e) {
            reply = result(400, 400, null, "请求参数错误: " + e.getMessage(), null);
        }
        byte[] out = gson.toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders((Integer) reply[0], out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object[] route(String path, String account, JsonObject p) {
        String area = HttpConst.Device.DEVICE_SETARE;
        int at = area.indexOf("ChannelID");
        if (path.startsWith(area.substring(0, at)) && path.endsWith(area.substring(at + "ChannelID".length()))) {
            return setArea(account, p, path.substring(at, path.length() - (area.length() - at - "ChannelID".length())));
        }
        switch (path) {
            case "/api/mgr/lite/v1/safe/config": {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("xrsWakeupServer", wakeupServer);
                data.put("lowPowerFlowListAll", lowPowerPrefixes);
                return ok(data);
            }
            case HttpConst.Device.GET_DEVICE_LIST: {
                List<Object> entries = new ArrayList<>();
                for (Device d : devices.values()) {
                    if (account.equals(d.owner) || d.guests.contains(account)) entries.add(entry(d, account));
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("entries", entries);
                data.put("total", entries.size());
                return ok(data);
            }
            case HttpConst.Device.ADD_DEVICE:
                return own(account, p, null);
            case HttpConst.Device.DEVICE_BIND: {
                Device d = device(str(p, "did"), true);
                if (d.owner != null && !account.equals(d.owner)) return result(409, OTHER_OWNER, "设备已有主人", "设备已有主人", null);
                own(account, p, null);
                d.sCode = hex(8).toUpperCase();
                d.encrypt = hex(16);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("did", d.did);
                data.put("sCode", d.sCode);
                data.put("encrypt", d.encrypt);
                Map<String, Object> props = new LinkedHashMap<>();
                props.put("role", "1");
                props.put("dType", d.dtype);
                props.put("account", d.owner);
                return result(200, OK, data, null, props);
            }
            case HttpConst.Device.DEVICE_ENCRYPT: {
                Device d = device(str(p, "did"), true);
                if (d.owner != null && !account.equals(d.owner)) return fail(OTHER_OWNER, "设备已有主人");
                d.pendingEncrypt = hex(16);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("newEncrypt", d.pendingEncrypt);
                data.put("oldEncrypt", d.encrypt.isEmpty() ? d.pendingEncrypt : d.encrypt);
                return ok(data);
            }
            case HttpConst.Device.ENCRYPT_TO_HOST:
                return own(account, p, p.has("encrypt") ? str(p, "encrypt") : null);
            case "/api/safe/device-to-host": {
                Device d = device(str(p, "did"), true);
                if (d.owner != null && !account.equals(d.owner)) return fail(OTHER_OWNER, "设备已有主人");
                own(account, p, d.encrypt.isEmpty() ? hex(16) : d.encrypt);
                return ok(d.encrypt);
            }
            case "/api/mgr/lite/v1/safe/get-device-host-status": {
                Device d = devices.get(str(p, "did"));
                String status = d == null || d.owner == null ? "3" : account.equals(d.owner) ? "4" : "2";
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("did", str(p, "did"));
                data.put("status", status);
                return ok(data);
            }
            case HttpConst.Device.QUERY_HOST: {
                Device d = devices.get(str(p, "did"));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("did", str(p, "did"));
                data.put("account", d == null || d.owner == null ? "" : d.owner);
                return ok(data);
            }
            case HttpConst.Device.DEVICE_UNBIND: {
                Device d = devices.get(str(p, "did"));
                if (d == null || d.owner == null) return ok(null);
                if (!account.equals(d.owner) && (d.sCode.isEmpty() || !d.sCode.equals(str(p, "sCode")))) {
                    return result(403, OTHER_OWNER, "解绑失败：设备属于其他账号，SCode 不符", "解绑失败", null);
                }
                release(d);
                return ok(null);
            }
            case HttpConst.Device.DEVICE_DELETE: {
                String id = str(p, "id");
                for (Device d : devices.values()) {
                    if (String.valueOf(d.id).equals(id)) {
                        if (account.equals(d.owner)) {
                            devices.remove(d.did);
                            return ok(null);
                        } else if (d.guests.remove(account)) {
                            return ok(null);
                        }
                        return result(403, OTHER_OWNER, null, "无权删除该设备", null);
                    }
                }
                return result(404, NO_DEVICE, null, "设备不存在", null);
            }
            case HttpConst.Device.DEVICE_SHEARE_QRCODE: {
                Device d = devices.get(str(p, "did"));
                if (d == null || d.owner == null) return fail(NO_DEVICE, "设备不存在或未绑定");
                if (!account.equals(d.owner) && !d.guests.contains(account)) d.guests.add(account);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("did", d.did);
                data.put("status", account.equals(d.owner) ? "0" : "1");
                return ok(data);
            }
            default:
                return result(404, 404, null, "未知接口: " + path, null);
        }
    }

    private Object[] login(JsonObject p) {
        String account = str(p, "account");
        String pwd = accounts.get(account);
        if (pwd == null || !pwd.equals(str(p, "pwd"))) return fail(BAD_LOGIN, "账号或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("account", account);
        return ok(data);
    }

    /** Binds the device (created if new) to the account; encrypt null keeps or issues one. */
    private Object[] own(String account, JsonObject p, String encrypt) {
        Device d = device(str(p, "did"), true);
        if (d.owner != null && !account.equals(d.owner)) return fail(OTHER_OWNER, "设备已有主人");
        if (d.owner == null) d.guests.clear();
        d.owner = account;
        if (p.has("username")) d.username = str(p, "username");
        if (p.has("pwd")) d.pwd = str(p, "pwd");
        if (p.has("alias")) d.alias = str(p, "alias");
        if (p.has("sn")) d.sn = str(p, "sn");
        if (p.has("dtype") && !str(p, "dtype").isEmpty()) d.dtype = str(p, "dtype");
        if (encrypt != null) d.encrypt = encrypt;
        else if (d.encrypt.isEmpty()) d.encrypt = d.pendingEncrypt != null ? d.pendingEncrypt : hex(16);
        d.pendingEncrypt = null;
        return ok(entry(d, account));
    }

    private Object[] setArea(String account, JsonObject p, String channel) {
        Device d = devices.get(str(p, "did"));
        if (d == null || !(account.equals(d.owner) || d.guests.contains(account))) return fail(NO_DEVICE, "设备不存在");
        d.areas.put(channel, gson.fromJson(p, Map.class));
        return ok(null);
    }

    private void release(Device d) {
        d.owner = null;
        d.sCode = "";
        d.guests.clear();
    }

    private Device device(String did, boolean create) {
        if (did == null || did.isEmpty()) throw new IllegalArgumentException("缺少 did");
        Device d = devices.get(did);
        if (d == null && create) {
            d = new Device();
            d.id = nextId++;
            d.did = did;
            d.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            devices.put(did, d);
        }
        return d;
    }

    /** A device list entry as HttpDataUtils.convert reads it; attr3 is 0 for the owner, else the guest's number. */
    private Map<String, Object> entry(Device d, String account) {
        boolean owner = account.equals(d.owner);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", d.id);
        e.put("did", d.did);
        e.put("username", d.username);
        e.put("pwd", d.pwd);
        e.put("alias", d.alias);
        e.put("attr1", d.encrypt);
        e.put("attr2", "");
        e.put("attr3", owner ? "0" : String.valueOf(d.guests.indexOf(account) + 1));
        e.put("host", owner ? "1" : "0");
        e.put("shareNumber", owner ? d.guests.size() : d.guests.indexOf(account) + 1);
        e.put("encrypt", d.encrypt);
        e.put("subStatus", "0");
        e.put("account", d.owner);
        e.put("createTime", d.createTime);
        e.put("sn", d.sn);
        return e;
    }

    private static String str(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Object[] ok(Object data) {
        return result(200, OK, data, null, null);
    }

    private static Object[] fail(int code, String error) {
        return result(200, code, null, error, null);
    }

    private static Object[] result(int http, int code, Object data, String error, Object properties) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("data", data);
        r.put("error", error);
        r.put("properties", properties);
        return new Object[]{http, r};
    }
}
