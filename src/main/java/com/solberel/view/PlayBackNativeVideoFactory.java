/*
 * Creates the playback platform view. It looks up the device by "did". If there is no match, it
 * sends a failure message and returns the shared empty view. Otherwise it adds the device under
 * "dev", builds a PlayBackNativeVideo from that map, and hands it to the MonitorxWrapper
 * singleton.
 */
package com.solberel.view;

import android.content.Context;
import android.util.Log;

import com.welteren.gcd10000.core.model.P2PDevice;
import com.solberel.common.Constants.Constants;
import com.solberel.common.response.RX;
import com.solberel.wrapper.MonitorxWrapper;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * description:回放原生画面工厂
 */

public class PlayBackNativeVideoFactory extends PlatformViewFactory {
    public PlayBackNativeVideoFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Unchecked cast of the decoded Flutter arguments; a missing "did" throws
        // NullPointerException on the next line.
        Map<String, Object> params = (Map<String, Object>) args;
        MonitorxWrapper monitorxWrapper = MonitorxWrapper.getInstance();
        P2PDevice device = monitorxWrapper.getmDev(params.get("did").toString());
        if (device == null) {
            monitorxWrapper.sendMessage(RX.fail("未找到该设备，无法打开！"));
            // An unknown device sends a failure message and creates an empty view.
            return NativeViewFactory.emptyView(context);
        }
        params.put("dev", device);

        Log.i(Constants.TAG.TAG_DESTROY, "开启回放通道！");
        PlayBackNativeVideo playBackNativeVideo = new PlayBackNativeVideo(context, id, params);
        // Registered with the wrapper without a key, unlike the keyed registration in
        // NativeVideoFactory.
        monitorxWrapper.setPlaybackVideo(playBackNativeVideo);
        return playBackNativeVideo;
    }
}
