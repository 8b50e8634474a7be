package com.solberel.monitorx_app;

import com.solberel.http.EasyHttp;
import com.solberel.wrapper.MonitorxWrapper;
import com.welteren.gcd10000.core.model.P2PDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The session, device list, cache, add and bind through the plug-in's method channel, with
 * the account server and cameras of the stand-in on loopback, and the server calls' error paths.
 * Each test uses cameras of its own (a copy of the sample camera under a new DID).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String SAMPLE = "stubs/camera/ZWYZ-000101-QWERT";
    private String oldCameraDir;
    private Path cameras;
    private MonitorxHost host;

    @Before
    public void start() throws Exception {
        oldCameraDir = System.getProperty("monitorx.camera.dir");
        cameras = Files.createTempDirectory("acct-cameras");
        System.setProperty("monitorx.camera.dir", cameras.toString());
        host = new MonitorxHost(false);
    }

    @After
    public void stop() {
        if (oldCameraDir == null) System.clearProperty("monitorx.camera.dir");
        else System.setProperty("monitorx.camera.dir", oldCameraDir);
    }

    /** sn, testLogin (wrong and right password, server unreachable), logout refuses the server path, login_token and getServerPath restore it. */
    @Test
    public void session() throws Exception {
        assertEquals(0, new JSONObject((String) host.call("setAppConfig", "{\"args\":{\"sn\":\"acct-sn\"}}", 3000)).getInt("code"));
        host.call("testLogin", "{\"userName\":\"demo\",\"pwd\":\"wrong\"}", 0);
        await(3, "登录失败");
        login();
        // Kept so the session can be restored after logout.
        String token = EasyHttp.getInstance().getToken();
        // await searches every recorded event, so the list is cleared before each step whose
        // events must be new.
        clear();
        host.call("setAppConfig", "{\"args\":{\"logout\":\"1\"}}", 3000);
        host.call("getServerPath", null, 0);
        // After logout, getServerPath gives no 9200 event within 1 s.
        assertFalse(host.waitFor(e -> find(e, 9200, "") != null, 1000));
        host.call("setAppConfig", "{\"args\":{\"login_token\":\"" + token + "\"}}", 3000);
        await(9200, "xrsWakeupServer");
        clear();
        host.call("getServerPath", null, 0);
        await(9200, "127.0.0.1");

        // the server unreachable: after its retries the login reports the failure
        String url = System.getProperty("monitorx.server.url");
        // Binding port 0 gets a free port. The socket closes when the try ends, so the URL points
        // at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("monitorx.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            clear();
            host.call("testLogin", "{\"userName\":\"demo\",\"pwd\":\"demo123\"}", 0);
            await(3, "登录失败");
        } finally {
            // Restored in finally, so later tests reach the working server again.
            System.setProperty("monitorx.server.url", url);
        }
    }

    /** getDeviceList, deviceDelete, clearDeviceById (only that DID), delDevice, clearDevice. */
    @Test
    public void deviceList() throws Exception {
        // Each test uses its own DID, so bindings on the account server do not carry over between
        // tests.
        String did = camera("ACCT-000201-LISTA", "");
        login();
        host.call("addDevice", "{\"did\":\"" + did + "\"}", 3000);
        await(1002, did);
        await(2001, did);
        // clearDevice empties only the local list; getDeviceList then brings the device back from
        // the server.
        host.call("clearDevice", null, 0);
        assertTrue(dids().isEmpty());
        host.call("getDeviceList", null, 3000);
        await(0, "获取设备列表成功");
        assertTrue(dids().contains(did));
        host.call("deviceDelete", "{\"did\":\"" + did + "\"}", 0);
        await(1008, did);
        assertFalse(dids().contains(did));
        // LOCAL-B appears twice to show that clearDeviceById removes every entry with that DID and
        // nothing else.
        setDeviceList(entry("LOCAL-A", 0), entry("LOCAL-B", 0), entry("LOCAL-B", 0), entry("LOCAL-C", 0));
        host.call("clearDeviceById", "{\"did\":\"LOCAL-B\"}", 0);
        assertEquals(List.of("LOCAL-A", "LOCAL-C"), dids());
        // delDevice answers true at once, and its 1008 event comes afterwards.
        assertEquals(true, host.call("delDevice", "{\"did\":\"LOCAL-A\"}", 3000));
        assertEquals(List.of("LOCAL-C"), dids());
        await(1008, "LOCAL-A");
        host.call("clearDevice", null, 0);
        assertTrue(dids().isEmpty());
    }

    /** cacheContent, getCacheContent, remove, clear. */
    @Test
    public void cache() throws Exception {
        assertEquals(true, host.call("cacheContent", "{\"key\":\"k1\",\"content\":\"v1\"}", 3000));
        assertEquals(true, host.call("cacheContent", "{\"key\":\"k2\",\"content\":\"v2\"}", 3000));
        assertEquals("v1", host.call("getCacheContent", "{\"key\":\"k1\"}", 3000));
        assertEquals(true, host.call("remove", "{\"key\":\"k1\"}", 3000));
        // A removed or missing key reads as an empty string.
        assertEquals("", host.call("getCacheContent", "{\"key\":\"k1\"}", 3000));
        assertEquals("v2", host.call("getCacheContent", "{\"key\":\"k2\"}", 3000));
        assertEquals(true, host.call("clear", null, 3000));
        assertEquals("", host.call("getCacheContent", "{\"key\":\"k2\"}", 3000));
    }

    /** addDevice -> status -> auth -> added on the server; by IP text the status reply refers to the stored p6s DID. */
    @Test
    public void addDevice() throws Exception {
        String did = camera("ACCT-000202-ADDAB", "");
        login();
        assertEquals(true, host.call("addDevice", "{\"did\":\"" + did + "\"}", 3000));
        await(1004, did);
        JSONObject bound = await(1002, did).getJSONObject("data");
        assertEquals("admin", bound.getString("username"));
        await(2001, did);
        host.call("getDeviceList", null, 3000);
        await(0, "获取设备列表成功");
        P2PDevice listed = MonitorxWrapper.getInstance().devList.stream().filter(d -> d.did.equals(did)).findFirst().orElse(null);
        assertNotNull(listed);
        assertEquals("demo", listed.account);

        // An IP address given to addDevice is stored under the p6s--- form, with port 6060.
        String ip = "p6s---127.0.0.1:6060";
        clear();
        assertEquals(true, host.call("addDevice", "{\"did\":\"127.0.0.1\"}", 3000));
        await(2007, ip);
        assertEquals(ip, await(15, ip).getString("data"));
        assertTrue(dids().contains(ip));
    }

    /**
     * Server error paths of the bind flow, on a camera that refuses the stored password and binds
     * by itself (AutoBind): not logged in, a token the server refuses (also for the bind of a camera
     * with an SCode), a device the server does not know (bound), a device the server says is ours
     * (logs in again as this device and is refused);
     * then deleting a device unknown here and one unknown to the server.
     */
    @Test
    public void serverRefusals() throws Exception {
        // Appended to device.properties: the camera refuses the stored password and binds by
        // itself.
        String did = camera("ACCT-000203-BINDC", "password=secret\nauto_bind=1\n");
        Path bindConfig = cameras.resolve(did).resolve("System/DeviceBindConfig.xml");
        String noSCode = "<DeviceBindConfig version=\"1.0\">\n<SCode></SCode>\n</DeviceBindConfig>";
        Files.writeString(bindConfig, noSCode);
        String connect = "{\"did\":\"" + did + "\",\"wakeupMode\":0}";

        host.call("setAppConfig", "{\"args\":{\"logout\":\"1\"}}", 3000);
        // An entry with a nonzero id, while logged out.
        setDeviceList(entry(did, 999999));
        host.call("connectDevice", connect, 3000);
        assertEquals(did, await(2, did).getString("data"));

        host.call("setAppConfig", "{\"args\":{\"login_token\":\"refused-token\"}}", 3000);
        clear();
        host.call("connectDevice", connect, 3000);
        await(1005, did);
        await(14, "");
        // a camera with an SCode binds with that token: the refusal is no bind success but a failure
        String withSCode = camera("ACCT-000204-BINDT", "password=secret\nauto_bind=1\n");
        Files.writeString(cameras.resolve(withSCode).resolve("System/DeviceBindConfig.xml"), noSCode.replace("<SCode>", "<SCode>OLDSCODE"));
        clear();
        host.call("addDevice", "{\"did\":\"" + withSCode + "\"}", 3000);
        await(1, "设备添加失败");
        // No bind-success event may be recorded for the camera with an SCode.
        assertNull(find(host.events, 1002, withSCode));

        login();
        clear();
        host.call("connectDevice", connect, 3000);
        await(1005, did);
        assertFalse(await(1002, did).getJSONObject("data").getString("sCode").isEmpty());
        await(20, did);

        // Back to no SCode: the server now says the device is ours, and code 20 names it.
        Files.writeString(bindConfig, noSCode);
        setDeviceList(entry(did, 999999));
        clear();
        host.call("connectDevice", connect, 3000);
        await(1005, did);
        assertEquals(did, await(20, did).getString("data"));

        host.call("deviceDelete", "{\"did\":\"ACCT-NONE\"}", 0);
        assertEquals("ACCT-NONE", await(22, "ACCT-NONE").getString("data"));
        host.call("deviceDelete", "{\"did\":\"" + did + "\"}", 0);
        await(1, "删除设备失败");
    }

    private void login() throws Exception {
        clear();
        host.call("testLogin", "{\"userName\":\"demo\",\"pwd\":\"demo123\"}", 0);
        await(4, "登录成功");
        await(9200, "");
    }

    /** A copy of the sample camera under a new DID, with extra device.properties lines. */
    private String camera(String did, String props) throws Exception {
        Path src = Paths.get(SAMPLE), dst = cameras.resolve(did);
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk gives a folder before its contents, so directories exist before files are
            // copied into them.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.writeString(dst.resolve("device.properties"), Files.readString(dst.resolve("device.properties")) + props);
        return did;
    }

    private static String entry(String did, long id) {
        return "{\"id\":" + id + ",\"did\":\"" + did + "\",\"username\":\"admin\",\"pwd\":\"\",\"attr1\":\"\",\"attr3\":\"\"}";
    }

    private void setDeviceList(String... entries) throws Exception {
        String list = new JSONObject().put("entries", new JSONArray("[" + String.join(",", entries) + "]")).toString();
        host.call("setAppConfig", new JSONObject().put("args", new JSONObject().put("setDeviceList", list)).toString(), 3000);
    }

    private List<String> dids() {
        List<String> l = new ArrayList<>();
        for (P2PDevice d : MonitorxWrapper.getInstance().devList) l.add(d.did);
        return l;
    }

    private void clear() {
        // Events are appended by the host, so the list is cleared under its own lock.
        synchronized (host.events) {
            host.events.clear();
        }
    }

    /** Waits for an event with this code whose text contains the given text, and returns it. */
    private JSONObject await(int code, String text) throws Exception {
        // The waitFor result is ignored; the assertion below reports the full event list when
        // nothing matched.
        host.waitFor(e -> find(e, code, text) != null, 8000);
        JSONObject event;
        synchronized (host.events) {
            event = find(host.events, code, text);
        }
        assertNotNull("no event " + code + " with " + text + " in " + host.events, event);
        return event;
    }

    private static JSONObject find(List<String> events, int code, String text) {
        for (String s : events) {
            try {
                JSONObject o = new JSONObject(s);
                // Matches the code field and a substring of the raw JSON text, not of one field.
                // Unparseable entries are skipped.
                if (o.optInt("code", -1) == code && s.contains(text)) return o;
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
