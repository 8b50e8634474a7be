/*
 * Robolectric tests that drive a fresh MonitorxHost through the "monitorx" method channel and
 * check its replies and the JSON event strings it records in host.events. A test sends calls with
 * host.call or reply, then polls those events with host.waitFor or event until a code appears or
 * time runs out. Android shadows stand in the scanner, GATT, Wi-Fi, content resolver and started
 * activities, and the tests set their state before each call. The tests cover LAN search on
 * loopback, BLE Wi-Fi setup, phone and platform info, event buffering without a listener, and push
 * subscription.
 */
package com.solberel.monitorx_app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.solberel.common.Constants.Constants;
import com.solberel.common.push.PushSubscribeTools;
import com.solberel.wrapper.MonitorxWrapper;
import com.velleno.pushcore.aipn.AiPNSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LAN search, BLE Wi-Fi setup, phone and platform info, and push. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * The camera ID that the loopback LAN search reports, and the device the push test adds before
     * it subscribes.
     */
    private static final String DID = "ZWYZ-000101-QWERT";
    private MonitorxHost host;

    @Before
    public void setUp() throws Exception {
        // JUnit runs this before every test, so no test sees another's devices, events or channel
        // state.
        host = new MonitorxHost(false);
    }

    /** The reply of a method call, which must answer exactly once (the host keeps only the last). */
    private Object reply(String method, String json) throws Exception {
        // Every callback is collected rather than returned, so a method that answers twice or
        // never fails the count check below instead of passing silently.
        List<Object> replies = new ArrayList<>();
        // The call goes straight to the Dart executor, not through host.call, so this test sees
        // the raw Result callbacks; JSON arguments pass through MonitorxHost.toJava first, and a
        // null json sends null arguments.
        messenger().invokeMethod("monitorx", new MethodCall(method, json == null ? null : MonitorxHost.toJava(new JSONObject(json))),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        replies.add(result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // An error becomes a string reply, so a failing method shows up as an
                        // unequal value in the test's assertEquals.
                        replies.add("error " + errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        replies.add("notImplemented");
                    }
                });
        assertEquals(method + " replies", 1, replies.size());
        return replies.get(0);
    }

    private BinaryMessenger messenger() {
        // The engine's Dart executor is the messenger that the channels are registered on, so
        // messages sent here reach the same handlers as Flutter's.
        return host.activity.getFlutterEngine().getDartExecutor();
    }

    /** Waits for an event with this code after the first `from` events; returns its data. */
    private Object event(int code, int from, long ms) throws Exception {
        // A one-element array lets the lambda store the match, because a local that the lambda
        // uses must be effectively final.
        Object[] data = {null};
        host.waitFor(events -> {
            // Skipping the first `from` events stops an older event with the same code from
            // matching; for example, after a subscribe has already produced event 23, the next
            // wait starts at the list size taken before the unsubscribe.
            for (String e : events.subList(from, events.size())) {
                try {
                    JSONObject o = new JSONObject(e);
                    // The default of -1 means an event with no "code" never matches, and a line
                    // that isn't JSON falls into the empty catch.
                    if (o.optInt("code", -1) == code) {
                        data[0] = o.opt("data");
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        }, ms);
        // A timeout leaves data null, and so does an event whose "data" is absent; both fail here
        // with the code in the message.
        assertNotNull("event " + code, data[0]);
        return data[0];
    }

    // ---------------------------------------------------------------- F LAN search

    @Test
    public void lanSearchAndShakeReportTheCamerasOnLoopback() throws Exception {
        // The search on port 7777 must produce event 1007, whose data is a JSON string naming the
        // camera and its loopback address.
        host.call("singleSearchDev", "{\"port\": 7777}", 0);
        JSONObject found = new JSONObject((String) event(1007, 0, 5000));
        assertEquals(DID, found.getString("DID"));
        assertEquals("127.0.0.1", found.getString("ip"));
        // The single search is closed before the shake search starts.
        host.call("singleSearchClose", null, 0);

        // three cameras, each with its own MAC, answer the shake search in its first round (replies also come on port 5556)
        Path cams = Files.createTempDirectory("monitorx-shake");
        // Each camera gets a directory holding device.properties with its own MAC; i = 0 writes
        // "mac=AA:BB:CC:00:01:01" for the first ID, i = 2 writes ...:03.
        String[] dids = {DID, "ZWYZ-000102-ABCDE", "ZWYZ-000103-FGHIJ"};
        for (int i = 0; i < dids.length; i++) {
            Files.write(Files.createDirectory(cams.resolve(dids[i])).resolve("device.properties"), ("mac=AA:BB:CC:00:01:0" + (i + 1) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String cameraDir = System.getProperty("monitorx.camera.dir");
        // The camera directory property is pointed at the temporary tree for the shake search only
        // and restored afterwards.
        System.setProperty("monitorx.camera.dir", cams.toString());
        // Only events after this index are counted, so the 1007 event from the single search is
        // not taken as a shake reply.
        int from = host.events.size();
        host.call("shakingDevice", "{\"wifiName\": \"home\"}", 0);
        Map<String, JSONObject> shaken = new HashMap<>();
        host.waitFor(events -> {
            for (String e : events.subList(from, events.size())) {
                JSONObject o = DeviceJobsTest.json(e);
                // Replies are keyed by DID, so a repeated reply from one camera overwrites its
                // entry, and a size of 3 means three distinct cameras.
                if (o.optInt("code") == 1007) shaken.put(DeviceJobsTest.json(o.optString("data")).optString("DID"), DeviceJobsTest.json(o.optString("data")));
            }
            return shaken.size() == 3;
        }, 3000);
        host.call("shakingDeviceClose", null, 0);
        System.setProperty("monitorx.camera.dir", cameraDir);
        // The return value of waitFor is ignored above, so this assertion is what fails on a
        // timeout.
        assertEquals(3, shaken.size());
        assertEquals("127.0.0.1", shaken.get(DID).getString("ip"));
        for (int i = 0; i < dids.length; i++) assertEquals("AA:BB:CC:00:01:0" + (i + 1), shaken.get(dids[i]).getString("mac"));
    }

    // ---------------------------------------------------------------- G BLE Wi-Fi setup

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * The shadows supply the adapter, devices, scan results and GATT, so the host's scan, connect
     * and write calls run without real hardware.
     */
    @Test
    public void bleScanConnectAndWifiSetup() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice camera = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(camera).setName("ZWBLE_0101");
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(other).setName("Headset");

        // Three results come in: a named headset, an unnamed device and the camera. The expected
        // list event 5000 holds only the camera, keyed by MAC address.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -60, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), null, -70, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(camera, null, -50, 0));
        host.call("getBTDeviceList", null, 0);
        JSONObject list = (JSONObject) event(5000, 0, 2000);
        assertEquals("{\"AA:BB:CC:DD:EE:01\":\"ZWBLE_0101\"}", list.toString());
        // a second scan replaces the first, which stops
        host.call("getBTDeviceList", null, 0);
        // After the second request exactly one scan callback is registered, so the first scan was
        // stopped rather than left running.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // Idling the main looper for ten seconds runs the delayed work; event 5020 then carries
        // the same device list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(list.toString(), event(5020, 0, 1000).toString());

        // the camera's Wi-Fi setup service: write FFE1, notify FFE2
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // FFE1 takes the written commands and FFE2 sends notifications back, inside the primary
        // service FFE0.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        host.call("connectBle", "{\"deviceAddress\": \"AA:BB:CC:DD:EE:01\"}", 0);
        BluetoothGatt gatt = shadowOf(camera).getBluetoothGatts().get(0);
        // The service is added after connectBle creates the GATT but before the connection change,
        // so the discovery that follows can find it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(camera).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        event(5002, 0, 2000);

        host.call("setBlueWifiSsid", "{\"wifiSsid\": \"home\"}", 0);
        // Traced frame: command 1, key 1, length 4, then the four SSID bytes of "home". The
        // password frame below is 1, 2, 3 followed by "pw1".
        assertArrayEquals(new byte[]{1, 1, 4, 'h', 'o', 'm', 'e'}, shadowOf(gatt).getLatestWrittenBytes());
        // Notification 1, 1, 0, 2, 'o', 'k' parses as _cmd 1, _key 1, _option 0, a length of 2,
        // and data "ok".
        notify.setValue(new byte[]{1, 1, 0, 2, 'o', 'k'});
        // The notification is delivered by calling the host's GATT callback directly.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        JSONObject answer = (JSONObject) event(5004, 0, 2000);
        assertEquals(1, answer.getInt("_cmd"));
        assertEquals(1, answer.getInt("_key"));
        assertEquals(0, answer.getInt("_option"));
        assertEquals("ok", answer.getString("data"));

        host.call("configureNetwork", "{\"wifiSsid\": \"home\", \"wifiPwd\": \"pw1\"}", 0);
        assertArrayEquals(new byte[]{1, 2, 3, 'p', 'w', '1'}, shadowOf(gatt).getLatestWrittenBytes());
    }

    // ---------------------------------------------------------------- H phone and platform info

    @Test
    public void phoneAndPlatformInfo() throws Exception {
        // The shadowed connection info drives the frequency mapping: 5180 gives "5GHz", 2437 gives
        // "2.4GHz", and 5900 gives null.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf(wifi).setFrequency(5180);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        assertEquals(-55, host.call("getWifiSignalStrength", null, 0));
        assertEquals("5GHz", host.call("getWifiFrequency", null, 0));
        shadowOf(wifi).setFrequency(2437);
        assertEquals("2.4GHz", host.call("getWifiFrequency", null, 0));
        shadowOf(wifi).setFrequency(5900);
        assertNull(host.call("getWifiFrequency", null, 0));

        // While this socket holds the port, the host must report it unavailable; the port of a
        // socket that has been closed must report available.
        try (ServerSocket held = new ServerSocket(0)) {
            assertEquals(false, host.call("isPortAvailable", "{\"port\": " + held.getLocalPort() + "}", 0));
        }
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        assertEquals(true, host.call("isPortAvailable", "{\"port\": " + free + "}", 0));

        assertEquals("Android " + android.os.Build.VERSION.RELEASE, host.call("getPlatformVersion", null, 0));
        // The expected 35 ties this assertion to the SDK level that the test runs under.
        assertEquals(35, host.call("getAndroidVersion", null, 0));

        Uri picked = Uri.parse("content://media/external/images/42/photo.jpg");
        // The registered stream gives the URI the content "jpeg"; getPathFromContent must return a
        // file path that holds those bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("jpeg".getBytes(StandardCharsets.UTF_8)));
        String path = (String) host.call("getPathFromContent", "{\"content\": \"" + picked + "\"}", 0);
        assertEquals("jpeg", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));

        host.call("openSettings", null, 0);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // App settings open with a "package:" URI naming this application.
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());
        host.call("openWifiSettings", null, 0);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    /** A message sent while no listener is attached reaches the listener that attaches next. */
    @Test
    public void eventSentWithoutListenerIsDeliveredOnListen() throws Exception {
        // Cancelling removes the listener, so the event that getPlatformVersion sends, with code
        // 0, has to wait for the next listener.
        messenger().cancel(Constants.CHANNEL.EVENT_GENERAL_CHANNEL, null);
        host.call("getPlatformVersion", null, 0);
        List<String> later = new ArrayList<>();
        messenger().listen(Constants.CHANNEL.EVENT_GENERAL_CHANNEL, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                later.add(String.valueOf(event));
            }

            @Override
            public void endOfStream() {
            }
        });
        // The stored event arrives while listen runs, so it is already in the list with no
        // waiting, and it arrives once.
        assertEquals(1, later.size());
        assertEquals(0, new JSONObject(later.get(0)).getInt("code"));
    }

    // ---------------------------------------------------------------- M push

    @Test
    public void pushSubscribeUnsubscribeAndReceive() throws Exception {
        String unknown = "ZWYZ-999999-NOONE";
        // An unknown DID still gets a true reply, and event 26 carries that DID back, for
        // subscribe and for unsubscribe alike.
        assertEquals(true, reply("deviceSubscribePushMessage", "{\"did\": \"" + unknown + "\"}"));
        assertEquals(unknown, event(26, 0, 1000));
        int from = host.events.size();
        assertEquals(true, reply("deviceUnSubscribePushMessage", "{\"did\": \"" + unknown + "\"}"));
        assertEquals(unknown, event(26, from, 1000));

        host.call("addDevice", "{\"did\": \"" + DID + "\"}", 0);
        // Event 2001 after addDevice comes before the push checks, which need the device known to
        // the wrapper.
        event(2001, 0, 5000);
        // Here the boolean that waitFor returns is asserted, because message receiving starts
        // asynchronously after the device is added.
        assertTrue("receiving", host.waitFor(e -> Boolean.TRUE.equals(PushSubscribeTools.getInstance(null).getMsgReceiveStatus()), 3000));
        // the push set-up hands AiPNSDK its preferences, so its DPS token check gets a token
        assertEquals(0, AiPNSDK.getInstance().checkDPSToken());

        assertEquals(true, reply("deviceSubscribePushMessage", "{\"did\": \"" + DID + "\"}"));
        assertEquals(DID, event(23, 0, 5000));
        assertTrue(MonitorxWrapper.getInstance().getmDev(DID).subscribeStatus);
        assertEquals(true, reply("getMsgReceiveStatus", null));

        // the unsubscribe and a later subscribe each reach the NDT stand-in, which answers OK (23)
        from = host.events.size();
        assertEquals(true, reply("deviceUnSubscribePushMessage", "{\"did\": \"" + DID + "\"}"));
        // The device's subscribeStatus is cleared by the time the reply returns, before the
        // answering event 23 is awaited.
        assertFalse(MonitorxWrapper.getInstance().getmDev(DID).subscribeStatus);
        assertEquals(DID, event(23, from, 5000));
        from = host.events.size();
        assertEquals(true, reply("deviceSubscribePushMessage", "{\"did\": \"" + DID + "\"}"));
        assertEquals(DID, event(23, from, 5000));
        assertEquals(true, reply("getMsgReceiveStatus", null));

        // Stopping message receipt turns the reported receive status to false.
        assertEquals(true, reply("stopMsgReceive", null));
        assertEquals(false, reply("getMsgReceiveStatus", null));
    }
}
