// Stand-in for CS2's NDT library (native, com.ndt.ppcs_api) together with the WiPN query and
// subscribe servers it reaches. No socket: NDT_PPCS_SendTo hands the request to the in-process
// server, which answers from the request's own fields, and NDT_PPCS_RecvFrom returns the answer.
// Query "DID=<did>&" -> "DID=<did>&Subs=1,<server did>&"; ACT=Subscribe/UnSubscribe/EnablePush/
// DisablePush -> "RET=OK&" (or "RET=<error>&"); ACT=ChkSubscribe -> "List=<did>:<CH>,...&" for
// the same AG/APP/INFO, "List=00,&" when there is none. Requests and answers are plain text, as
// WiPNSDK sends them.
package com.ndt.ppcs_api;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class NDT_API {
    private static volatile boolean initialized;
    private static final AtomicInteger nextHandle = new AtomicInteger();
    private static final ConcurrentHashMap<Integer, byte[]> answers = new ConcurrentHashMap<>();
    /** Subscribe server state: "AG/APP/INFO" -> (did -> CH). */
    private static final ConcurrentHashMap<String, Map<String, String>> subscriptions = new ConcurrentHashMap<>();

    /** 0 = initialised, -1 = already initialised. */
    public static int NDT_PPCS_Initialize(String initString, int port, String server, String aes128Key) {
        if (initialized) {
            return -1;
        }
        initialized = true;
        return 0;
    }

    public static int NDT_PPCS_DeInitialize() {
        initialized = false;
        answers.clear();
        return 0;
    }

    /** Version text with the server's UTC time as "UTCT=0x" + 8 hex digits (0 before initialising). */
    public static String NDT_PPCS_GetAPIVersion(int[] version) {
        if (version != null) {
            version[0] = 0x00010000;
        }
        long utc = initialized ? System.currentTimeMillis() / 1000 : 0;
        return String.format("NDT_API 0.1.0.0 (stand-in) UTCT=0x%08x", utc);
    }

    public static int NDT_PPCS_NetworkDetect(st_NDT_NetInfo info, int timeoutMs) {
        info.lanIP = "127.0.0.1";
        info.wanIP = "127.0.0.1";
        info.bServerHelloAck = initialized ? 1 : 0;
        return initialized ? 0 : -1;
    }

    /** Returns a handle >= 0 for reading the answer, or -1 when not initialised. */
    public static int NDT_PPCS_SendTo(String did, byte[] data, int size, int mode) {
        if (!initialized || did == null || data == null || size <= 0) {
            return -1;
        }
        String request = new String(data, 0, Math.min(size, data.length), StandardCharsets.UTF_8);
        byte[] answer = answer(did, request).getBytes(StandardCharsets.UTF_8);
        int handle = nextHandle.getAndIncrement();
        answers.put(handle, answer);
        return handle;
    }

    public static int NDT_PPCS_SendToByServer(String did, byte[] data, int size, int mode, String server, String aes128Key) {
        return NDT_PPCS_SendTo(did, data, size, mode);
    }

    /** Copies the answer (0-terminated when it fits); size[0] = its length. 0 = OK, -1 = bad handle. */
    public static int NDT_PPCS_RecvFrom(int handle, byte[] buf, int[] size, int timeoutMs) {
        byte[] answer = answers.get(handle);
        if (answer == null) {
            return -1;
        }
        int n = Math.min(answer.length, Math.min(size[0], buf.length));
        System.arraycopy(answer, 0, buf, 0, n);
        if (n < buf.length) {
            buf[n] = 0;
        }
        size[0] = n;
        return 0;
    }

    public static int NDT_PPCS_CloseHandle(int handle) {
        return answers.remove(handle) != null ? 0 : -1;
    }

    private static String answer(String serverDid, String request) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String part : request.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                f.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        String did = f.get("DID"), act = f.get("ACT");
        if (did == null || did.isEmpty()) {
            return "RET=InvalidDID&";
        }
        if (act == null) {
            return "DID=" + did + "&Subs=1," + serverDid + "&";
        }
        Map<String, String> subs = subscriptions.computeIfAbsent(f.get("AG") + "/" + f.get("APP") + "/" + f.get("INFO"),
                k -> new ConcurrentHashMap<>());
        switch (act) {
            case "Subscribe":
                subs.put(did, f.getOrDefault("CH", "0"));
                return "RET=OK&";
            case "UnSubscribe":
                subs.remove(did);
                return "RET=OK&";
            case "EnablePush":
            case "DisablePush":
                return subs.containsKey(did) ? "RET=OK&" : "RET=NotSubscribed&";
            case "ChkSubscribe":
                StringBuilder list = new StringBuilder("List=");
                subs.forEach((d, ch) -> list.append(d).append(':').append(ch).append(','));
                return (subs.isEmpty() ? "List=00," : list.toString()) + "&";
            default:
                return "RET=InvalidACT&";
        }
    }
}
