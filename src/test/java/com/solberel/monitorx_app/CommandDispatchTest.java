package com.solberel.monitorx_app;

import android.content.Intent;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static com.solberel.monitorx_app.DeviceJobsTest.DID;
import static com.solberel.monitorx_app.DeviceJobsTest.await;
import static com.solberel.monitorx_app.DeviceJobsTest.count;
import static com.solberel.monitorx_app.DeviceJobsTest.data;
import static com.solberel.monitorx_app.DeviceJobsTest.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the device jobs rest on: the 16-byte command frame and its sequence number, the reply dispatch
 * by command number (DevicesOperate.receiveCommand → DevicesManage.receiveCmd → ISettingListener →
 * broadcast) and RegisterBoradcastFilter's routing of 902 replies by XML root and requestURL.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandDispatchTest {
    private MonitorxHost h;
    /** every GET_SET_CONFIG_BY_HTTP broadcast (serialNo, raw HTTP text) */
    private List<Intent> httpReplies;

    @Before
    public void start() throws Exception {
        // Drops any session left by an earlier test before the new host starts.
        DevicesManage.getInstance().disconnectDevice(DID);
        h = new MonitorxHost(false);
        // Collected from here on. reply(short) searches it by serialNo.
        httpReplies = h.broadcasts("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
    }

    /** The raw HTTP text of the GET_SET_CONFIG_BY_HTTP broadcast with this serialNo. */
    private String reply(short serialNo) {
        // A broadcast with no serialNo reads as 0.
        for (Intent i : httpReplies) if (i.getShortExtra("serialNo", (short) 0) == serialNo) return i.getStringExtra("http");
        return null;
    }

    @After
    public void stop() {
        // later tests must not reuse a session opened on this test's camera folder
        DevicesManage.getInstance().disconnectDevice(DID);
    }

    /** A reply frame as the camera sends it on channel 0: A3 01 00 FF, cmd, seq, 0, payload length (LE), payload. */
    static byte[] frame(int cmd, int seq, byte[] payload) {
        // 16-byte header, then payload. Bytes 8-11 stay zero. A 600-byte payload puts 58 02 00 00
        // into bytes 12-15.
        byte[] f = new byte[16 + payload.length];
        f[0] = (byte) 0xA3; f[1] = 0x01; f[2] = 0x00; f[3] = (byte) 0xFF;
        // Command and sequence are little-endian: 902 becomes 86 03.
        f[4] = (byte) cmd; f[5] = (byte) (cmd >> 8);
        f[6] = (byte) seq; f[7] = (byte) (seq >> 8);
        for (int i = 0; i < 4; i++) f[12 + i] = (byte) (payload.length >> (8 * i));
        System.arraycopy(payload, 0, f, 16, payload.length);
        return f;
    }

    static byte[] http(String xml) {
        // Status line, one header and a blank line, then the XML body with a newline.
        return ("HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\n\r\n" + xml + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private void reply(int seq, String xml) {
        // Fed straight to receiveCommand as if it came from the camera on channel 0.
        DevicesOperate.receiveCommand(DID, frame(902, seq, http(xml)));
    }

    private static String status(String url, String code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseStatus Version=\"1.0\"><requestURL>" + url
                + "</requestURL><statusCode>" + code + "</statusCode></ResponseStatus>";
    }

    @Test
    public void commandFrameAndSequence() throws Exception {
        DeviceJobsTest.connect(h);
        // a long request then a short one: the short one must go out with its own length only
        short first = DevicesManage.getInstance().cmd902(DID, "GET /System/NTP?pad=" + new String(new char[600]).replace('\0', 'x'), "");
        short second = DevicesManage.getInstance().cmd902(DID, "GET /System/Time", "");
        // Each request gets its own positive sequence number, and the two replies are matched by
        // it.
        assertTrue(first > 0 && second > 0);
        assertNotEquals(first, second);
        assertTrue(h.waitFor(e -> reply(first) != null && reply(second) != null, 5000));
        assertTrue(reply(first).contains("<NTP Version"));
        assertTrue(reply(second), reply(second).startsWith("HTTP/1.1 200 OK") && reply(second).contains("<SystemTime>"));
        // no session: nothing is sent and the result is no sequence number
        assertTrue(DevicesManage.getInstance().cmd902(DeviceJobsTest.OFFLINE, "GET /System/Time", "") < 0);
    }

    @Test
    public void replyDispatchByCommand() throws Exception {
        // No connection: frames are passed to receiveCommand directly.
        DeviceJobsTest.setDevices(h, DID);
        // 902: the sequence number is bytes 6-7 of the header
        reply(0x1234, "<DeviceInfo><Model>M-902</Model></DeviceInfo>");
        assertEquals(DID, await(h, 0, info(2101, "<Model>M-902</Model>")).getJSONObject("data").getString("did"));
        // The same reply also goes out as a GET_SET_CONFIG_BY_HTTP broadcast under serialNo
        // 0x1234.
        assertTrue(String.valueOf(reply((short) 0x1234)).contains("M-902"));
        // 200: device info → DEVREADY
        DevicesOperate.receiveCommand(DID, frame(200, 7, new JSONObject().put("result", "ok").put("channel", "2").put("model", "M-200").toString().getBytes(StandardCharsets.UTF_8)));
        JSONObject ready = data(await(h, 0, 2001));
        assertEquals("M-200", ready.getString("model"));
        assertEquals(2, ready.getInt("channel"));
        // 902 carrying a JPEG after the HTTP head: the snapshot path, not the settings path
        byte[] head = "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] jpeg = Arrays.copyOf(head, head.length + 4);
        // FF D8 and FF D9 are the JPEG start and end markers.
        jpeg[head.length] = (byte) 0xFF; jpeg[head.length + 1] = (byte) 0xD8; jpeg[head.length + 2] = (byte) 0xFF; jpeg[head.length + 3] = (byte) 0xD9;
        DevicesOperate.receiveCommand(DID, frame(902, 9, jpeg));
        await(h, 0, 2017);
        // A JPEG reply sends no settings broadcast for its serialNo.
        assertTrue(reply((short) 9) == null);
        // a length field beyond the buffer and an unknown command are dropped
        byte[] cut = frame(902, 10, http("<DeviceInfo><Model>CUT</Model></DeviceInfo>"));
        // Five bytes shorter than the length in its header.
        DevicesOperate.receiveCommand(DID, Arrays.copyOf(cut, cut.length - 5));
        DevicesOperate.receiveCommand(DID, frame(9999, 11, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8)));
        // A good reply after the dropped frames shows the receiver still works, and CUT never
        // produced an event.
        reply(12, "<DeviceInfo><Model>AFTER</Model></DeviceInfo>");
        await(h, 0, info(2101, "AFTER"));
        assertEquals(0, count(h, 0, info(2101, "CUT")));
    }

    @Test
    public void responseStatusByRequestUrl() throws Exception {
        DeviceJobsTest.setDevices(h, DID);
        // statusCode 0 gives event code 0 and another code gives 1, each with the requestURL.
        reply(1, status("/System/NTP", "0"));
        assertEquals(DID, await(h, 0, info(0, "/System/NTP")).getJSONObject("data").getString("did"));
        reply(2, status("/System/NTP", "7"));
        await(h, 0, info(1, "/System/NTP"));
        // the V1 URL is caught before the broader /PeopleDetect branch
        reply(3, status("/Pictures/1/PeopleDetectV1", "0"));
        await(h, 0, info(0, "/Pictures/1/PeopleDetectV1"));
        reply(4, status("/Pictures/1/PeopleDetect", "0"));
        // The plain PeopleDetect status gives 4031 with the DID as data, exactly once.
        assertEquals(DID, await(h, 0, 4031).getString("data"));
        assertEquals(1, count(h, 0, e -> e.optInt("code") == 4031));
        reply(5, status("/System/Reboot", "1"));
        // A reboot status with code 1 gives event 12 with the DID.
        assertEquals(DID, await(h, 0, 12).getString("data"));
    }

    @Test
    public void rootRouting() throws Exception {
        // mark is an event index. Awaits from it ignore older events.
        int mark = DeviceJobsTest.connect(h);
        // a GET the camera has no file for answers 404 in a ResponseStatus: an OSD path reports an error
        h.call("getDeviceMultiOSD", "{\"did\":\"" + DID + "\"}", 200);
        assertEquals(DID, await(h, mark, info(1, "/Pictures/1/MultiOSDV2")).getJSONObject("data").getString("did"));
        // an unknown root and a body that is no XML give no event and leave the receiver working
        mark = h.events.size();
        reply(20, "<Unknown Version=\"1.0\"><A>1</A></Unknown>");
        reply(21, "not xml");
        reply(22, "<NTP><Enable>false</Enable><ServerName>ntp.test</ServerName><TimeZone>-5</TimeZone><TimeSyncInterval>1</TimeSyncInterval></NTP>");
        reply(23, "<Time><SystemTime>20240105T081530</SystemTime></Time>");
        JSONObject ntp = await(h, mark, 2012).getJSONObject("data");
        assertEquals(DID, ntp.getString("did"));
        assertEquals("ntp.test", ntp.getString("serverName"));
        await(h, mark, 2010);
        // Only the NTP and Time replies add events: two since mark, none from the unknown root or
        // the non-XML body.
        assertEquals(2, h.events.size() - mark);
    }
}
