/*
 * Sizes the device SDK's buffers from the app's memory class, initializes every managed device and
 * attaches the settings listener as the SDK callback, while deinit releases the devices again.
 * init writes its limits into the shared static fields of ConstantsCore, so any later reader sees
 * the values chosen here.
 */
package com.solberel.monitorx;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.solberel.common.Constants.Constants;

public class MonitorInit {

    /**
     * 加载设备管理
     */
    public static boolean init(ContextWrapper context) {
        Log.d(Constants.TAG.TAG_INIT, "init: 开始初始化设备管理对象......");
        return initializePPCS(context);
    }

    //初始化ppcs
    private static boolean initializePPCS(ContextWrapper activity)
    {
        // Both the system service and the listener below are taken from the application context,
        // not from the wrapper passed in.
        ActivityManager activityManager = (ActivityManager)activity.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        Log.d(Constants.TAG.TAG_INIT, "init: 开始初始化设备管理对象......111111");
        // The memory class, in megabytes, is held here only for the 256 test, and both branches
        // overwrite it. For example, 512 gives 6553600 and 1048576, while 192 gives 655360 and
        // 102400.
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
        Log.d(Constants.TAG.TAG_INIT, "init: 开始初始化设备管理对象......22222");
        DevicesManage.getInstance().initAll();
        Log.d(Constants.TAG.TAG_INIT, "init: 开始初始化设备管理对象......33333");
        //启动核心SDK管理设备
        DevicesOperate.getInstance().setCallBack(ReceiveSettingListener.getInstance(activity.getApplicationContext()));
        Log.d(Constants.TAG.TAG_INIT, "initializePPCS: 完成初始化设备管理对象......44444");
        // Always returns true.
        return true;
    }

    public static void deinit() {
        DevicesManage.getInstance().deinitAll();
    }
}
