package com.solberel.monitorx_app;

import android.graphics.Bitmap;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The merged P2PNewDev's joins: the camera's frames (live A5 after command 100, playback A6 after 402) are read,
 * decoded in the channel's slot and handed, frame after frame, to the IAVListener registered for that did and channel.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PNewDevJoinTest {
    private static final String DID = "ZWYZ-000101-QWERT";

    /** Records "did/channel/widthxheight/whole I420 frame" of every decoded frame it gets. */
    private static IAVListener recorder(List<String> frames) {
        return new IAVListener() {
            @Override
            public void updateAVInfo(String did, int channel, int face, int frameRate, String frameType) {
            }

            @Override
            public void updateMoreDataAVInfoDate(String did, int channel, int frameTime, byte isIFrame) {
            }

            @Override
            public void updateMoreDataAVInfo(String did, int channel, byte[] b, int size, int w, int h, int face, int rate, int sec) {
            }

            @Override
            public void updateMoreYUVFrame(String did, int channel, byte[] y, int width, int height, int indexNum, String stream) {
                frames.add(did + "/" + channel + "/" + width + "x" + height + "/" + (y != null && y.length >= width * height * 3 / 2));
            }

            @Override
            public void updateMoreVFrame(String did, int channel, Bitmap bitmap) {
            }
        };
    }

    @Test
    public void liveAndPlaybackFramesReachTheChannelListener() throws Exception {
        MonitorxHost host = new MonitorxHost(false);
        assertEquals(true, host.call("addDevice", "{\"did\":\"" + DID + "\"}", 5000));
        assertTrue(host.waitForEvent("\"code\":2001", 8000));
        DevicesManage dm = DevicesManage.getInstance();

        List<String> live = new CopyOnWriteArrayList<>();
        IAVListener liveListener = recorder(live);
        dm.regAVListener(DID, 0, liveListener);
        dm.openVideoStream(DID, "0", "5", null);
        assertTrue("live frames keep reaching the channel's listener: " + live, host.waitFor(e -> live.size() >= 5, 5000));
        assertTrue(live.toString(), live.stream().allMatch(f -> f.startsWith(DID + "/0/") && f.endsWith("/true")));
        dm.unregAVListener(DID, 0, liveListener);
        dm.closeVideoStream(DID, "0");

        List<String> playback = new CopyOnWriteArrayList<>();
        dm.regAVListener(DID, 0, recorder(playback));
        dm.playbackStart(DID, 0, 1, "all", "2024-01-05 12:00:00", "2024-01-05 12:30:00", "main");
        assertTrue("playback frames keep reaching the channel's listener: " + playback, host.waitFor(e -> playback.size() >= 5, 6000));
        assertTrue(playback.toString(), playback.stream().allMatch(f -> f.startsWith(DID + "/0/") && f.endsWith("/true")));
        dm.playbackClose(DID, 0);
    }
}
