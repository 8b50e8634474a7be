package com.solberel.monitorx_app;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.custom.Monitor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.flutter.plugin.platform.PlatformView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live, playback and thumbnail views, through the registered view factories and "monitorx". */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {
    private static final String DID = "ZWYZ-000101-QWERT";

    private MonitorxHost connected() throws Exception {
        MonitorxHost host = new MonitorxHost(false);
        assertEquals(true, host.call("addDevice", "{\"did\":\"" + DID + "\"}", 5000));
        assertTrue(host.waitForEvent("\"code\":2001", 8000));
        return host;
    }

    static Monitor monitor(View v) {
        if (v instanceof Monitor) return (Monitor) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Monitor m = monitor(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    private static String state(MonitorxHost host) throws Exception {
        return (String) host.call("operateVideoEvent", "{\"arguments\":{\"did\":\"" + DID + "\",\"openChannel\":0,\"videoState\":\"1\"}}", 3000);
    }

    /** The view opens channel 0 with the creation's isPlayAudio, frames reach its monitor, operateVideoEvent works on it until it is disposed. */
    @Test
    public void liveView() throws Exception {
        MonitorxHost host = connected();
        PlatformView view = host.view("mx-video", "{\"did\":\"" + DID + "\",\"openChannel\":0,\"isPlayAudio\":true}");
        Monitor monitor = monitor(view.getView());
        assertNotNull(monitor);
        assertTrue(host.waitForEvent("\"code\":2021,\"message\":\"OPENSTREAM\",\"data\":\"" + DID + ":0\"", 5000));
        assertTrue("a live frame reaches the view's monitor", host.waitFor(e -> monitor.m_yuvDatas != null && monitor.m_width > 0, 5000));
        // a double tap returns at once, and the zoom then goes up step by step to 25
        long t = SystemClock.uptimeMillis();
        for (int[] tap : new int[][]{{0, 0, MotionEvent.ACTION_DOWN}, {0, 50, MotionEvent.ACTION_UP}, {150, 150, MotionEvent.ACTION_DOWN}, {150, 200, MotionEvent.ACTION_UP}})
            monitor.onTouchEvent(MotionEvent.obtain(t + tap[0], t + tap[1], tap[2], 10, 10, 0));
        assertTrue(monitor.glRenderer.m_rate < 25f);
        assertTrue(host.waitFor(e -> monitor.glRenderer.m_rate == 25f, 3000));
        // isPlayAudio of the creation arguments opens the audio and its decode (P2PNewDev's audio-off flag is autoReconnect)
        String state = state(host);
        assertTrue(state, state.contains("\"isPlayAudio\":true") && state.contains("\"canRecord\":true"));
        assertFalse(P2PNewDev.getInstance().autoReconnect);
        // live_audio with the current state true stops the audio and closes the decode
        assertEquals("", host.call("operateVideoEvent", "{\"arguments\":{\"did\":\"" + DID + "\",\"openChannel\":0,\"eventType\":\"live_audio\",\"isPlayAudio\":true}}", 3000));
        assertTrue(state(host).contains("\"isPlayAudio\":false"));
        assertTrue(P2PNewDev.getInstance().autoReconnect);
        event(host, "\"eventType\":\"screenshot\",\"channel\":1");
        assertTrue(host.waitForEvent("\"code\":2023,\"message\":\"SCREENSHOT\",\"data\":\"content://", 3000));
        // a local recording started and stopped gives its file, the camera's H.264 payloads, to the gallery
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        for (int id = 1; id < 10; id++) shadowOf(host.activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), gallery);
        event(host, "\"eventType\":\"isOpen_record\",\"openChannel\":0");
        host.waitFor(null, 3000);
        event(host, "\"eventType\":\"isOpen_record\",\"openChannel\":0");
        assertTrue(host.waitForEvent("录像已保存至相册中", 5000));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, Arrays.copyOf(gallery.toByteArray(), 5));
        // destroyView takes the view out of its parent
        host.call("destroyView", null, 200);
        assertNull(view.getView().getParent());
        // disposed, the view (registered as did_0) is gone: no state comes back
        view.dispose();
        assertEquals("", state(host));
    }

    private static void event(MonitorxHost host, String args) throws Exception {
        assertEquals("", host.call("operateVideoEvent", "{\"arguments\":{\"did\":\"" + DID + "\",\"openChannel\":0," + args + "}}", 3000));
    }

    /** Playback frames reach the view's monitor; every event is answered (false when it fails) until playback_stop disposes the view. */
    @Test
    public void playbackView() throws Exception {
        MonitorxHost host = connected();
        PlatformView view = host.view("com.yywso.app/playback-mx-video", "{\"did\":\"" + DID + "\",\"startTime\":\"2024-01-05 12:00:00\",\"endTime\":\"2024-01-05 12:30:00\"}");
        Monitor monitor = monitor(view.getView());
        assertNotNull(monitor);
        assertTrue("a playback frame reaches the view's monitor", host.waitFor(e -> monitor.m_yuvDatas != null && monitor.m_width > 0, 6000));
        assertTrue("the playback clock reaches Flutter", host.waitForEvent("\"code\":4099,\"message\":\"PLAYBACK_IMSEC\",\"data\":\"" + DID + "_", 3000));
        List<Intent> pauses = host.broadcasts("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
        assertEquals(true, playback(host, "\"eventType\":\"playback_pause\""));
        host.waitFor(null, 500);
        long ticks = clock(host.events);
        assertEquals(true, playback(host, "\"eventType\":\"playback_play\",\"channel\":\"0\""));
        // the camera takes both, pausing and resuming with its flag "true" / "false"
        assertTrue(host.waitFor(e -> pauses.size() == 2, 3000));
        assertEquals("ok", pauses.get(0).getStringExtra("result"));
        assertEquals("ok", pauses.get(1).getStringExtra("result"));
        assertTrue("frames flow again after play", host.waitFor(e -> clock(e) > ticks, 3000));
        // the frames after a seek (to 12:10, inside the 12:00-12:30 recording) reach the view
        assertEquals(true, playback(host, "\"eventType\":\"playback_seek\",\"time\":\"2024-01-05 12:10:00\",\"endtime\":\"2024-01-05 12:30:00\""));
        assertTrue("frames after the seek", host.waitForEvent("_12_10_", 5000));
        // a recording of one channel, asked for without "channel", is taken (and stopped again)
        assertEquals(true, playback(host, "\"eventType\":\"isOpen_record\",\"openChannel\":0"));
        assertEquals(true, playback(host, "\"eventType\":\"isOpen_record\",\"openChannel\":0"));
        // a month record query without "channel" asks for the view's channel 0
        assertEquals(true, playback(host, "\"eventType\":\"recordinfo_by_month\",\"year\":\"2024\",\"month\":\"01\""));
        assertTrue(host.waitForEvent("\"data\":\"" + DID + "_0000100000000000000000000000000\"", 3000));
        assertEquals(false, playback(host, "\"eventType\":\"no_such_event\""));
        assertEquals(true, playback(host, "\"eventType\":\"playback_stop\""));
        // the disposed view no longer takes events (an unknown one would fail again if it did)
        assertEquals(true, playback(host, "\"eventType\":\"no_such_event\""));
    }

    private static long clock(List<String> events) {
        synchronized (events) {
            return events.stream().filter(s -> s.contains("\"code\":4099")).count();
        }
    }

    private static Object playback(MonitorxHost host, String args) throws Exception {
        return host.call("operatePlaybackVideoEvent", "{\"arguments\":{" + args + "}}", 3000);
    }

    /** Live views out of the ordinary: one on a channel the camera lacks, one disposed while it records, one disposed out of its parent. */
    @Test
    public void liveViewEdges() throws Exception {
        MonitorxHost host = connected();
        // channel 1 of the one-channel camera has no stream: asking to open it answers all the same
        PlatformView lacking = host.view("mx-video", "{\"did\":\"" + DID + "\",\"openChannel\":1}");
        assertEquals("", host.call("operateVideoEvent", "{\"arguments\":{\"did\":\"" + DID + "\",\"openChannel\":1,\"channel\":1,\"eventType\":\"isOpen_video_stream\"}}", 3000));
        lacking.dispose();
        // a view disposed while it records stops the recording and saves it
        String channel0 = "{\"did\":\"" + DID + "\",\"openChannel\":0}";
        PlatformView live = host.view("mx-video", channel0);
        Monitor monitor = monitor(live.getView());
        assertTrue(host.waitFor(e -> monitor.m_yuvDatas != null && monitor.m_width > 0, 5000));
        event(host, "\"eventType\":\"isOpen_record\",\"openChannel\":0");
        // its record file opens on a key frame (isPaused), then a second of frames goes into it
        assertTrue(host.waitFor(e -> P2PNewDev.getInstance().isPaused, 5000));
        host.waitFor(null, 1000);
        live.dispose();
        assertTrue(host.waitForEvent("录像已保存至相册中", 5000));
        // a view already taken out of its parent when disposed opens again
        PlatformView taken = host.view("mx-video", channel0);
        ((ViewGroup) taken.getView().getParent()).removeView(taken.getView());
        taken.dispose();
        PlatformView again = host.view("mx-video", channel0);
        Monitor shown = monitor(again.getView());
        assertTrue(host.waitFor(e -> shown.m_yuvDatas != null && shown.m_width > 0, 5000));
        again.dispose();
    }

    /** Unknown device → an empty view and a failure event; no cached thumbnail → text; a closed live view's last frame → scaled image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailView() throws Exception {
        MonitorxHost host = new MonitorxHost(false);
        assertEquals(true, host.call("addDevice", "{\"did\":\"" + DID + "\"}", 5000));
        assertNotNull(host.view("com.yywso.app/mx-view", "{\"did\":\"NO-SUCH-DID\"}"));
        assertTrue(host.waitForEvent("\"code\":1,\"message\":\"未找到该设备，无法打开！\"", 2000));
        View none = ((ViewGroup) host.view("com.yywso.app/mx-view", "{\"did\":\"" + DID + "\"}").getView()).getChildAt(0);
        assertTrue(none instanceof TextView);
        // a closed live view leaves its last frame as the thumbnail
        assertTrue(host.waitForEvent("\"code\":2001", 8000));
        PlatformView live = host.view("mx-video", "{\"did\":\"" + DID + "\",\"openChannel\":0}");
        Monitor monitor = monitor(live.getView());
        assertTrue(host.waitFor(e -> monitor.m_yuvDatas != null && monitor.m_width > 0, 5000));
        live.dispose();
        View thumb = ((ViewGroup) host.view("com.yywso.app/mx-view", "{\"did\":\"" + DID + "\"}").getView()).getChildAt(0);
        assertTrue(thumb instanceof ImageView);
        Bitmap shown = ((BitmapDrawable) ((ImageView) thumb).getDrawable()).getBitmap();
        DisplayMetrics dm = host.activity.getResources().getDisplayMetrics();
        assertEquals(Math.min(dm.widthPixels, dm.heightPixels), shown.getWidth());
        assertEquals(Math.round(Math.max(dm.widthPixels, dm.heightPixels) * 0.4f), shown.getHeight());
    }
}
