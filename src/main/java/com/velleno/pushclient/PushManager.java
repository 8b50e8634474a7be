/*
 * Chooses a push token source (a Firebase Cloud Messaging token or a DPS token from WiPNSDK),
 * caches it in the default SharedPreferences under "sub_token", and hands it to both WiPNSDK and
 * AiPNSDK. Subscribe, check and enable calls are then sent to AiPNSDK for IOT-style device ids and
 * to WiPNSDK for all others. init has to run first, because subOrUnSub does nothing until a
 * prepare step has set the SDK tokens. init reports to the caller's Handler with what 1003 (obj
 * "fcm" or "dps", token in the Bundle) or 1004 on failure. The device lookup methods fetch XML for
 * each did and read the last entry whose id is "1".
 */
package com.velleno.pushclient;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velleno.pushcore.WiPNSDK;
import com.velleno.pushcore.aipn.AiPNSDK;
import com.velleno.utils.PushLog;
import com.velleno.utils.xml.HttpUtils;
import com.velleno.utils.xml.P2PV2;
import com.velleno.utils.xml.XmlUtils;

import java.util.List;

import org.json.JSONObject;

public class PushManager {

    /**
     * Accepted initMode values; init treats any other value, including null, the same as
     * INIT_MODE_BOTH.
     */
    public static final String INIT_MODE_FCM = "fcm";
    public static final String INIT_MODE_DPS = "dps";
    public static final String INIT_MODE_BOTH = "both";
    private String initMode = INIT_MODE_BOTH;
    public static final String DPS_GZ = "DPS_GZ";
    public static final String DPS_NORMAL = "DPS_NORMAL";
    /**
     * Mutable and static; init only ever switches it to DPS_GZ, and nothing in this class resets
     * it to DPS_NORMAL.
     */
    public static String DPS_AG = DPS_NORMAL;

    private String fcm_token = "";

    /**
     * Static cache: once checkGoogleServiceEnable sees SUCCESS it stays true, so later fcmInit
     * calls skip the Play services check; setIsGoogleSupport can also force it.
     */
    private static boolean isGoogleSupport = false;


    private PushManager(){

    }
    private static PushManager instance;
    /**
     * Lazily creates the single shared instance; the inner null check under the class lock stops
     * two threads that both passed the outer check from each creating one.
     */
    public static PushManager getInstance(){
        if (instance == null){
            synchronized (PushManager.class){
                if (instance == null){
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    public String getVersion(){
        return "3.0.0_240517";
    }

    public void putBOTEServer(String name){
        AiPNSDK.getInstance().putBOTEInfo(name);
    }
    public void putBOTCServer(String name){
       AiPNSDK.getInstance().putBOTCInfo(name);
    }

    public void putGZServer(String server){
        AiPNSDK.getInstance().putGZSPSInfo(server);
    }

    /**
     * Returns true for every did, including null or empty.
     */
    public boolean isSupportSub(String did){
        return true;
    }

    /**
     * One Message is obtained up front and sent once on every path. On the FCM path it is sent
     * later from the Firebase Task callback, so the result arrives asynchronously.
     */
    public void init(Context context, Handler mHandler, String... args) {
        AiPNSDK.getInstance().init(context);
        Message msg = mHandler.obtainMessage();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String sub_token = sp.getString("sub_token","");
        // Only args[0] is read; any further arguments are ignored.
        if (args!=null&&args.length>0){
           String agname = args[0];
           if (!TextUtils.isEmpty(agname)&& DPS_GZ.equals(agname)){
               DPS_AG = DPS_GZ;
           }
        }
        PushLog.e("push_","init subToken:"+sub_token);
        // The kind of a cached token is judged by length alone: a 150-character stored token is
        // reused as FCM, a 32-character one as DPS, and only an empty value leads to fetching a
        // new token according to initMode.
        if (sub_token.length() > 60){
            fcmPrepare(sub_token);
            msg.what = 1003;
            msg.obj = "fcm";
            Bundle bundle = new Bundle();
            bundle.putString("sub_token",sub_token);
            msg.setData(bundle);
            msg.sendToTarget();
        }else if (sub_token.length() > 0){
            dpsPrepare(sub_token);
            msg.what = 1003;
            msg.obj = "dps";
            Bundle bundle = new Bundle();
            bundle.putString("sub_token",sub_token);
            msg.setData(bundle);
            msg.sendToTarget();
        }else {
            PushLog.e("push_","init initMode:"+initMode);
            if (INIT_MODE_DPS.equalsIgnoreCase(initMode)){
                dpsInit(context,sp,msg);
            }else if (INIT_MODE_FCM.equalsIgnoreCase(initMode)){
                fcmInit(context,sp,msg,INIT_MODE_FCM);
            }else {
                fcmInit(context,sp,msg,INIT_MODE_BOTH);
            }
        }
    }

    /**
     * Fetches the DPS token synchronously on whatever thread calls it, which is the Firebase
     * callback thread when FCM fails in BOTH mode; the message is sent whether or not a token came
     * back.
     */
    private void dpsInit(Context context,SharedPreferences sp,Message msg){
        String token = initDPSToken();
        if (!TextUtils.isEmpty(token)){
            dpsPrepare(token);

            PushLog.e("push_","DPS init success token:"+token);
            msg.what = 1003;
            msg.obj = "dps";
            Bundle bundle = new Bundle();
            bundle.putString("sub_token",token);
            msg.setData(bundle);
            // Persisting the token makes the next init take the cached branch instead of asking
            // WiPNSDK again.
            sp.edit().putString("sub_token",token).apply();
        }else {
            PushLog.e("push_","DPS init fail");
            msg.what = 1004;
        }
        msg.sendToTarget();
    }
    private void fcmInit(Context context,SharedPreferences sp,Message msg,String initmode){
        if (isGoogleSupport||checkGoogleServiceEnable(context)){
            initFCMToken(context,sp,msg,initmode);
        }else {
            // Without Play services, BOTH mode falls back to DPS, while FCM-only mode fails
            // straight away with 1004.
            if (INIT_MODE_BOTH.equalsIgnoreCase(initmode)){
                dpsInit(context,sp,msg);
            }else {
                PushLog.e("push_","FCM not support");
                msg.what = 1004;
                msg.sendToTarget();
            }
        }
    }
    private boolean checkGoogleServiceEnable(Context context){
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS){
            //存在
            isGoogleSupport = true;
            return true;
        }else {
            return false;
        }
    }

    /**
     * Fills in defaults for the AiPNSDK-only parameters: sps_param "AiPN STG", botc_mode false and
     * auth_did_timeout 0.
     */
    public void subOrUnSub(Context context, Handler mHandler, String appName, String did, boolean sub, String subKey) {
        subOrUnSub(context,mHandler,appName,did,sub,subKey,"AiPN STG",false,0);
    }
    /**
     * App names are set on both SDKs before the did check. An empty did or an unset SDK token
     * makes the method return without sending anything to the Handler, so callers get no reply in
     * those cases.
     */
    public void subOrUnSub(Context context, Handler mHandler, String appName, String did, boolean sub, String subKey,String sps_param,boolean botc_mode,int auth_did_timeout) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String sub_token = sp.getString("sub_token","");
        WiPNSDK.getInstance().gAPP_Name = appName;
        AiPNSDK.getInstance().g_APPName = appName;
        if (TextUtils.isEmpty(did)){
            PushLog.e("push_","did is null");
            return;
        }
        // Only the AiPNSDK route uses subKey, sps_param, botc_mode and the timeout; the WiPNSDK
        // route passes just the did and the sub flag.
        if (isIOT(did)){
            if (TextUtils.isEmpty(AiPNSDK.getInstance().sub_token)){
                PushLog.e("push_","token is null --- not init");
                return;
            }
            AiPNSDK.getInstance().subOrUnSub(mHandler,did,sps_param,subKey,sub,botc_mode,auth_did_timeout);
        }else {
            if (TextUtils.isEmpty(WiPNSDK.getInstance().sub_token)){
                PushLog.e("push_","token is null --- not init");
                return;
            }
            WiPNSDK.getInstance().subOrUnSub(mHandler,did,sub);
        }
    }

    /**
     * Reads the token from preferences rather than from the SDK fields. It returns -1 with no SDK
     * call when none is stored; otherwise the agent name comes from the same length rule as init
     * (more than 60 characters means FCM).
     */
    public int checkSubscribe(Context context, Handler mHandler, String appName, String did){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String sub_token = sp.getString("sub_token","");
        String agname;
        if (sub_token.length() > 60){
            agname = "FCM";
        }else if (sub_token.length() > 0){
            agname = "DPS";
        }else {
            return -1;
        }

        if (isIOT(did)){
            return AiPNSDK.getInstance().checkSubscribe(mHandler,agname,appName,sub_token,did);
        }else {
            return WiPNSDK.getInstance().checkSubscribe(mHandler,agname,appName,sub_token);
        }
    }

    /**
     * Same token lookup and -1 result as checkSubscribe; the enable flag passed on is always true.
     */
    public int enablePush(Context context, String appName, String did){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String sub_token = sp.getString("sub_token","");
        String agname;
        if (sub_token.length() > 60){
            agname = "FCM";
        }else if (sub_token.length() > 0){
            agname = "DPS";
        }else {
            return -1;
        }

        if (isIOT(did)){
            return AiPNSDK.getInstance().enablePush(agname,appName,sub_token,did,true);
        }else {
            return WiPNSDK.getInstance().enablePush(agname,appName,sub_token,did,true);
        }
    }


    /**
     * Always goes to AiPNSDK, whatever the did prefix.
     */
    public int setSubkey(String appName,String did,String subkey){
        return AiPNSDK.getInstance().setSubscribeKey(appName,did,subkey);
    }

    /**
     * Both SDKs get the same token, so whichever branch subOrUnSub takes, its empty-token check
     * passes after init.
     */
    private void dpsPrepare(String sub_token){
        //通知sub_token、注册方式到库
        WiPNSDK.getInstance().sub_token = sub_token;
        WiPNSDK.getInstance().AG_Name = "DPS";
        AiPNSDK.getInstance().sub_token = sub_token;
        AiPNSDK.getInstance().AG_Name = "DPS";
    }

    private void fcmPrepare(String sub_token){
        //通知sub_token、注册方式到库
        WiPNSDK.getInstance().sub_token = sub_token;
        WiPNSDK.getInstance().AG_Name = "FCM";
        AiPNSDK.getInstance().sub_token = sub_token;
        AiPNSDK.getInstance().AG_Name = "FCM";
    }

    /**
     * Asynchronous. On failure in BOTH mode the still-unsent msg is handed to dpsInit, so exactly
     * one reply reaches the Handler either way.
     */
    private void initFCMToken(Context context,SharedPreferences sp,Message msg,String initMode){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            PushLog.e("push_","Fetching FCM registration token failed:" + task.getException());
                            if (INIT_MODE_BOTH.equalsIgnoreCase(initMode)){
                                dpsInit(context,sp,msg);
                            }else {
                                msg.what = 1004;
                                msg.sendToTarget();
                            }
                            return;
                        }
                        // Get new FCM registration token
                        fcm_token = task.getResult();
                        PushLog.e("push_","FCM init success token:"+ fcm_token);
                        sp.edit().putString("sub_token",fcm_token).apply();
                        //fcm init success
                        fcmPrepare(fcm_token);
                        msg.what = 1003;
                        msg.obj = "fcm";
                        Bundle bundle = new Bundle();
                        bundle.putString("sub_token",fcm_token);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * Returns the WiPNSDK token when it is non-empty and "" otherwise; dpsInit treats "" as
     * failure.
     */
    private String initDPSToken(){
        String dpstoken = WiPNSDK.getInstance().getDPSToken();
        if (dpstoken.length() > 0){
            return dpstoken;
        }else {
            return "";
        }
    }


    /**
     * Matches the fully qualified class name against each running service; a null or empty service
     * list gives false.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (!(serviceList != null && serviceList.size() != 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects body to be the last key and payload's value to end at the first comma in the whole
     * string. For example "{payload=abc, body=hi}" gives body "hi" and payload "abc". If a comma
     * comes before "payload=", substring throws and the catch returns three empty strings.
     */
    public static String[] parseFCMPush(String str){
        if (str == null||str.length() <= 0){
            return new String[]{"","",""};
        }
        try{
            // str is the string form of the push Bundle; returns {body, payload, picture url}
            int index = str.indexOf("payload=");
            int end = str.indexOf(",");
            String bodyStr = str.substring(str.indexOf("body=")+5,str.lastIndexOf("}"));
            String payloadStr = str.substring(index+8,end);
            //得到DLInfo和FileName
            int s = str.indexOf("SPS=");
            String picStr = "";
            if (s == -1){
                PushLog.d("push_","no pic");
            }else {
                int sps_end = str.indexOf("}",s);
                String sps_str=str.substring(s+4,sps_end)+"}";
                JSONObject sps_json = null;
                try {
                    sps_json = new JSONObject(sps_str);

                }catch (Exception ex){
                }
                if (sps_json != null){
                    String DLInfo = sps_json.optString("DLInfo");
                    String FileName = sps_json.optString("FileName");
                    int FileSize = sps_json.optInt("FileSize");
                    String[] temp = DLInfo.split("P");
                    if (FileName == null||FileName.length() <= 0||temp==null||temp.length <= 1){
                    }else {
                        picStr =String.format("http://"+temp[1]+"/"+FileName);
                    }
                }
            }
            return new String[]{bodyStr,payloadStr,picStr};
        }catch (Exception ex){
            PushLog.e("fcm","Error json parser:"+ex.toString());
            return new String[]{"","",""};
        }
    }



    /**
     * If several entries have id "1", the last one wins. A did counts as valid only when that
     * entry's uuid contains "#".
     */
    public boolean checkDidValid(String did){
        String xml = HttpUtils.getResponseXML(did);
        List<P2PV2> list = XmlUtils.parseP2p(xml);
        P2PV2 info = null;
        for (int i = 0; i < list.size(); i++){
            P2PV2 p2pInfo = list.get(i);
            if ("1".equals(p2pInfo.id)){
                info = p2pInfo;
            }
        }
        return info != null&&info.uuid != null&&info.uuid.contains("#");
    }
    /**
     * Uses the same validity rule as checkDidValid, then returns the SubKey, or "" when the did is
     * invalid or has no SubKey.
     */
    public String checkDidValidAndSubKey(String did){
        String xml = HttpUtils.getResponseXML(did);
        List<P2PV2> list = XmlUtils.parseP2p(xml);
        P2PV2 info = null;
        for (int i = 0; i < list.size(); i++){
            P2PV2 p2pInfo = list.get(i);
            if ("1".equals(p2pInfo.id)){
                info = p2pInfo;
            }
        }
        if ((info != null&&info.uuid != null&&info.uuid.contains("#"))){
            if (info.SubKey != null&&info.SubKey.length() > 0){
                return info.SubKey;
            }else {
                return "";
            }
        }else {
            return "";
        }
    }


    /**
     * The licence is the text after the first "#" in uuid, so "ABC#XYZ" gives "XYZ", and "ABC#X#Y"
     * gives "X#Y".
     */
    public String getLicence(String did){
        String xml = HttpUtils.getResponseXML(did);
        List<P2PV2> list = XmlUtils.parseP2p(xml);
        P2PV2 info = null;
        for (int i = 0; i < list.size(); i++){
            P2PV2 p2pInfo = list.get(i);
            if ("1".equals(p2pInfo.id)){
                info = p2pInfo;
            }
        }
        if (info != null&&info.uuid != null&&info.uuid.contains("#")){
            return info.uuid.substring(info.uuid.indexOf("#")+1);
        }else {
            return "";
        }
    }

    /**
     * Unlike checkDidValidAndSubKey, there is no uuid check here, and a missing key gives null
     * rather than "".
     */
    public String getDeviceSubKey(String did){
        String xml = HttpUtils.getResponseXML(did);
        List<P2PV2> list = XmlUtils.parseP2p(xml);
        P2PV2 info = null;
        for (int i = 0; i < list.size(); i++){
            P2PV2 p2pInfo = list.get(i);
            if ("1".equals(p2pInfo.id)){
                info = p2pInfo;
            }
        }
        if (info != null&&info.SubKey != null&&info.SubKey.length() > 0){
           return info.SubKey;
        }else {
            return null;
        }
    }

    /**
     * initMode is only consulted by init when no token is stored, so changing it has no effect
     * once a token is cached.
     */
    public String getInitMode() {
        return initMode;
    }

    public void setInitMode(String initMode) {
        this.initMode = initMode;
    }

    //设置日志级别
    public void setPushLogLevel(int level){
        PushLog.selLevel(level);
    }

    public static boolean isIsGoogleSupport() {
        return isGoogleSupport;
    }

    public static void setIsGoogleSupport(boolean isGoogleSupport) {
        PushManager.isGoogleSupport = isGoogleSupport;
    }

    /**
     * The prefix test is case-sensitive: "GZIOT123" and "BOT9" count as IOT, "iot1" does not, and
     * null or empty gives false.
     */
    public static boolean isIOT(String did){
        if (TextUtils.isEmpty(did)){
            return false;
        }
        return did.startsWith("IOT")||did.startsWith("BOT")||did.startsWith("GZIOT")||did.startsWith("YLIOT");
    }
}
