/*
 * A single shared AiPNSDK instance drives three native libraries: SPS_API for push commands,
 * AiPN_3CS for event sync, query and file download, and DPS_API for getting a push token. Push
 * commands are built as JSON by getCommand and sent by sendSPSCommand. sendSPSCommand picks the
 * server info for a DID by its prefix, and re-queries it with checkSPSQuery when it is missing,
 * older than a day or lacks ",IP". procCommandResult then reads the reply into isEnablePush,
 * subDIDArr and lastErrorStr. The query results live in m_queryInfoMap, and the event methods use
 * the same map through init3CS. init(Context) must run before checkDPSToken or init3CS, because
 * those read the preferences and context it stores.
 */
package com.velleno.pushcore.aipn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cs2.AiPN_3CS;
import com.cs2.AiPN_3CSConstants;
import com.cs2.sps.SPS_API;
import com.cs2.st_AiPN_3CS_Event;
import com.cs2.st_AiPN_3CS_EventList;
import com.cs2.st_AiPN_3CS_File;
import com.dps.ppcs_api.DPS_API;
import com.velleno.utils.PushLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field except the statics sits on one eager instance. The static identity fields sub_token,
 * AG_Name, g_APPName and LANG are read by every command that getCommand builds.
 */
public class AiPNSDK {
    private final static String TAG = AiPNSDK.class.getSimpleName();

    private final static String g_queryURL = "https://www.cs2-aipn.com/AiPN/query.php";

    private final static String g_postURL = "https://www.cs2-aipn.com/AiPN/sendto.php";
    private final static String g_checkDIDURL = "https://www.cs2-aipn.com/AC/DIDCheck.php";
    private final static String g_checkDIDHistoryURL = "https://www.cs2-aipn.com/AC/DIDCheck_History.php";

    private final static AiPNSDK g_AiPNSDK = new AiPNSDK();
    /**
     * Default device name used by the short subOrUnSub overload and the four-argument
     * sendSPSCommand.
     */
    public static String g_dName = "AiPN STG";

    private final static String g_AiPNSubStringKey = "g_AiPNSubStringKey";
    private final static String g_AiPN3CSInfoKey = "g_AiPN3CSInfoKey";
    private final static String g_AiPNSPSInfoKey = "g_AiPNSPSInfoKey";
    /**
     * The three platform keys are stored without a DID prefix, so one value serves every DID that
     * starts with that platform's prefix.
     */
    private final static String g_AiPNSPSInfoKey_BOTC = "g_AiPNSPSInfoKey_BOTC";
    private final static String g_AiPNSPSInfoKey_BOTE = "g_AiPNSPSInfoKey_BOTE";
    private final static String g_AiPNSPSInfoKey_GZ = "g_AiPNSPSInfoKey_GZ";

    private boolean isInitSPSOK = false;
    private SharedPreferences m_share = null;
    private SharedPreferences.Editor m_shareEdit = null;
    /**
     * Holds both per-DID entries (did + key suffix, plus did + "time") and the platform-wide BOTC,
     * BOTE and GZ entries. deInit3CS clears all of them at once.
     */
    private Map<String, String> m_queryInfoMap = new HashMap<>();
    /**
     * Keyed by platform prefix and read through getMapValueByKeyHead; the realtime map is used
     * only when the index/syncIconOption is 200.
     */
    private Map<String, String> m_realtimeQueryInfoMap = new HashMap<>();
    private Map<String, String> m_genericQueryInfoMap = new HashMap<>();
    private String g_subString = null;

    /**
     * Static, so init3CS can use it for the cache folder no matter which caller ran init.
     */
    private static Context m_context = null;

    /**
     * Updated only from successful CheckPush, EnablePush or DisablePush replies in
     * procCommandResult.
     */
    public boolean isEnablePush = false;

    // 关注device 的token信息
    public static String sub_token = null;
    // 关注device 的AG信息
    public static String AG_Name = "";
    // 关注device 的AppName
    public static String g_APPName = "";
    /**
     * Added as "Lang" to Subscribe commands only when non-empty.
     */
    public static String LANG = "";

    /**
     * Filled from the reply's "Desc" field, or set to "", whenever RET is not 1.
     */
    public String lastErrorStr = null;
    /**
     * Holds the result of the last ChkSubscribe, as objects with "DID" and "CH" fields; it is
     * reset to empty on a -113 reply.
     */
    public JSONArray subDIDArr = new JSONArray();
    /**
     * Collects command text, upload codes and replies across calls until subOrUnSub copies it into
     * its message and empties it.
     */
    private StringBuilder localLog = new StringBuilder();
    private boolean isInit3CSOK = false;
    private String init3CSDID = null;

    public static AiPNSDK getInstance() {
        return g_AiPNSDK;
    }

    /** Hands in the context whose preferences keep the DPS token and whose files hold the 3CS cache. */
    public void init(Context context) {
        // The application context is kept because it lives as long as the process, so the static
        // field does not hold on to a shorter-lived component.
        m_context = context.getApplicationContext();
        m_share = PreferenceManager.getDefaultSharedPreferences(m_context);
        m_shareEdit = m_share.edit();
    }

    /**
     * The BOTC value is required for DIDs starting with "BOTC"; without it sendSPSCommand returns
     * -40 and does not query.
     */
    public void putBOTCInfo(String spsInfo) {
        if (m_queryInfoMap != null) {
            m_queryInfoMap.put(g_AiPNSPSInfoKey_BOTC, spsInfo);
        }
    }

    public void putBOTEInfo(String spsInfo) {
        if (m_queryInfoMap != null) {
            m_queryInfoMap.put(g_AiPNSPSInfoKey_BOTE, spsInfo);
        }
    }

    public void putGZSPSInfo(String spsInfo) {
        if (m_queryInfoMap != null) {
            m_queryInfoMap.put(g_AiPNSPSInfoKey_GZ, spsInfo);
        }
    }

    /**
     * Runs SPS initialization at most once. It shares the lock with deInitSPS, so the flag and the
     * native state change together.
     */
    public void initSPSSDK() {

        synchronized (this) {
            if (isInitSPSOK) {
                return;
            }

            SPS_API.CS2_SPS_Initialize();

            PushLog.d(TAG, "CS2_SPS_Initialize succeed...");

            isInitSPSOK = true;
        }
    }

    public void deInitSPS() {

        synchronized (this) {
            if (isInitSPSOK) {
                SPS_API.CS2_SPS_DeInitialize();
                PushLog.d(TAG, "CS2_SPS_DeInitialize() done.");
                isInitSPSOK = false;
            }
        }
    }

    /**
     * Reads the stored token; when the key is missing, getString returns the "" default and a new
     * token is acquired and saved. The result is 0 when a non-empty token ends up in sub_token,
     * otherwise -1.
     */
    public int checkDPSToken() {
        sub_token = m_share.getString(m_dpsTokenKey,"");

        if(sub_token == ""){
            getDPSToken();
        }

        PushLog.d(TAG, "get dps token: " + sub_token);

        if(sub_token != null && sub_token.length()>0){
            return 0;
        }

        return -1;
    }

    /**
     * Asks for server info with a null server-info argument and parses the reply as "&"-separated
     * key=value pairs. Example: the reply "3CSInfo=A&SPS=B&Subs=C" stores A, B and C under did +
     * the 3CS, SPS and Subs keys. Missing keys are stored as "".
     */
    public int checkSPSQuery(String did) {
        String strSPS = "{\"ACT\":\"GetServerInfo\"}";
        // The buffer is zeroed so that getValidLength finds the end of the reply at the first zero
        // byte.
        byte[] pByteRet = new byte[1280];
        Arrays.fill(pByteRet, (byte)0x0);
        int iResult = SPS_API.CS2_SPS_Upload(null, g_spsAuth, did, null, 0, strSPS, null, null, 0, pByteRet, pByteRet.length);

        localLog.append("SPS:" + iResult);
        if(iResult < 0 ) {//请检测参数是否正确
            PushLog.d(TAG, "CS2_SPS_Upload return " + iResult);
            return -1;
        }

        String strRet = new String(Arrays.copyOf(pByteRet, getValidLength(pByteRet)));
        PushLog.d(TAG, "CS2_SPS_Upload sps str: " + strRet);

        String[] arr = strRet.split("&");
        String mSubStr = "";
        String m3CSInfoStr ="";
        String mSPSInfoStr = "";
        for(String strA : arr) {
            // Only the text between the first and second '=' of each pair is kept. The 3CSInfo
            // test comes first, and the Subs test comes last.
            if(strA.contains("3CSInfo=")) {
                m3CSInfoStr = strA.split("=")[1];
            }
            else if(strA.contains("SPS=")) {
                mSPSInfoStr = strA.split("=")[1];
            }
            else if(strA.contains("Subs=")) {
                mSubStr = strA.split("=")[1];
            }
        }

        g_subString = mSubStr;
        m_queryInfoMap.put(did + g_AiPN3CSInfoKey, m3CSInfoStr);
        m_queryInfoMap.put(did + g_AiPNSubStringKey, mSubStr);
        m_queryInfoMap.put(did + g_AiPNSPSInfoKey, mSPSInfoStr.trim());
        // Timestamp in milliseconds; sendSPSCommand drops the cached info once it is more than 24
        // hours old.
        m_queryInfoMap.put(did + "time", System.currentTimeMillis() + "");

        // Returns 0 whenever the upload itself succeeded, even if the reply held none of the
        // expected keys.
        return 0;
    }

    public int checkQuery(String did) {

        return checkSPSQuery(did);
    }

    /**
     * With a null DID, sendSPSCommand falls back to its default DID. A RET of 1 sets isEnablePush
     * from the reply's PushStatus.
     */
    public int checkPushState() {

        return sendSPSCommand("CheckPush", null, null, 0);
    }

    /**
     * The static identity fields are set before sending because getCommand reads them to fill
     * Token, AG and APPName.
     */
    public int enablePush(String AGName,String appName,String subkey,String did,boolean isEnable) {
        sub_token = subkey;
        AG_Name = AGName;
        g_APPName = appName;

        int result = 0;
        if(isEnable)
            result = sendSPSCommand("EnablePush", did, null, 0);
        else
            result = sendSPSCommand("DisablePush", did, null, 0);

        localLog.append("enablePush:" + result);

        return result;
    }

    /**
     * newKey travels as the JSON SubKey, and preKey is passed through the varargs to become the
     * previous-key argument of CS2_SPS_Upload. The device name is "".
     */
    public int setSubscribeKey(String did,String preKey,String newKey) {

        return sendSPSCommand("SetSubscribeKey", did, newKey, 0, "", false,preKey);
    }

    /**
     * Result codes map to message.what: -118→1006, -113→1007, -120→1009, any other negative→1008,
     * and everything else (for example a RET of 1)→1005.
     */
    public int checkSubscribe(Handler handler,String AGName, String appName, String subkey, String did) {
        sub_token = subkey;
        AG_Name = AGName;
        g_APPName = appName;
        // The list is reset first so that a reply without subscriptions cannot send back the list
        // from an earlier DID.
        subDIDArr = new JSONArray();
        Message msg = handler.obtainMessage();
        int result = sendSPSCommand("ChkSubscribe", did, null, 0);
        localLog.append("checkSubscribe:" + result);
        if(result == -118){
            msg.what = 1006;
        }
        else if (result == -113) {
            msg.what = 1007;
        }
        else if (result == -120) {
            msg.what = 1009;
        }
        else if(result < 0) {
            msg.what = 1008;
        }
        else {
            msg.what = 1005;
        }
        // The bundle is attached only when subscribed entries came back; CK_PLATFORM is chosen by
        // the same DID prefixes that sendSPSCommand uses.
        if(subDIDArr != null && subDIDArr.length()>0) {
            Bundle responseBundle = new Bundle();
            responseBundle.putString("sub_json_array", subDIDArr.toString());
            if (TextUtils.isEmpty(did)){
                did="IOTBAA-235365-ZPCPD";
            }
            if (did.startsWith("BOTC")) {
                responseBundle.putString("CK_PLATFORM","CK_BOTC");
            } else if(did.startsWith("BOTE")) {
                responseBundle.putString("CK_PLATFORM","CK_BOTE");
            } else if(did.startsWith("GZ")) {
                responseBundle.putString("CK_PLATFORM","CK_GZ");
            } else {
                responseBundle.putString("CK_PLATFORM","CK_AIPN");
            }
            responseBundle.putString("CK_DID",did);
            msg.setData(responseBundle);
        }
        msg.sendToTarget();
        return result;
    }

    /**
     * Picks Subscribe or UnSubscribe and passes the option on as the upload index.
     */
    private int enableSubscrib(boolean enable, String did, String subKey, int syncIconOption){
        int result = 0;
        if(enable)
            result = sendSPSCommand("Subscribe", did, subKey, syncIconOption);
        else
            result = sendSPSCommand("UnSubscribe", did, subKey, syncIconOption);
        return result;
    }

    public int resetBadge() {

        int result = sendSPSCommand("ResetBadge", null, null, 0);

        return result;
    }

    /**
     * Once the flag is set, later calls return 0 for any DID, so the 3CS info of the first DID
     * stays in use until deInit3CS.
     */
    public int init3CS(String did) {

        if (isInit3CSOK) {
            return 0;
        }
        String spsinfo = m_queryInfoMap.get(did + g_AiPN3CSInfoKey);
        cacheDir = m_context.getExternalFilesDir("Cache").getAbsolutePath();
        // Queries only when no entry exists. After a query the entry is at least "", so the null
        // check below fails only when the query itself failed.
        if(null == spsinfo){
            checkQuery(did);
            spsinfo = m_queryInfoMap.get(did + g_AiPN3CSInfoKey);
        }
        long[] version = new long[1];
        long hook_version = AiPN_3CS.AiPN_3CS_GetAPIVersion(version);

        PushLog.d(TAG, "AiPN_3CS Version1: " + hook_version);
        PushLog.d(TAG, did + " AiPN_3CS_Initialize(): AiPN_3CSInfo=" + spsinfo + " ______RepositoryFolder=" + cacheDir);

        if (null == spsinfo) {
            PushLog.d(TAG, "no 3csinfo for DID " + did);
            return -1;
        }

        int[] SktErrno = new int[1];
        int error = AiPN_3CS.AiPN_3CS_Initialize(spsinfo, m_3CSAuthWord, cacheDir, SktErrno);
        PushLog.d(TAG, "AiPN_3CS_Initialize: " + error);

        // The flag also counts AlreadyInitialize as success, but that code is returned as is.
        // Callers that compare to NoError therefore return early on that call, while later calls
        // skip initialization.
        isInit3CSOK
                = (error == AiPN_3CSConstants.ERROR_AiPN_3CS_NoError
                || error == AiPN_3CSConstants.ERROR_AiPN_3CS_AlreadyInitialize);

        return error;
    }

    /**
     * Clearing the map also removes the platform-wide BOTC, BOTE and GZ values and every
     * timestamp. BOTC and BOTE commands then return -40 until their put methods run again.
     */
    public void deInit3CS() {

        if (isInit3CSOK) {
            AiPN_3CS.AiPN_3CS_DeInitialize();

            m_queryInfoMap.clear();

            PushLog.d(TAG, "did AiPN_3CS_DeInitialize");
        }

        isInit3CSOK = false;
    }

    public int break3CSAPI() {

        PushLog.d(TAG, "will AiPN_3CS_APIBreak...");

        int ret = AiPN_3CS.AiPN_3CS_APIBreak();

        PushLog.d(TAG, String.format(Locale.ENGLISH, "did AiPN_3CS_APIBreak...(%d)", ret));

        return ret;
    }

    /**
     * Any existing 3CS session is always torn down, and the map is cleared, so init3CS queries
     * afresh and initializes with this DID's 3CS info.
     */
    public int syncEvents(String did, String serial, int mode) {

        int initRet = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (isInit3CSOK) {
            deInit3CS();
        }
        if (!isInit3CSOK) {
            initRet = init3CS(did);
        }
        if (initRet != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) {
            return initRet;
        }

        PushLog.d(TAG, "will sync DID " + did + " with subscribkey " + serial + " syncOption = " + mode);

        int[] SktErrno = new int[1];
        int ret = AiPN_3CS.AiPN_3CS_Sync(did, serial, mode, SktErrno);

        PushLog.d(TAG, "AiPN_3CS_Sync 1ret=" + ret + " SktErrno=" + SktErrno[0]);

        return ret;
    }

    /**
     * start and end are in seconds; they are multiplied by 1000 only to format them for the log.
     * Each successful query needs a matching releaseEventList.
     */
    public int queryEventList(st_AiPN_3CS_EventList EventList, String did, long start, long end, int limit, boolean desc, boolean checkLocal) {

        int initRet = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (!isInit3CSOK) {
            initRet = init3CS(did);
        }
        if (initRet != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) {
            return initRet;
        }

        int iResult = AiPN_3CS.AiPN_3CS_QueryEventList(EventList, did, start, end, limit, desc == true ? 1 : 0, checkLocal == true ? 1 : 0);

        PushLog.d(TAG, String.format(Locale.ENGLISH,"AiPN_3CS_QueryEventList DID %1$s \nfrom time %2$s(%3$d) to %4$s(%5$d) \nlimit %6$d desc %7$b \nauto load local %8$b \nreturn %9$d \nevent number = %10$d"
                , did, TimeLong2Str("yyyy-MM-dd HH:mm:ss", start * 1000), start, TimeLong2Str("yyyy-MM-dd HH:mm:ss", end * 1000), end, limit, desc, checkLocal, iResult, EventList.getNumEvents()));

        return iResult;
    }

    public int releaseEventList(st_AiPN_3CS_EventList EventList) {

        return AiPN_3CS.AiPN_3CS_ReleaseEventList(EventList);
    }

    /**
     * Initializes 3CS lazily for this DID; any result other than NoError is returned without
     * loading.
     */
    public int loadEventPushContent(st_AiPN_3CS_Event evt, String did) {

        int initRet = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (!isInit3CSOK) {
            initRet = init3CS(did);
        }
        if (initRet != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) {
            return initRet;
        }

        int[] SktErrno = new int[1];
        int iResult = AiPN_3CS.AiPN_3CS_LoadEventPushContent(evt, did, SktErrno);

        PushLog.d(TAG, String.format(Locale.ENGLISH,"AiPN_3CS_LoadEventPushContent UTCT %1$d  DID %2$s return %3$d sktErrno %4$d",
                evt.getUTCT(), did, iResult, SktErrno[0]));

        return iResult;
    }

    public int loadEventFileList(st_AiPN_3CS_Event evt, String did) {

        int initRet = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (!isInit3CSOK) {
            initRet = init3CS(did);
        }
        if (initRet != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) {
            return initRet;
        }

        int[] SktErrno = new int[1];
        int iResult = AiPN_3CS.AiPN_3CS_LoadEventFileList(evt, did, SktErrno);

        PushLog.d(TAG, String.format(Locale.ENGLISH,"AiPN_3CS_LoadEventFileList DID %1$s return %2$d sktErrno %3$d", did, iResult, SktErrno[0]));

        return iResult;
    }

    public int downloadEventFile(st_AiPN_3CS_File evtFile, String did, String SavePath, int syncIconOption) {

        int init_ret = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (!isInit3CSOK) {
            init_ret = init3CS(did);
        }
        if (init_ret != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) {
            return init_ret;
        }

        PushLog.d(TAG, "will AiPN_3CS_DownloadFile EventID: " + evtFile.getEventID() + "\n" +
                "FileExt: " + evtFile.getFileExt() + "\n" +
                "FileIndex: " + evtFile.getFileIndex() + "\n" +
                "FileSize: " + evtFile.getFileSize());

        int[] SktErrno = new int[1];
        int iRet = AiPN_3CS.AiPN_3CS_DownloadFile(evtFile, did, SavePath, syncIconOption, SktErrno);

        PushLog.d(TAG, "did AiPN_3CS_DownloadFile return " + iRet + " sktErrno = " + SktErrno[0] + " \n" +
                "savePath = " + SavePath);

        return iRet;
    }

    /**
     * off and total are one-element arrays used as out-parameters. There is no initialization
     * check here, unlike the download call.
     */
    public int getDownloadState(st_AiPN_3CS_File evtFile, String did, String SavePath, long[] off, long[] total) {

        return AiPN_3CS.AiPN_3CS_GetFileDownloadStatus(evtFile, did, SavePath, off, total);
    }

    /**
     * Re-queries exactly the event's UTCT (limit 1, descending, no local loading) into a fresh
     * list, then deletes it according to delType: 2 or 3 for cloud, 1 or 3 for local.
     */
    public int deleteEvent(st_AiPN_3CS_Event evt, int delType, String did) {

        st_AiPN_3CS_EventList evtList = new st_AiPN_3CS_EventList();

        int iResult = AiPN_3CS.AiPN_3CS_QueryEventList(evtList, did, evt.getUTCT(), evt.getUTCT(), 1, 1, 0);

        PushLog.d(TAG, "deleteEvent UTC" + evt.getUTCT() + " step1, query result " + iResult + ", event number " + evtList.getNumEvents());
        // If the query fails, nothing is deleted or released and the query's code is returned.
        if (iResult != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) {

            return iResult;

        } else {

            if (delType == 2 || delType == 3) {
                int[] SktErrno = new int[1];
                iResult = AiPN_3CS.AiPN_3CS_DeleteEventsCloud(evtList, SktErrno);
                PushLog.d(TAG, "deleteEvent step2, delete cloud event result " + iResult + ", SktErrno " + SktErrno[0]);
            }

            if (delType == 1 || delType == 3) {
                iResult = AiPN_3CS.AiPN_3CS_DeleteEvents(evtList);
                PushLog.d(TAG, "deleteEvent step3, delete local event result " + iResult);
            }

            iResult = AiPN_3CS.AiPN_3CS_ReleaseEventList(evtList);
            PushLog.d(TAG, "deleteEvent step4, release event result " + iResult);

            // The returned code comes from the release, so delete failures show up only in the
            // log.
            return iResult;
        }
    }

    /**
     * Returns epoch milliseconds in the default time zone. An empty argument or an unparseable
     * string gives 0.
     */
    public static long TimeStr2Long(String format,String time) {
        if (TextUtils.isEmpty(format) || TextUtils.isEmpty(time)) {
            return 0l;
        }
        long timeLong = 0;
        try {
            java.text.DateFormat df = new java.text.SimpleDateFormat(format,Locale.ENGLISH);
            java.util.Date   date = df.parse(time);
            timeLong = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeLong;
    }
    // 这里缺省识别为缩写，如果是要精确到毫秒，则可以使用sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    public static String TimeLong2Str(String format,long time) {
        String timeStr = null;
        Date date= new Date(time);
        java.text.SimpleDateFormat   sdf   =   null;
        try {
            if(TextUtils.isEmpty(format)){
                format = "yyyy-MM-dd HH:mm:ss";
            }
            sdf = new java.text.SimpleDateFormat(format,Locale.ENGLISH);
            timeStr = sdf.format(date);
        } catch (Exception e) {
            PushLog.e(TAG,"TimeLong2Str: 转换失败,可能'format'参数("+format+")不对! 正确格式如:yyyy-MM-dd HH:mm:ss");
        }
        return timeStr;
    }
    /*
     * @Description 获取文件类型
     **/
    public static String getFileType(String path){
        String filename = null;
        String[] docElems = null;
        if((path!=null)&&(!path.equals(""))) {
            docElems = path.split("\\.");
        }
        if(docElems !=null && docElems.length > 0){
            filename = docElems[docElems.length - 1];
        }
        return filename;
    }

    /*
     * @Description  检查文件类型是否匹配目标数组
     **/
    public static boolean checkFType(String path,String ...ftypes){
        String fType = getFileType(path);
        if(fType !=null && !fType.equals("") && ftypes!=null && ftypes.length!=0 ){
            for(String sF:ftypes){
                if(fType.equalsIgnoreCase(sF)){
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * @Description  检查文件是否视频文件
     **/
    public static boolean isVideoFile(String file){
        return checkFType(file,"mov","mp4","avi","ts");
    }

    /*
     * @Description  判断是否是gif文件
     **/
    public static boolean isGifFile(String file){
        return checkFType(file,"gif");
    }
    /*
     * @Description  判断是否图片文件
     **/
    public static boolean isImageFile(String file){
        return checkFType(file,"png","jpg","jpeg");
    }

    /*
     * @Description  验证文件是否存在
     **/
    public static boolean isFileExists(String filePath){
        boolean result = false;
        if(filePath!= null && !filePath.equals("")){
            try {
                File downLoadFile = new File(filePath);
                if(downLoadFile.exists()){
                    result = true;
                }
            } catch (Exception e) {
                PushLog.e(TAG,"IsExists() : " + e);
            }
        }
        return result;
    }

    public final static int g_dpsPort = 32750;
    public final static String g_dpsKey = "YOUR_DPS_KEY";
    public final static String g_dpsServer = "203.0.113.5";
    private final static String m_dpsTokenKey = "m_dpsTokenKey";

    /**
     * Set by init3CS to the absolute path of the external "Cache" files folder.
     */
    public static String cacheDir = null;

    public final static String g_spsAuth = "YOUR_SPS_AUTH_KEY";
    /**
     * Fallback server info for YLIOT and YLTB DIDs when no prefix map matches; it contains ",IP",
     * so it passes the later check.
     */
    private final static String SPS_YLIOT = "04,IP203.0.113.1Port32002,IP203.0.113.2Port32002,IP203.0.113.3Port32002,IP203.0.113.4Port32002";

    private final static String m_3CSAuthWord = "YOUR_3CS_AUTH_WORD";

    /**
     * Characters removed from device names before they go into the JSON: double quote, tilde,
     * apostrophe, percent, dollar, hash and backslash.
     */
    private final static String REGEX_DEV_NAME = "[\"~'%$#\\\\]";

    public void subOrUnSub(Handler mSubHandler,String deviceId, String subkey,boolean isSub) {
        subOrUnSub(mSubHandler,deviceId,g_dName, subkey, isSub, false, 0);
    }

    /**
     * A result of 1 gives what=1002; anything else gives 1001 with the code attached. An option of
     * 200 overrides both with 1010.
     */
    public void subOrUnSub(Handler mSubHandler, String deviceId, String devName,String subkey,boolean isSub,boolean isMasterDevName,int syncIconOption){
        Message msg = mSubHandler.obtainMessage();
        int result;
        if(isSub){
            result = sendSPSCommand("Subscribe", deviceId, subkey, syncIconOption, devName, isMasterDevName);
        }else{
            result = sendSPSCommand("UnSubscribe", deviceId, subkey, syncIconOption, devName, isMasterDevName);
        }
        PushMsgModel msgModel = new PushMsgModel();
        if (result == 1) {
            msg.what = 1002;
        } else {
            msg.what = 1001;
            msgModel.setErrorCode(result + "");
        }
        msgModel.setDid(deviceId);
        msgModel.setAgent(AG_Name);
        msgModel.setToken(sub_token);
        msgModel.setSubKey(subkey);
        msgModel.setLocalLog(localLog.toString());
        // The log is copied into the model before it is emptied, so each message carries only the
        // log since the last subOrUnSub.
        if (localLog.length()>0) {
            localLog.delete(0, localLog.length());
        }
        if (isSub) {
            msgModel.setAction("Subscribe");
        } else {
            msgModel.setAction("UnSubscribe");
        }
        msg.obj = msgModel;
        if (200 == syncIconOption){
            msg.what = 1010;
        }
        msg.sendToTarget();

    }
    private int sendSPSCommand(String action, String did, String subkey, int syncIconOption) {
        return sendSPSCommand(action, did, subkey, syncIconOption, g_dName, false);
    }

    /**
     * index is passed to CS2_SPS_Upload and also selects the realtime map when it equals 200.
     * extValue[0] is read only for SetSubscribeKey.
     */
    private int sendSPSCommand(String action,String did, String subkey,int index,String dName,boolean isMasterDevName,String ...extValue) {
        if(dName != null){
            dName = dName.replaceAll(REGEX_DEV_NAME, "");
        }
         String msgId = Long.toHexString(new Date().getTime() / 1000);
        String strSPS = "";

        String preSubKey="";
        // An empty DID is replaced by a fixed default DID, so commands without a device still have
        // a DID to send and a prefix to match.
        if (TextUtils.isEmpty(did)){
            did="IOTBAA-235365-ZPCPD";
        }

        // 获取SPS命令
        if (action.equals("SetSubscribeKey")) {
            // For this action the getCommand argument named preSubKey receives the new key, while
            // extValue[0] becomes the previous key for the upload.
            preSubKey = extValue[0];
            strSPS = getCommand(action, subkey,dName, isMasterDevName);
        } else {
            strSPS = getCommand(action,subkey, dName, isMasterDevName);
        }

        localLog.append("CMD:" + strSPS + "\n");

        String SPSInfo = null;
        // 获取SPS信息

        if(did.startsWith("BOTC")) {
            SPSInfo = m_queryInfoMap.get(g_AiPNSPSInfoKey_BOTC);
            if(TextUtils.isEmpty(SPSInfo)){
                return -40;
            }
        } else if(did.startsWith("BOTE")) {
            SPSInfo = m_queryInfoMap.get(g_AiPNSPSInfoKey_BOTE);
            if(TextUtils.isEmpty(SPSInfo)){
                return -40;
            }
        } else if(did.startsWith("GZ")){
            if(index == 200){
                String platformName = "GZ";
                SPSInfo = getMapValueByKeyHead(platformName,m_realtimeQueryInfoMap);
            }else{
                String platformName = "GZ";
                SPSInfo = getMapValueByKeyHead(platformName,m_genericQueryInfoMap);
            }
            if(TextUtils.isEmpty(SPSInfo)){
                SPSInfo = m_queryInfoMap.get(g_AiPNSPSInfoKey_GZ);
            }
            if(TextUtils.isEmpty(SPSInfo)){//SPS必须有,否则返回
                return -40;
            }
        } else if (did.startsWith("YLIOT") || did.startsWith("YLTB")){
            // The platform name is the text before the first '-'; "YLIOT-123-ABC" looks up keys
            // that start with "YLIOT".
            String platformName = did.split("-")[0];
            if(index == 200){
                SPSInfo = getMapValueByKeyHead(platformName,m_realtimeQueryInfoMap);
            }else{
                SPSInfo = getMapValueByKeyHead(platformName,m_genericQueryInfoMap);
            }
            if(TextUtils.isEmpty(SPSInfo)){
                SPSInfo = SPS_YLIOT;
            }
        }else {
            // Other DIDs try the prefix maps first and then the cached per-DID SPS info; a lookup
            // failure is ignored.
            try {
                String platformName = did.split("-")[0];
                if(index == 200){
                    SPSInfo = getMapValueByKeyHead(platformName,m_realtimeQueryInfoMap);
                }else{
                    SPSInfo = getMapValueByKeyHead(platformName,m_genericQueryInfoMap);
                }
            } catch (Exception e) {
            }
            if(TextUtils.isEmpty(SPSInfo)){
                SPSInfo = m_queryInfoMap.get(did + g_AiPNSPSInfoKey);
            }
        }
        // If this DID's query is older than 86,400,000 ms (24 hours), any SPS info chosen above is
        // dropped, forcing a new query; a bad timestamp is ignored.
        try {
            String time = m_queryInfoMap.get(did + "time");
            if (time != null && time.length() > 0) {
                long t = Long.parseLong(time);
                if (System.currentTimeMillis() - t > 60 * 60 * 1000 * 24) {
                    SPSInfo = null;
                }
            }
        } catch (Exception e) {

        }
        // Empty info, or info without ",IP", leads to one new query; after that only the per-DID
        // SPS value is used, whatever the prefix.
        if (TextUtils.isEmpty(SPSInfo) || !SPSInfo.contains(",IP")) {
            checkQuery(did);
            SPSInfo = m_queryInfoMap.get(did + g_AiPNSPSInfoKey);
        }
        if (TextUtils.isEmpty(SPSInfo)||!SPSInfo.contains(",IP")) {
            PushLog.d(TAG, "SPSInfo is null");
            return -1;
        }
        byte[] pByteRet = new byte[1280];
        Arrays.fill(pByteRet,(byte)0x0);

        PushLog.d(TAG, String.format(Locale.ENGLISH,"will do action %s with spsinfo %s for device %s", action, SPSInfo, did));
        // An empty previous key is sent as null; the reply is written into the zeroed 1280-byte
        // buffer.
        int iResult = SPS_API.CS2_SPS_Upload(SPSInfo, g_spsAuth, did,
                (TextUtils.isEmpty(preSubKey) ? null : preSubKey), index, strSPS,null,null , 0 , pByteRet,1280);
        localLog.append("upload:" + iResult);
        PushLog.e(TAG,"SPS_API " + iResult);
        // A negative library code is returned unchanged after the reply text is logged, so callers
        // see SPS codes such as -118 or -113 directly.
        if(iResult < 0 ) {
            PushLog.d(TAG, String.format(Locale.ENGLISH,"CS2_SPS_Upload return %d", iResult));
            try {
                String strRet = new String(Arrays.copyOf(pByteRet, getValidLength(pByteRet)));
                localLog.append("upload error:" + strRet + "\n");
            } catch (Exception e) {
                localLog.append("upload error:" + "exception");
            }
            return iResult;
        }

        String strRet = new String(Arrays.copyOf(pByteRet, getValidLength(pByteRet)));
        localLog.append("upload suc:" + strRet + "\n");
        PushLog.e(TAG,"strRet " + strRet);

        return procCommandResult(strRet, action);//解析订阅返回的子设备
    }

    /**
     * RET stays -1 when the reply is not JSON or has no RET field. Example:
     * {"RET":1,"Subs":["X:0"]} for ChkSubscribe gives subDIDArr [{"DID":"X","CH":"0"}].
     */
    private int procCommandResult(String str, String action) {
        if(str == null) {
            return -1;
        }

        int result = -1;
        try {
            JSONObject jobj = new JSONObject(str);
            if(jobj.has("RET"))
                result = jobj.getInt("RET");
            if(result == 1) {
                if(action.equals("CheckPush")) {
                    int status = jobj.getInt("PushStatus");
                    isEnablePush = status == 1;
                } else if(action.equals("DisablePush") || action.equals("EnablePush")) {
                    if(action.equals("EnablePush"))
                        isEnablePush = true;
                    else
                        isEnablePush = false;
                }else if(action.equals("ChkSubscribe")){
                    JSONArray jsonArray = jobj.getJSONArray("Subs");
                    subDIDArr = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String did = jsonArray.getString(i);//从设备 DID:通道
                        // An entry without ':' throws inside the try. RET is kept, along with the
                        // entries added so far.
                        String[] s = did.split(":");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("DID", s[0]);
                        jsonObject.put("CH", s[1]);
                        subDIDArr.put(jsonObject);
                    }
                }
            } else {
                lastErrorStr = jobj.has("Desc") ? jobj.getString("Desc") : "";
                if(result == -113) {
                    subDIDArr = new JSONArray();
                }
            }
        } catch(Exception e) {
            PushLog.d(TAG,e.toString());
        }

        return result;
    }

    /**
     * Returns null when there is no token. Subscribe adds SubKey, DevName or MasterDevName, and
     * Lang when set. ResetBadge adds Badge 0, and SetSubscribeKey adds SubKey. Every command gets
     * ACT, Token, AG and APPName.
     */
    private String getCommand(String action,String preSubKey, String devName, boolean isMasterDevName) {
        if(sub_token == null) {
            return null;
        }

        JSONObject jobj = new JSONObject();
        try {
            if (action.equals("Subscribe")) {
                jobj.put("SubKey", preSubKey);
                if (isMasterDevName) {
                    jobj.put("MasterDevName", devName);
                } else {
                    jobj.put("DevName", devName);
                }
                if (!TextUtils.isEmpty(LANG)) {
                    jobj.put("Lang", LANG);
                }
            } else if (action.equals("UnSubscribe")) {

            } else if (action.equals("ResetBadge")) {
                jobj.put("Badge", 0);
            }else if(action.equals("SetSubscribeKey")){
                jobj.put("SubKey",preSubKey);
            }
            jobj.put("ACT", action);
            jobj.put("Token", sub_token);
            jobj.put("AG", AG_Name);
            jobj.put("APPName", g_APPName);
        } catch(Exception e) {

        }
        try {
            PushLog.d(TAG,"CMD: " + jobj.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Returns the index of the first zero byte, or the full length if there is none; the bytes
     * 'O','K',0 give 2.
     */
    private int getValidLength(byte[] b) {
        int i = 0;

        if(b == null || b.length == 0) {
            return i;
        }

        for(i = 0; i < b.length;i++) {
            if(b[i] == 0) {
                break;
            }
        }

        return i;
    }

    /**
     * Writes the URL bytes as the request body and returns the response body only for HTTP 200.
     * Other status codes and any exception give null. Only a 10-second connect timeout is set.
     */
    private String httpRequest(String sUrl) {
        try {
            StringBuffer requestBuffer = new StringBuffer(sUrl);
            byte[] dataBase = requestBuffer.toString().getBytes();
            URL url = new URL(sUrl);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setRequestMethod("GET");
            http.setRequestProperty("Charset", "UTF-8");
            http.setRequestProperty("Content-Length", String.valueOf(dataBase.length));
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setUseCaches(false);
            http.setConnectTimeout(10 * 1000);
            OutputStream outwritestream = http.getOutputStream();
            outwritestream.write(dataBase);
            outwritestream.close();
            if(http.getResponseCode() == 200) {
                return streamToString(http.getInputStream());
            } else {
                http.disconnect();
            }

        } catch(Exception e) {
            PushLog.d(TAG,e.toString());
        }

        return null;
    }

    /**
     * Reads in 1024-byte chunks until end of stream and decodes with the default charset; an I/O
     * error gives null.
     */
    private String streamToString(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for(int n; (n = in.read(b)) != -1;){
                out.write(b, 0, n);
            }
            out.close();
            in.close();
            byte[] data = out.toByteArray();
            return new String(data);
        }catch(Exception e){
            PushLog.e(TAG,e.toString());
        }
        return null;
    }

    /**
     * Accepts an initialization result that is non-negative or -2. The first 32 of the 48 token
     * bytes are kept without cutting at a zero byte and saved synchronously with commit.
     */
    private void getDPSToken() {
        int init_ret = DPS_API.DPS_Initialize(g_dpsServer, g_dpsPort, g_dpsKey, 0);
        if(init_ret >= 0 || init_ret == -2) {
            byte[] tokenByte = new byte[48];
            Arrays.fill(tokenByte, (byte)0x0);

            DPS_API.DPS_TokenAcquire(tokenByte, tokenByte.length);

            sub_token = new String(Arrays.copyOf(tokenByte, 32));

            m_shareEdit.putString(m_dpsTokenKey, sub_token);
            m_shareEdit.commit();
        }
    }
    //验证DID所在ACCODE是否正确
    public String accodeCheckDID(String did, String checkKey, String cid) {
        String strPost = String.format(Locale.ENGLISH,"%s?Ver=0.1&CID=%s&CKey=%s&DID=%s",
                g_checkDIDURL, cid, checkKey, did);
        return httpRequest(strPost);
    }

    //验证之前该did在哪个服务器进行初始化配置
    public String accodeCheckHistoryForDID(String did, String checkKey, String cid) {
        String strPost = String.format(Locale.ENGLISH,"%s?Ver=0.1&CID=%s&CKey=%s&DID=%s",
                g_checkDIDHistoryURL, cid, checkKey, did);
        return httpRequest(strPost);
    }

    /**
     * Entries are merged in; existing keys are overwritten, and the keys are later matched by
     * prefix against the platform name.
     */
    public void putGenericSpsMap(Map<String, String> map){
        m_genericQueryInfoMap.putAll(map);
    }
    public void putRealtimeSpsMap(Map<String,String> map){
        m_realtimeQueryInfoMap.putAll(map);
    }

    public static String getG_AiPNSPSInfoKey_GZ() {
        return g_AiPNSPSInfoKey_GZ;
    }
    /**
     * Returns the value of the first entry whose key starts with the given head, or null. HashMap
     * order is not fixed, so when several keys match ("GZ" and "GZX" both match "GZ"), which value
     * wins can vary.
     */
    public String getMapValueByKeyHead(String key,Map<String,String> map){
        String result = null;
        if(map!= null && map.size()>0){
            for (Map.Entry<String, String> entry :
                    map.entrySet()) {
                String entryKey = entry.getKey();
                if(entryKey.startsWith(key)){
                    return entry.getValue();
                }
            }
        }
        return result;
    }
}
