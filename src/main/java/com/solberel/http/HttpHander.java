/*
 * Handles app-internal messages on a static Handler: code 1003 logs a status string, 1007 logs a
 * successful device add, and 1009 sends the current device a PUT request carrying its bind-config
 * XML. Other codes are ignored. The no-argument Handler constructor binds to the Looper of the
 * thread that first loads this class, so that thread needs one.
 */
package com.solberel.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.solberel.common.Constants.Constants;
import com.solberel.wrapper.MonitorxWrapper;

import io.flutter.Log;

public class HttpHander {
    public static Handler httpHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1003:
                   // msg.obj must be a String or null, or the cast throws ClassCastException.
                   String yunstatusinfo = (String) msg.obj;
                   if(!TextUtils.isEmpty(yunstatusinfo)){
                       Log.i(Constants.TAG.TAG_DEVICE,yunstatusinfo);
                   }
                    break;

                case 1007:
                    Log.i(Constants.TAG.TAG_ADDDEVICE, "设备添加成功！");
                    break;
                case 1009:
                    // Push the current device's bind code to it
                    String cmd = "PUT /System/DeviceBindConfig\r\n\r\n";
                    // The CRLF pair ends the request line with a blank line, so the XML body
                    // follows it; getmDev() is read twice, so the device should not change between
                    // these calls.
                    cmd += HttpDataUtils.getBindConfig(MonitorxWrapper.getInstance().getmDev().sCode);
                    DevicesManage.getInstance().cmd902(MonitorxWrapper.getInstance().getmDev().did, cmd, "");
                    break;
            }
        }
    };
}
