/*
 * Receives raw command replies for a device and hands them to DevicesManage: receiveCommand checks
 * a 16-byte header, reads the sequence (bytes 0 to 3), request type (bytes 4 and 5) and payload
 * length (bytes 12 to 15), decodes the payload as UTF-8 and forwards everything to
 * DevicesManage.receiveCmd. setCallBack stores the settings listener in a static field of
 * DevicesManage, so one listener serves the whole process.
 */
package com.welteren.gcd10000.core.global;

import android.util.Log;

import com.core.P2PInterface.IReceiveSettingListener;
import com.welteren.core.utils.PublicFunction;

import java.io.UnsupportedEncodingException;

public class DevicesOperate
{

    private static final String TAG = "DevicesOperate";

    private static DevicesOperate manager;

    private DevicesOperate()
    {
    }

    public static synchronized DevicesOperate getInstance()
    {
        if (null == manager)
        {
            synchronized (DevicesOperate.class)
            {
                manager = new DevicesOperate();
            }
        }
        return manager;
    }

    /*
     * 对设备设置的回调事件
     */
    public void setCallBack(IReceiveSettingListener mSettingListener)
    {
        DevicesManage.mSettingListener = mSettingListener;
    }

    // P2PNewDev 通过反射调用，转出连接过程日志
    public static void sendLog(String log)
    {
        Log.i(TAG, log);
    }

    //接收到命令
    public static void receiveCommand(String did, byte[] buffer)
    {

        int result = 0;
        int len = 0;
        int nRequestType = 0;
        String content;
        int usSequence = 0;

        if (buffer == null || buffer.length < 16)
        {
            return;
        }

        result = PublicFunction.getLong(buffer, 12, 15);
        len = result;
        // The payload must fit after the header: for a 40-byte buffer, a length of 24 passes (40 -
        // 16 = 24), while 25 or 0 returns without forwarding anything.
        if (len <= 0 || len > buffer.length - 16)
        {
            return;
        }

        usSequence = PublicFunction.getLong(buffer, 0, 3);
        nRequestType = PublicFunction.getLong(buffer, 4, 5);

        try
        {
            content = new String(buffer, 16, len, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return;
        }
        if (ConstantsCore.eZWP2P_CMD.GET_SET_CONFIG_BY_HTTP == nRequestType){
            DevicesManage.receiveCmd(did, usSequence, nRequestType, len,  content,  buffer);
        }else {
            DevicesManage.receiveCmd(did, usSequence, nRequestType, len, content, buffer);
        }
    }

}
