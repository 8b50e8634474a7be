/*
 * Receives push notifications through DPS_API for a token read from default SharedPreferences
 * under "sub_token" and hands them to a callback. A background receiver loop parses each JSON
 * message into content, payload and an optional download URL. The receiver also starts a watchdog
 * that checks the library's last-alive value every 30 seconds and re-initializes when it is stale.
 * Both threads re-initialize under the DPSMsg lock. currentReceiver marks the single receiver
 * whose exit clears the flags and deinitializes the library.
 */
package com.velleno.pushclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dps.ppcs_api.DPS_API;
import com.velleno.utils.PushLog;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 通过DPS接收云推送
 */
public enum DPSMsg {
    INSTANCE;
    private static final String TAG = "DPSMsg";
    /**
     * Replaced on every start call, even while a receiver runs, so later messages go to the newest
     * callback.
     */
    private OnDpsMsgCallback msgCallback;
    private Boolean RUN_THREAD = false;
    private Boolean RUN_DOG = false;
    /**
     * Volatile so running receivers see a replacement; a receiver that no longer matches leaves
     * its loop and skips the final teardown.
     */
    private volatile DPSReceiveThread currentReceiver;

    public static DPSMsg getInstance() {
        return INSTANCE;
    }

    public interface OnDpsMsgCallback {
        void onMsg(String title, String contentTitle, String encodeUrl, String msgTag);

        void onError(String msgTag);
    }

    /**
     * Synchronized with the receiver's teardown block, so checking RUN_THREAD and starting a
     * receiver cannot interleave with a receiver clearing the flags.
     */
    public synchronized void startMsgReceiveThread(Context context, OnDpsMsgCallback callback) {
        this.msgCallback = callback;

        if(!RUN_THREAD) {
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With no stored token the receiver still starts, but its loop condition fails at
            // once, so it exits immediately, clears the flags and deinitializes.
            String DPS_USERNAME = mSharedPreferences.getString("sub_token","");
            RUN_THREAD = true;
            DPSReceiveThread receiveThread = new DPSReceiveThread(DPS_USERNAME);
            currentReceiver = receiveThread;
            receiveThread.start();
        }
    }

    /**
     * Only clears the flags: the watchdog stops after its current sleep, and a receiver stops once
     * its blocking receive call returns.
     */
    public void stopMsgReceiveThread() {
        RUN_DOG = RUN_THREAD = false;

    }

    public boolean getMsgReceiveThreadStatus() {
        return RUN_THREAD;
    }

    class DPSReceiveThread extends Thread {

        String DPS_token;

        public DPSReceiveThread(String DPS_token) {
            this.DPS_token = DPS_token;
        }

        @Override
        public void run() {
            PushLog.v(TAG,"thread.start");
            try {
                // pRecvLen is an in/out slot: it is set to the 1408-byte capacity before each
                // receive and read back as the received length.
                byte []pRecvData = new byte[1408];
                int []pRecvLen = new int[1];
                // The init result is only logged; the loop runs whatever it returns.
                int init = DPS_Init();
                // Only one watchdog runs at a time; RUN_DOG is cleared by
                // stopMsgReceiveThread or when the current receiver exits.
                if(!RUN_DOG && !TextUtils.isEmpty(DPS_token)){
                    RUN_DOG = true;
                    new MyWatchDogThread(DPS_token).start();
                }
                PushLog.v(TAG, "Thread - Init: " + init);
                while(RUN_THREAD && currentReceiver == this && !TextUtils.isEmpty(DPS_token)) {
                    PushLog.v(TAG,"Thread is in a while ");
                    Arrays.fill(pRecvData, (byte)0);
                    pRecvLen[0] = pRecvData.length;
                    // Timeout of 86400 * 1000 = 86,400,000 ms, one day per call.
                    int iRet = DPS_API.DPS_RecvNotify(DPS_token, pRecvData, pRecvLen, 86400*1000);
                    PushLog.d(TAG,"DPS_RecvNotify ret:" + iRet);
                    // -12 ends the loop. -1, -8 and -7 re-initialize, but only while this thread
                    // is still current. Every negative result except -12 then waits 10 s and
                    // retries.
                    if(iRet < 0){
                        if(iRet == -12){
                            break;
                        } else if(currentReceiver == this && (iRet == -1
                                || iRet == -8
                                || iRet == -7)) {
                            syncDeinitAndInitDPS();
                        }
                        Thread.sleep(10 * 1000);
                        continue;
                    }
                    // Decodes only the first pRecvLen[0] bytes, using the platform default
                    // charset.
                    String recvStr = new String(Arrays.copyOf(pRecvData, pRecvLen[0]));
                    PushLog.i(TAG, "recvStr:"+recvStr);
                    String url = "";
                    String contentTitle;
                    String title;
                    JSONObject recvJson;
                    try{
                        if (recvStr.contains("\"custom_content\":\"")){ //解析不了，custom_content的值又是json格式（放在""中）,json解析会失败
                            recvJson  = new JSONObject(recvStr);
                            contentTitle = recvJson.optString("content");

                            JSONObject sps = null;
                            JSONObject json = null;
                            // Set when custom_content cannot be read as an object; SPS is then
                            // looked up at the message's top level instead of inside
                            // custom_content.
                            boolean log;
                            try {
                                json = recvJson.getJSONObject("custom_content");
                                if (json != null){
                                    title = json.optString("payload");
                                    log = false;
                                }else {
                                    title = recvJson.optString("custom_content");
                                    log = true;
                                }
                            } catch (Exception e) {
                                title = recvJson.optString("custom_content"); //这里的"custom_content"才是对应的payload
                                log = true;
                            }
                            try {
                                if (log){
                                    sps = recvJson.getJSONObject("SPS");
                                } else {
                                    sps = json.getJSONObject("SPS");
                                }
                            } catch (Exception e) {
                                // 没有 SPS 时不生成下载地址
                            }
                            if (sps != null) {
                                String DLInfo = sps.optString("DLInfo");
                                String file_name = sps.optString("FileName");
                                sps.optInt("FileSize");
                                String ips[] = DLInfo.split("P");
                                if (file_name != null && file_name.length() > 0 && ips != null && ips.length > 1) {
                                    url = String.format("http://" + ips[1]+"/" + file_name);
                                }
                            }
                        } else {

                            // Any missing content, custom_content or payload throws here, which
                            // reports the raw text through onError.
                            recvJson  = new JSONObject(recvStr);
                            contentTitle = recvJson.getString("content");
                            JSONObject jsb = new JSONObject(recvJson.getString("custom_content"));
                            title = jsb.getString("payload");
                        }
                        if(msgCallback != null) {
                            // Message content goes into the first parameter and the payload into
                            // the second; the raw JSON is passed as msgTag.
                            msgCallback.onMsg(contentTitle, title, url, recvStr);
                        }
                    } catch (Exception e) {
                        if(msgCallback != null) {
                            msgCallback.onError(recvStr);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Only the current receiver tears down, so a superseded thread does not clear flags or
            // deinitialize under its replacement.
            synchronized (DPSMsg.this) {
                if (currentReceiver == this) {
                    RUN_DOG = RUN_THREAD = false;
                    DPS_API.DPS_DeInitialize();
                }
            }
        }

        /**
         * Each thread class has its own method, and both lock the enclosing DPSMsg instance, so the
         * receiver and the watchdog never re-init at the same time.
         */
        private synchronized int syncDeinitAndInitDPS() {
            synchronized (DPSMsg.this) {
                DPS_API.DPS_DeInitialize();
                return DPS_Init();
            }
        }
    }
    private class MyWatchDogThread extends Thread{
        String DPS_token;

        public MyWatchDogThread(String DPS_token) {
            this.DPS_token = DPS_token;
        }

        @Override
        public void run() {
            // RUN_DOG is checked once per 30-second cycle, so the watchdog may run up to one more
            // check after it is cleared.
            while (RUN_DOG && !TextUtils.isEmpty(DPS_token)) {
                int[] pLastSecond = {0};
                int iRet = DPS_API.DPS_GetLastAliveTime(pLastSecond);
                PushLog.d(TAG,"dog:"+pLastSecond[0]);
                // Re-initializes when the reported last-alive value exceeds 40 or the query itself
                // fails.
                if(pLastSecond[0] > 40 || iRet < 0){
                        syncDeinitAndInitDPS();
                    }
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private synchronized int syncDeinitAndInitDPS() {
            synchronized (DPSMsg.this) {
                DPS_API.DPS_DeInitialize();
                return DPS_Init();
            }
        }
    }

    /**
     * Chooses the server address and key by PushManager.DPS_AG: "DPS_GZ" selects the first pair,
     * and any other value, including null, selects the second. The port is fixed at 32750, and the
     * library's result code is returned.
     */
    public int DPS_Init() {
        String DPS_AGS;
        String DPS_AG_KEY;

        if ("DPS_GZ".equals(PushManager.DPS_AG))
        {
            DPS_AGS = "203.0.113.10";
            DPS_AG_KEY = "YOUR_DPS_GZ_KEY";
        }
        else
        {
            DPS_AGS = "203.0.113.20";
            DPS_AG_KEY = "YOUR_DPS_KEY";
        }
        return DPS_API.DPS_Initialize(DPS_AGS, 32750, DPS_AG_KEY, 0);
    }
}
