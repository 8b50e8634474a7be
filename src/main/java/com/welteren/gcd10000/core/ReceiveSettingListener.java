/*
 * Lazily created single instance of the setting listener, shared by the whole process.
 */
package com.welteren.gcd10000.core;

import android.content.Context;

import com.core.P2PInterface.IReceiveSettingListener;

/**
 * 设置监听事件
 */
public class ReceiveSettingListener extends SettingListener implements IReceiveSettingListener {

    private ReceiveSettingListener(){}

    private static ReceiveSettingListener receiveManager;
    /**
     * The method is synchronized, so only one instance is ever made. The static mcontext is set
     * only on that first call, and later calls ignore their context argument.
     */
    public static synchronized ReceiveSettingListener getInstance(Context mcontext){
        if (receiveManager == null){
            synchronized (ReceiveSettingListener.class){
                ReceiveSettingListener.mcontext = mcontext;
                receiveManager = new ReceiveSettingListener();
            }
        }
        return receiveManager;
    }


}
