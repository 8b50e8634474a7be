/*
 * Creates the live-video platform view for Flutter. It looks up the device by the "did" argument
 * through the MonitorxWrapper singleton. If there is no match, it sends a failure message and
 * returns an empty view. Otherwise it stores the device under "dev", builds a MoreNativeVideo from
 * the same map, and registers both the object and its view with the wrapper under one key.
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

public class NativeVideoFactory extends PlatformViewFactory {
    public NativeVideoFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // StandardMessageCodec decodes the Flutter arguments; a map containing "did" is expected,
        // and a missing "did" throws NullPointerException.
        Map<String, Object> params = (Map<String, Object>) args;
        MonitorxWrapper monitorxWrapper = MonitorxWrapper.getInstance();
        P2PDevice device = monitorxWrapper.getmDev(params.get("did").toString());
        if (device == null){
            monitorxWrapper.sendMessage(RX.fail("未找到该设备，无法打开！"));
            // An unknown DID sends a failure message and returns an empty view.
            return NativeViewFactory.emptyView(context);
        }
        // The argument map is changed in place so the created view can read the device from "dev".
        params.put("dev",device);

        // 记录该nativeVideo
        String key = params.get("did").toString();
        // The key is the did, plus "_" and openChannel when that entry exists and is not "-1". For
        // example, did "abc" with openChannel 2 gives "abc_2"; with openChannel -1 or none, it
        // gives "abc".
        if (params.get("openChannel") != null && !params.get("openChannel").toString().equals("-1")){
            key = key + "_" + params.get("openChannel").toString();
        }

        Log.i(Constants.TAG.TAG_DESTROY, "  new【新开启视频流】=======> "+device.did + " 当前有几个对象存在 ："+monitorxWrapper.getNativeSize()+" 当前 key:"+key+" 开流参数："+args.toString());
        MoreNativeVideo moreNativeVideo = new MoreNativeVideo(context, id, params);
        monitorxWrapper.setNativeVideo(key,moreNativeVideo);
        monitorxWrapper.addNativeViews(key, moreNativeVideo.getView());

        return moreNativeVideo;
    }
}
