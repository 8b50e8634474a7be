/*
 * Integration tests that drive the plug-in only through "monitorx" method calls and check the
 * coded events it sends back. Before any test runs, copyCamera copies the sample camera folder
 * under stubs/camera into a temporary folder twice, once for the P2P device and once for the LAN
 * device. It then points monitorx.camera.dir at that copy, so MonitorxHost keeps it instead of its
 * own default. Each test gets a fresh host, and the device session is dropped before and after
 * each test. Most tests call connect, keep the event count it returns as a mark, and pass that
 * mark to await so that only later events can match.
 */
package com.solberel.monitorx_app;

import android.content.Intent;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import io.flutter.plugin.platform.PlatformView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Connect and status, device network, settings over P2P, PTZ and the record list
 * through the plug-in: method calls on "monitorx" in, replies and events out, the camera stand-in on a
 * copy of the sample camera (PUTs write into the copy, never into stubs/camera), also copied as the
 * LAN device at 127.0.0.1:6060.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * LAN is the device id that lanDeviceByAddress expects for a device added by the address
     * 127.0.0.1. OFFLINE is given its own entry in the device list but has no folder in the copy.
     */
    static final String DID = "ZWYZ-000101-QWERT", OFFLINE = "ZWYZ-000999-NONE", LAN = "p6s---127.0.0.1:6060";
    /**
     * Holds the property's earlier value, or null, so restoreCamera can put it back after the
     * class has run.
     */
    private static String oldCameraDir;
    private MonitorxHost h;

    @BeforeClass
    public static void copyCamera() throws IOException {
        // Read before setProperty below overwrites it.
        oldCameraDir = System.getProperty("monitorx.camera.dir");
        // The copy is made once for the whole class. A file that one test rewrites, such as
        // DeviceSIMCardInfo.xml or PTZCap.xml, stays rewritten for the tests that run after it.
        Path dir = Files.createTempDirectory("monitorx-cam");
        Path src = Paths.get("stubs/camera", DID);
        // Files.walk lists each directory before its contents, starting with src itself. For src,
        // relativize gives an empty path, so the first copy creates the DID and LAN folders. Every
        // later file then lands in a folder that already exists.
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dir.resolve(DID).resolve(src.relativize(p).toString()));
                Files.copy(p, dir.resolve(LAN).resolve(src.relativize(p).toString()));
            }
        }
        // MonitorxHost only fills in a default when this property is unset, so the host and the
        // plug-in both use the copy.
        System.setProperty("monitorx.camera.dir", dir.toString());
    }

    @AfterClass
    public static void restoreCamera() {
        // Clearing the property when there was no earlier value lets another test class start
        // again from the host's default folder.
        if (oldCameraDir == null) System.clearProperty("monitorx.camera.dir");
        else System.setProperty("monitorx.camera.dir", oldCameraDir);
    }

    @Before
    public void start() throws Exception {
        // a session left open by an earlier test would still talk to the camera folder it was opened on
        DevicesManage.getInstance().disconnectDevice(DID);
        // Each test gets its own activity, engine and event list, with printing switched off.
        h = new MonitorxHost(false);
    }

    @After
    public void stop() {
        // later tests must not reuse a session opened on this test's camera folder
        DevicesManage.getInstance().disconnectDevice(DID);
    }

    // ---- helpers (also used by CommandDispatchTest) ----

    static void setDevices(MonitorxHost h, String... dids) throws Exception {
        JSONArray entries = new JSONArray();
        // Each did becomes one entry with the same fixed credentials.
        for (String d : dids) entries.put(new JSONObject().put("did", d).put("username", "admin").put("pwd", ""));
        // The list goes into setDeviceList as a JSON text, not as a nested object.
        String list = new JSONObject().put("entries", entries).toString();
        // Nothing checks the reply. The list only has to be set before connectDevice looks up the
        // did.
        h.call("setAppConfig", new JSONObject().put("args", new JSONObject().put("setDeviceList", list)).toString(), 3000);
    }

    /** Connects the sample camera and waits until its DeviceInfo has arrived; returns the event count then. */
    static int connect(MonitorxHost h) throws Exception {
        setDevices(h, DID);
        // The reply to connectDevice is true straight away; the session comes up afterwards
        // through events.
        assertEquals(true, h.call("connectDevice", "{\"did\":\"" + DID + "\",\"wakeupMode\":0}", 3000));
        // connectAndStatus shows that code 2101 carries the DeviceInfo XML.
        await(h, 0, e -> e.optInt("code") == 2101);
        // The extra 200 ms lets the events that follow the connection arrive before the mark is
        // taken. Without it, a later await could match one of them.
        h.waitFor(null, 200);
        // Callers pass this size as the "from" index, so their awaits only look at events that
        // came after the connection.
        return h.events.size();
    }

    /** The first event from index {@code from} on that matches, waiting up to 5 s; fails when none comes. */
    static JSONObject await(MonitorxHost h, int from, Predicate<JSONObject> test) throws Exception {
        JSONObject[] found = {null};
        // The predicate stores the match in found[0] as it tests. waitFor stops as soon as the
        // stored value is non-null, and that value is what gets returned.
        h.waitFor(events -> (found[0] = find(events, from, test)) != null, 5000);
        // The failure message lists only the events from index from onwards, which are the ones
        // that were searched.
        assertNotNull("no matching event in " + h.events.subList(from, h.events.size()), found[0]);
        return found[0];
    }

    static JSONObject await(MonitorxHost h, int from, int code) throws Exception {
        return await(h, from, e -> e.optInt("code") == code);
    }

    static JSONObject find(List<String> events, int from, Predicate<JSONObject> test) {
        // The loop works on a copied list, so events added while it runs neither disturb it nor
        // take part in the search.
        for (String s : new ArrayList<>(events.subList(from, events.size()))) {
            JSONObject e = json(s);
            if (test.test(e)) return e;
        }
        return null;
    }

    static int count(MonitorxHost h, int from, Predicate<JSONObject> test) {
        int n = 0;
        for (String s : new ArrayList<>(h.events.subList(from, h.events.size()))) if (test.test(json(s))) n++;
        return n;
    }

    static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            // Turns an event that is not JSON into a test failure that shows the raw text.
            throw new AssertionError(s, e);
        }
    }

    /** data of an event, whether sent as an object or as a JSON text */
    static JSONObject data(JSONObject e) throws Exception {
        Object d = e.get("data");
        // For example, the 2016 network answer is read through this helper whether its data field
        // holds an object or a string.
        return d instanceof JSONObject ? (JSONObject) d : new JSONObject(d.toString());
    }

    static Predicate<JSONObject> info(int code, String text) {
        // The default of -1 keeps events without a code from matching info(0, ...), which the PUT
        // answers use. With optInt's usual default of 0, any event without a code would match.
        return e -> e.optInt("code", -1) == code && e.optJSONObject("data") != null && e.optJSONObject("data").optString("info").contains(text);
    }

    static Predicate<JSONObject> message(String text) {
        // The message must be equal to the text as a whole; containing it is not enough.
        return e -> text.equals(e.optString("message"));
    }

    // ---- jobs ----

    @Test
    public void connectAndStatus() throws Exception {
        // OFFLINE is in the device list even though the copy has no folder for it.
        setDevices(h, DID, OFFLINE);
        // Both dids go in one comma-separated string, and a single true comes back for the pair.
        assertEquals(true, h.call("connectDevice", "{\"did\":\"" + DID + "," + OFFLINE + "\",\"wakeupMode\":0}", 3000));
        // Code 2001 reports that the device is ready, with its serial number and channel count.
        JSONObject ready = data(await(h, 0, 2001));
        assertEquals(DID, ready.getString("did"));
        assertEquals("SIM000101", ready.getString("serial_no"));
        assertEquals(1, ready.getInt("channel"));
        assertTrue(await(h, 0, 2101).getJSONObject("data").getString("info").contains("<DeviceID>" + DID + "</DeviceID>"));
        await(h, 0, 2100);
        // The unreachable did gets its own 2007 event, with status 2.
        JSONObject offline = data(await(h, 0, 2007));
        assertEquals(OFFLINE, offline.getString("did"));
        assertEquals(2, offline.getInt("status"));
        // onlyCheck returns 0 while DID is connected. After the disconnect below, the same call
        // must return something else.
        assertEquals(0, h.call("onlyCheck", "{\"did\":\"" + DID + "\"}", 3000));

        // The checks that follow must not match the status events sent while connecting.
        int mark = h.events.size();
        // The empty entry between the two commas does not stop either did from being answered.
        // Each one gets its own 2005 event, and its status sits inside the message as a JSON text.
        assertEquals(true, h.call("checkServerStatus", "{\"did\":\"" + DID + ",," + OFFLINE + "\"}", 3000));
        assertEquals(1, new JSONObject(await(h, mark, e -> e.optInt("code") == 2005 && e.optString("message").contains(DID)).getString("message")).getInt("status"));
        assertEquals(-6, new JSONObject(await(h, mark, e -> e.optInt("code") == 2005 && e.optString("message").contains(OFFLINE)).getString("message")).getInt("status"));
        assertEquals(true, h.call("checkServerOffline", "{\"did\":\"" + DID + "\",\"wakeupQuery\":0}", 3000));
        assertEquals(0, data(await(h, mark, 2006)).getInt("offline"));

        // The key is "dids" here, and the reply is not used. The 500 ms wait gives the disconnect
        // time to happen before onlyCheck runs.
        h.call("disconnectDevice", "{\"dids\":\"" + DID + "\"}", 500);
        assertNotEquals(0, h.call("onlyCheck", "{\"did\":\"" + DID + "\"}", 3000));
    }

    /** A device added by its IP address is the LAN device p6s---ip:6060: it logs in, reports ready, answers its network and its live view gets frames. */
    @Test
    public void lanDeviceByAddress() throws Exception {
        // Adding by a bare IP address produces the LAN id, as the did of the ready event below
        // shows.
        assertEquals(true, h.call("addDevice", "{\"did\":\"127.0.0.1\"}", 3000));
        JSONObject ready = data(await(h, 0, 2001));
        assertEquals(LAN, ready.getString("did"));
        assertEquals("SIM000101", ready.getString("serial_no"));
        // its month record list has the P2P form, one digit a day of the month
        h.call("getRecordInfo", "{\"args\":{\"curDid\":\"" + LAN + "\",\"curChanel\":0,\"year\":\"2024\",\"month\":\"01\"}}", 200);
        // The answer is the did, an underscore, then 31 digits, one for each day. Only the fifth
        // digit is 1, which matches the recordings dated 20240105 in recordList.
        assertEquals(LAN + "_0000100000000000000000000000000", await(h, 0, 4053).getString("data"));
        // its network answer has no Wi-Fi query behind it: the Wi-Fi entry is failed
        h.call("getNetcfg", "{\"did\":\"" + LAN + "\"}", 200);
        assertEquals("failed", data(await(h, 0, 2016)).getJSONObject("RET_GET_WIFI_INFO").getString("result"));
        PlatformView view = h.view("mx-video", "{\"did\":\"" + LAN + "\",\"openChannel\":0}");
        Monitor monitor = ViewJobsTest.monitor(view.getView());
        // Code 2021 carries "<did>:<channel>", so LAN:0 means channel 0 of this device has been
        // opened.
        await(h, 0, e -> e.optInt("code") == 2021 && (LAN + ":0").equals(e.optString("data")));
        // This predicate ignores the events and polls the Monitor's frame fields until a decoded
        // frame with a width has arrived.
        assertTrue("a live frame reaches the view's monitor", h.waitFor(e -> monitor.m_yuvDatas != null && monitor.m_width > 0, 5000));
        view.dispose();
        // The @After method only disconnects DID, so the LAN session has to be closed here.
        DevicesManage.getInstance().disconnectDevice(LAN);
    }

    @Test
    public void deviceNetwork() throws Exception {
        int mark = connect(h);
        h.call("getNetcfg", "{\"did\":\"" + DID + "\"}", 200);
        // One 2016 event holds three sections: network info, netcfg and Wi-Fi info.
        JSONObject net = data(await(h, mark, 2016));
        assertEquals("wireless", net.getJSONObject("RET_GET_NETWORK_INFO").getString("netcardType"));
        assertEquals("00:11:22:33:44:55", net.getJSONObject("RET_GET_NETCFG").getJSONArray("network").getJSONObject(0).getString("mac"));
        JSONObject wifi = net.getJSONObject("RET_GET_WIFI_INFO");
        assertEquals("00:11:22:33:44:55", wifi.getString("mac"));
        assertEquals("monitorx-wifi", wifi.getString("ssid"));
        // a SIM card that reports no SignalStrength is listed all the same
        Files.writeString(Paths.get(System.getProperty("monitorx.camera.dir"), DID, "System/DeviceSIMCardInfo.xml"),
                "<DeviceSIMCardInfo version=\"1.0\"><Card><IsInUse>false</IsInUse><Operator></Operator><ICCID></ICCID></Card></DeviceSIMCardInfo>");
        h.call("getDeviceSIMCardInfo", "{\"did\":\"" + DID + "\"}", 200);
        // The card without SignalStrength still counts as one entry in cards.
        assertEquals(1, data(await(h, mark, 2009)).getJSONArray("cards").length());
    }

    @Test
    public void settingsGet() throws Exception {
        int mark = connect(h);
        String did = "{\"did\":\"" + DID + "\"}";
        h.call("deviceInfo", did, 200);
        // deviceInfo is answered with code 2101 again; the serial number in its XML tells this
        // answer apart.
        assertEquals(DID, await(h, mark, info(2101, "<SerialNumber>SIM000101</SerialNumber>")).getJSONObject("data").getString("did"));
        h.call("getNTPInfo", did, 200);
        // Here data is an object, which is why getJSONObject can be used directly instead of the
        // data helper.
        JSONObject ntp = await(h, mark, 2012).getJSONObject("data");
        assertEquals("8", ntp.getString("timeZone"));
        assertEquals("127.0.0.1", ntp.getString("serverName"));
        h.call("getRecordConfig", did, 200);
        await(h, mark, info(2014, "<Mode>all</Mode>"));
        // the sample camera's capabilities have no HumanSensitivity: nothing is asked of the device
        h.call("getPeopleDetect", did, 200);
        await(h, mark, message("该设备不支持人形侦测！"));
    }

    /** The camera's picture (V2) arrives in the file whose path REMOTEIMAGECAPTURE gives. */
    @Test
    public void remoteImageCapture() throws Exception {
        int mark = connect(h);
        h.call("getRemoteImageCaptureV2", "{\"did\":\"" + DID + "\",\"channelId\":\"1\",\"streamId\":0,\"imageFormat\":\"jpg\"}", 200);
        String path = await(h, mark, 2017).getString("data");
        Path picture = Paths.get(System.getProperty("monitorx.camera.dir"), DID, "Snapshot/1/0/RemoteImageCaptureV2.jpg");
        assertArrayEquals(Files.readAllBytes(picture), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void settingsPut() throws Exception {
        int mark = connect(h);
        h.call("setNTPInfo", "{\"arguments\":{\"did\":\"" + DID + "\",\"Enable\":\"true\",\"ServerName\":\"127.0.0.1\",\"TimeZone\":\"3\",\"TimeSyncInterval\":\"30\"}}", 200);
        // A successful PUT is reported as code 0, with the resource path in info and the did in
        // data.
        JSONObject put = await(h, mark, info(0, "/System/NTP"));
        assertEquals(DID, put.getJSONObject("data").getString("did"));
        h.call("getNTPInfo", "{\"did\":\"" + DID + "\"}", 200);
        // Reading the setting back shows the new time zone, so the PUT was written into the copied
        // camera folder.
        assertEquals("3", await(h, mark, 2012).getJSONObject("data").getString("timeZone"));

        h.call("setDeviceOSD", "{\"did\":\"" + DID + "\",\"osdArgs\":{\"channel\":\"1\",\"DateTimeOverlay\":{\"Enable\":\"false\"}}}", 200);
        await(h, mark, info(0, "/Pictures/1/OSD"));
        h.call("getDeviceOSD", "{\"did\":\"" + DID + "\"}", 200);
        await(h, mark, info(2019, "<DateTimeOverlay><Enable>false</Enable></DateTimeOverlay>"));

        // switchSettings takes a raw "METHOD path" url plus an XML body and replies SUCCESS within
        // the call itself.
        assertEquals("SUCCESS", h.call("switchSettings", "{\"args\":{\"did\":\"" + DID + "\",\"url\":\"PUT /System/PowerConfig\",\"body\":\"<PowerConfig><Mode>1</Mode></PowerConfig>\"}}", 3000));
        await(h, mark, info(0, "/System/PowerConfig"));
        h.call("setRecordConfig", "{\"arguments\":{\"did\":\"" + DID + "\",\"Mode\":\"motion\"}}", 200);
        // setRecordConfig reports back with code 4007 and the did as its data, not with a code 0
        // PUT answer.
        assertEquals(DID, await(h, mark, 4007).getString("data"));
        h.call("reboot", "{\"did\":\"" + DID + "\"}", 200);
        // Code 999 with the did as its data marks the reboot request.
        assertEquals(DID, await(h, mark, 999).getString("data"));
    }

    @Test
    public void ptz() throws Exception {
        int mark = connect(h);
        // The receiver is registered before the call, so a broadcast sent during the call is not
        // missed.
        List<Intent> normal = h.broadcasts("com.welteren.gcd10000.RET_PTZ_NORMAL");
        h.call("ptzNormal", "{\"args\":{\"did\":\"" + DID + "\",\"direction\":\"left\",\"action\":\"start\"}}", 200);
        // This predicate ignores the events and waits for the receiver's list to fill.
        assertTrue(h.waitFor(e -> !normal.isEmpty(), 5000));
        assertEquals("ok", normal.get(0).getStringExtra("result"));

        String ch = "\"did\":\"" + DID + "\",\"channel\":\"1\"";
        h.call("ptzPresetsSet", "{" + ch + ",\"preset\":\"2\"}", 200);
        await(h, mark, info(0, "/PTZ/1/Presets/Set"));
        h.call("ptzPresetsGoto", "{" + ch + ",\"preset\":\"2\"}", 200);
        await(h, mark, message("调用预置位成功"));
        h.call("stopCruise", "{" + ch + ",\"param1\":\"5\"}", 200);
        await(h, mark, info(0, "/PTZ/1/Cruise/StopCruise"));
        h.call("ptzWatchStart", "{" + ch + ",\"param1\":\"30\"}", 200);
        await(h, mark, message("开启守望"));
        h.call("ptzCalibration", "{" + ch + "}", 200);
        await(h, mark, info(0, "/PTZ/1/Calibration"));

        // clearing two presets answers once, after the second removal
        int before = h.events.size();
        h.call("ptzClearPresets", "{" + ch + ",\"presets\":[\"1\",\"2\"]}", 200);
        await(h, before, message("移除预置点成功！"));
        // The extra 300 ms gives a second, duplicate answer time to arrive before the count is
        // checked.
        h.waitFor(null, 300);
        assertEquals(1, count(h, before, message("移除预置点成功！")));

        // two Preset entries of the PTZ capability come as a list of two
        Files.writeString(Paths.get(System.getProperty("monitorx.camera.dir"), DID, "System/PTZCap.xml"),
                "<PTZChannelCap version=\"1.0\"><ID>1</ID><Preset><Id>1</Id><Name>a</Name></Preset><Preset><Id>2</Id><Name>b</Name></Preset></PTZChannelCap>");
        h.call("getDevicePTZCap", "{\"did\":\"" + DID + "\"}", 200);
        // Two Preset elements in the XML come out as a JSON array of length 2 under PTZChannelCap.
        assertEquals(2, await(h, mark, 8000).getJSONObject("data").getJSONObject("PTZChannelCap").getJSONArray("Preset").length());
    }

    @Test
    public void recordList() throws Exception {
        int mark = connect(h);
        h.call("getRecordInfo", "{\"args\":{\"curDid\":\"" + DID + "\",\"curChanel\":0,\"year\":\"2024\",\"month\":\"01\",\"day\":\"05\"}}", 200);
        // Code 2015 carries the day's recordings as an array in data. Sample day 5 has two.
        JSONArray list = await(h, mark, 2015).getJSONArray("data");
        assertEquals(2, list.length());
        // Times come as "yyyyMMdd HH:mm:ss", not as the "yyyy-MM-dd" form that the playback view
        // takes.
        assertEquals("20240105 08:15:30", list.getJSONObject(0).getString("start_time"));
        assertEquals("motion", list.getJSONObject(0).getString("type"));
        assertEquals("20240105 12:30:00", list.getJSONObject(1).getString("end_time"));
        // The answers for later days are looked for only after this point, so the two-entry answer
        // for day 5 cannot match them.
        int other = h.events.size();
        h.call("getRecordInfo", "{\"args\":{\"curDid\":\"" + DID + "\",\"curChanel\":0,\"year\":\"2024\",\"month\":\"01\",\"day\":\"06\"}}", 200);
        assertEquals(0, await(h, other, 2015).getJSONArray("data").length());
        // Among the events after the mark, no 2015 answer may have a non-empty list.
        assertNull(find(h.events, other, e -> e.optInt("code") == 2015 && e.optJSONArray("data").length() > 0));
        // without a day the month query (400) answers which days have recordings
        h.call("getRecordInfo", "{\"args\":{\"curDid\":\"" + DID + "\",\"curChanel\":0,\"year\":\"2024\",\"month\":\"01\"}}", 200);
        assertEquals(DID + "_0000100000000000000000000000000", await(h, other, 4053).getString("data"));
        // channel 1 has no recording that month
        int ch1 = h.events.size();
        // Same month, but channel 1, whose string must have all 31 digits at zero.
        h.call("getRecordInfo", "{\"args\":{\"curDid\":\"" + DID + "\",\"curChanel\":1,\"year\":\"2024\",\"month\":\"01\"}}", 200);
        assertEquals(DID + "_0000000000000000000000000000000", await(h, ch1, 4053).getString("data"));
    }
}
