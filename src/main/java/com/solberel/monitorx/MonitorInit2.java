/*
 * Performs the same SDK setup as MonitorInit but accepts any Context and uses it directly, both
 * for the ActivityManager lookup and for the settings listener, instead of switching to the
 * application context. It derives buffer limits from the memory class, initializes all devices and
 * then registers the callback, while deinit releases the devices.
 */
package com.solberel.monitorx;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.solberel.common.Constants.Constants;

public class MonitorInit2 {


    /**
     * 加载设备管理
     */
    public static boolean init(Context context) {
        Log.d(Constants.TAG.TAG_INIT, "init: new开始初始化设备管理对象......");
        return initializePPCS(context);
    }


    //初始化ppcs
    private static boolean initializePPCS(Context activity)
    {
        ActivityManager activityManager = (ActivityManager)activity.getSystemService(
                Context.ACTIVITY_SERVICE);
        Log.d(Constants.TAG.TAG_INIT, "init: new开始初始化设备管理对象......");
        // The memory class, in megabytes, is overwritten in both branches. A value of 256 or more
        // selects a video buffer of 6553600 and a memory limit of 1048576, and lower values select
        // 655360 and 102400.
        ConstantsCore.lMaxMemory = activityManager.getMemoryClass();
        if(ConstantsCore.lMaxMemory >= 256)
        {
            ConstantsCore.lMaxVideoBuff = 6553600;
            ConstantsCore.lMaxMemory = 1024*1024;
        }
        else
        {
            ConstantsCore.lMaxVideoBuff = 655360;
            ConstantsCore.lMaxMemory = 100 * 1024;
        }
        Log.d(Constants.TAG.TAG_INIT, "init: new开始初始化设备管理对象......22222");
        DevicesManage.getInstance().initAll();
        Log.d(Constants.TAG.TAG_INIT, "init: new开始初始化设备管理对象......33333");
        //启动核心SDK管理设备
        DevicesOperate.getInstance().setCallBack(ReceiveSettingListener.getInstance(activity));
        Log.d(Constants.TAG.TAG_INIT, "initializePPCS: new开始初始化设备管理对象......44444");
        // Always returns true.
        return true;
    }


    public static void deinit() {
        DevicesManage.getInstance().deinitAll();
    }

}
