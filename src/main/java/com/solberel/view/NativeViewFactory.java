/*
 * Builds the thumbnail platform view for a device. It looks up the device by "did", stores it
 * under "dev", and constructs a NativeView. It also supplies emptyView, which this factory and the
 * two video factories return when the lookup fails.
 */
package com.solberel.view;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.welteren.gcd10000.core.model.P2PDevice;
import com.solberel.common.Constants.Constants;
import com.solberel.common.response.RX;
import com.solberel.wrapper.MonitorxWrapper;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * description: 原生视图工厂
 */

public class NativeViewFactory extends PlatformViewFactory {

    public NativeViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Flutter arguments decoded by StandardMessageCodec; a map with "did" is required, and a
        // missing "did" throws NullPointerException.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        MonitorxWrapper monitorxWrapper = MonitorxWrapper.getInstance();
        P2PDevice dev = monitorxWrapper.getmDev(creationParams.get("did").toString());
        if (dev == null){
            monitorxWrapper.sendMessage(RX.fail("未找到该设备，无法打开！"));
            // An unknown DID sends a failure message to Flutter and returns an empty
            // view.
            return emptyView(context);
        }
        Log.i(Constants.TAG.TAG_INIT, "【开启视频流】  ->  设备信息 "+dev.toString());
        // NativeView reads the device back from this "dev" entry, so it must be set before
        // construction.
        creationParams.put("dev",dev);

        return new NativeView(context, id, creationParams);
    }

    /** A view with nothing in it, for a DID that is not registered. */
    static PlatformView emptyView(Context context) {
        // The View is created once, so every getView call returns the same instance. dispose has
        // nothing to release.
        final View view = new View(context);
        return new PlatformView() {
            @Override
            public View getView() {
                return view;
            }

            @Override
            public void dispose() {
            }
        };
    }
}
