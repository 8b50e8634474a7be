/*
 * Manages push-notification subscriptions for a device ID over the NDT_API peer-to-peer library.
 * The caller-facing methods subOrUnSub, checkSubscribe and enablePush each pick a query-server
 * list and init string, reinitialise NDT and SPS through initNDT, then call subQuary, which runs
 * WiPN_QueryAll to fetch the "Subs=" server string into gSubsString. Subscribe, ChkSubscribe and
 * the private enablePush then send an "&"-joined command to those servers through WiPN_API_Send
 * and read one reply. State lives in fields of the shared singleton, so a successful query must
 * come before any command that reads gSubsString. Both send routines serialize on mutex_SendTo.
 */
package com.velleno.pushcore;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cs2.sps.SPS_API;
import com.dps.ppcs_api.DPS_API;
import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;
import com.velleno.pushcore.aipn.PushMsgModel;
import com.velleno.utils.PushLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WiPNSDK {

	/**
	 * Passed to NDT_PPCS_Initialize by initNDT. The caller-facing methods overwrite it with one of
	 * the variant strings below before they reinitialise.
	 */
	private String initString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
	private String initString_ZWAP = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
	private String initString_GLS = "EBGAEDBDKJJAGMJDEEGBFDEPHKMLHFIIHEAIBAGHEBJNPFKGGBBCGLPDDGKDNJPFBAILKECCLFNIEICPNNILJHEHNALHBEHDBFHIDHFPILOEBNGAFG";
	private String initString_iotb = "EEGDFHBLKGJOGCJEFOHCFOFMDBNIDOMEBFGMGCAHGKLKIKMKBOHDAMIPEGMKLLMMCOPENFBAJPKNDAFNKNLHIOEPMLKNBMGOEKDCHOBLIEPPAKHGADAIOEMAHBNAFJGB";
	private static final String gEncDecKey = "YOUR_AES128_KEY_";

	/**
	 * Not final: the caller-facing methods set it to gEncDecKey before initNDT passes it to
	 * NDT_PPCS_Initialize.
	 */
	private static String aes128key = "YOUR_AES128_KEY_";
	private static final String aes128key_old = "YOUR_AES128_KEY_";
	private static final String aes128key_ZWIOTB = "YOUR_IOTB_KEY___";
	/**
	 * Filled by getSubsString from a query reply. WiPN_API_Send expects a count between its first
	 * '=' and first ',' and then comma-separated server IDs.
	 */
	private String gSubsString;
	/**
	 * Query-server IDs handed to WiPN_QueryAll. The caller-facing methods replace the array
	 * according to the device prefix.
	 */
	private String[] QueryDID = { "ZWYZ-000003-KMZBM",
			"ZWYZ-000004-FKZEP", "ZWYZ-000005-TDTUK",
			"ZWYZ-000006-HZCBL", "ZWYZ-000007-NRLGW",
			"ZWYZ-000008-NWNJC" };

	private String[] QueryDID_ZWIOTB ={"IOTBAA-000003-HDLYX",
			"IOTBAA-000004-ZZRGJ", "IOTBAA-000005-WYYUC",
			"IOTBAA-000006-ZMJFF", "IOTBAA-000007-GGWCG",
			"IOTBAA-000008-MLJWK", "IOTBAA-000009-MKFYV",
			"IOTBAA-000010-MTDEF" };

	private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();
	/**
	 * Sent as CH= in subscribe and push commands and written to the logs. Nothing in this class
	 * changes it from 0.
	 */
	private long gEventCH = 0;
	private static WiPNSDK instance;
	/**
	 * When non-empty, it must be exactly 16 characters. Commands are then encrypted with
	 * iPN_StringEnc and replies decrypted, instead of being sent as plain bytes.
	 */
	private String gWiPN_Key = null;
	private boolean querySuccess = false;
	/**
	 * Held across each send/receive exchange in WiPN_QueryAll and WiPN_API_Send, so only one of
	 * them talks to a server at a time.
	 */
	private Lock mutex_SendTo = new ReentrantLock();
	private int SendToMode = 1;
	public static String gAPP_Name ="";
	public String AG_Name = "";
	private String curDid = "";
	/**
	 * Holds the ID-to-channel pairs parsed by ChkSubscribe. checkSubscribe clears it first and
	 * reports its keys.
	 */
	Map<String,String> gSubscribed_DID_CH =new HashMap<String,String>();
	private static final String TAG = "WiPNSDK";

	public static String sub_token ="";

	private boolean gDID_Subscribed=false;
	public static final int WiPN_ERROR_InvalidParameter = -1000;
	/** error return */
	private String chkErrorStr="";
	public static String LANG = "";

	/**
	 * Creates the shared instance lazily. The second null check, made inside the class lock, stops
	 * two threads that both saw null from each creating an instance.
	 */
	public static WiPNSDK getInstance() {
		if (instance == null) {
			synchronized (WiPNSDK.class) {
				if (instance == null)
					instance = new WiPNSDK();
			}
		}
		return instance;
	}

	private WiPNSDK() {

	}


	/**
	 * Initializes DPS with a fixed server, port and key, then asks for a token. On success it
	 * keeps the token in sub_token and deinitializes. It returns "" when initialization or the
	 * token request fails.
	 */
	public static String getDPSToken() {
		int ret = DPS_API.DPS_Initialize("203.0.113.10", 32750, gEncDecKey, 0);
		// A result of -2 is let through along with non-negative results. Any other negative value
		// aborts.
		if (ret < 0 && ret != -2) {
			PushLog.d(TAG, ""
					+ String.format(Locale.ENGLISH,
							"DPS_Initialize fail ret=%d[%s]", ret, ret));
			return "";
		}
		// The buffer is zeroed so unused bytes stay 0. Only the first 32 bytes become the token,
		// decoded with the platform default charset.
		byte[] token = new byte[48];
		Arrays.fill(token, (byte) 0);
		ret = DPS_API.DPS_TokenAcquire(token, token.length);
		if (ret < 0) {
			PushLog.e(TAG, "DPS_TokenAcquire fail ret = " + ret);
			return "";
		}
		sub_token = new String(Arrays.copyOf(token, 32));
		PushLog.e(TAG, "get new token:" + sub_token);
		DPS_API.DPS_DeInitialize();
		return sub_token;
	}

	/**
	 * Returns the NDT_PPCS_Initialize result. 0 and -1 both count as success here, and callers
	 * treat only ret < -1 as failure. SPS is initialized whatever NDT returned.
	 */
	public int initNDT() {
		String string = initString;
		int ret = NDT_API.NDT_PPCS_Initialize(string, 0, null, aes128key);
		
		// wait until the NDT UTC time is available
		for(int i=0;i<300;i++){
			long utct=time_NDT(null);	
			if(0!=utct)
			{
				PushLog.d(TAG, "UTCT=0x" + Long.toHexString(utct));
				break;
			}
			else
			{
				// wait for 10ms
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		SPS_API.CS2_SPS_Initialize();
		if (ret == 0 || ret == -1) {
			PushLog.d(TAG, "NDT_PPCS_Initialize Success");
        } else {
			PushLog.d(TAG, "NDT_PPCS_Initialize fail, ret:" + ret
					+ ", 请查看 NDT 错误码");
		}

		return ret;
	}

	/**
	 * Results go to the handler as one message: what=1002 with code "0" on success, or what=1001
	 * with the init/query error number or the server reply. The prefix before the first '-' picks
	 * the server set. For example, "ZWYZ-1-A" gives "ZWYZ". A prefix matching neither branch keeps
	 * the lists from the previous call.
	 */
	public void subOrUnSub(Handler handler, String did, boolean sub){
		// 重新初始化 P2P
		curDid = did;
		Message msg = handler.obtainMessage();
		String[] strs =did.split("-");
		String devPre=strs[0];

        if (!(devPre==null)) {
			if (devPre.contains("ZWYZ")) {
				QueryDID = new String[] { "ZWYZ-000003-KMZBM",
						"ZWYZ-000004-FKZEP", "ZWYZ-000005-TDTUK",
						"ZWYZ-000006-HZCBL", "ZWYZ-000007-NRLGW",
						"ZWYZ-000008-NWNJC" };
				initString = initString_ZWAP;
				aes128key = gEncDecKey;
			} else if (devPre.contains("GLS")) {
				QueryDID = new String[] { "ZWGLS-000003-NKFYH",
						"ZWGLS-000004-SEJDY", "ZWGLS-000005-YYWRS",
						"ZWGLS-000006-MFWFU", "ZWGLS-000007-FEHRJ",
						"ZWGLS-000008-FVHDH" };
				initString = initString_GLS;
				aes128key = gEncDecKey;
			}
			// Teardown must come first so that initNDT starts NDT with the init string and key
			// just chosen.
			NDT_API.NDT_PPCS_DeInitialize();
			SPS_API.CS2_SPS_DeInitialize();


			int ret = initNDT();
			String action="UnSubscribe";
			// -1 falls through like 0, matching initNDT, which counts it as success.
			if (ret < -1) {
				sendMsg(msg, 1001,
						sub ? "Subscribe" : action,
						instance.AG_Name, instance.sub_token,did, "" + ret);
				return ;
			}
			if (sub) {
				ret = subQuary(did, QueryDID);
				if (ret != 0){
					sendMsg(msg, 1001, "Subscribe", instance.AG_Name,
							instance.sub_token,did, "" + ret);
					return ;
				}
				String ret_str = Subscribe("Subscribe");
				// Any reply containing "OK" anywhere counts as success. Otherwise the raw reply or
				// error string is sent as the code.
				if (ret_str.contains("OK")) {
					sendMsg(msg, 1002, "Subscribe", instance.AG_Name,
							instance.sub_token,did,"0");
				} else {
					sendMsg(msg, 1001, "Subscribe", instance.AG_Name,
							instance.sub_token, did,ret_str);
				}
			} else {
				ret = subQuary(did, QueryDID);
				if (ret != 0) {
					sendMsg(msg, 1001, "UnSubscribe",
							instance.AG_Name, instance.sub_token,did, "" + ret);
					return ;
				}
				String ret_str = Subscribe("UnSubscribe");
				if (ret_str.contains("OK")) {
					sendMsg(msg, 1002, "UnSubscribe", instance.AG_Name,
							instance.sub_token, did,"0");
				} else {
					sendMsg(msg, 1001, "UnSubscribe", instance.AG_Name,
							instance.sub_token,did, ret_str);
				}
			}
		}
	}

	/**
	 * Fills one PushMsgModel, with an empty sub-key, and sends msg to its handler. Each caller
	 * path sends its message at most once.
	 */
	private void sendMsg(Message msg, int what, String action, String agent, String token,String did,String code){
		msg.what = what;
		PushMsgModel pushMsgModel = new PushMsgModel();
		pushMsgModel.setDid(did);
		pushMsgModel.setAction(action);
		pushMsgModel.setAgent(agent);
		pushMsgModel.setToken(token);
		pushMsgModel.setSubKey("");
		pushMsgModel.setErrorCode(code);
		msg.obj = pushMsgModel;
		msg.sendToTarget();
	}

	/**
	 * Always uses the GLS server set and a fixed device ID. It reports through one handler message
	 * whose data bundle carries CK_PLATFORM, CK_DID, an optional comma-joined "sub_list" and an
	 * optional "chk_error". The return value is the ChkSubscribe code, or the initNDT error.
	 */
	public int checkSubscribe(Handler handler, String agent, String app, String token){
		instance.sub_token = token;
		instance.AG_Name = agent;
		instance.gAPP_Name = app;
		this.chkErrorStr="";
		if(gSubscribed_DID_CH!=null)
			gSubscribed_DID_CH.clear();
		Message msg = handler.obtainMessage();
		QueryDID = new String[] { "ZWGLS-000003-NKFYH",
				"ZWGLS-000004-SEJDY", "ZWGLS-000005-YYWRS",
				"ZWGLS-000006-MFWFU", "ZWGLS-000007-FEHRJ",
				"ZWGLS-000008-FVHDH" };
		initString = initString_GLS;
		aes128key = gEncDecKey;
		NDT_API.NDT_PPCS_DeInitialize();
		SPS_API.CS2_SPS_DeInitialize();

		int ret = initNDT();
		// On init failure the message carries the negative error as what and no bundle.
		if (ret < -1) {
			msg.what = ret;
			msg.sendToTarget();
			return ret;
		}
		String did = "NGLSPP-545104-BENFH";
		// The query result is ignored. ChkSubscribe then uses whatever gSubsString holds, and if
		// that is empty or null, WiPN_API_Send rejects it and the result becomes 1008.
		subQuary(did, QueryDID);
		
		ret = ChkSubscribe(did);
		Bundle bd=new Bundle();
		// Keys come out in HashMap order, so the list order is unspecified. For example, keys A
		// and B give "A,B" or "B,A".
		if(gSubscribed_DID_CH!=null && gSubscribed_DID_CH.size()>0){
			StringBuilder sb = new StringBuilder();
			Iterator<String> iterator = gSubscribed_DID_CH.keySet().iterator();
			while (iterator.hasNext()) {
				sb.append(iterator.next());
				if (iterator.hasNext()) {
					sb.append(",");
				}
			}
			bd.putString("sub_list", sb.toString());
		}


		// 0 and 1008 both report 1008. "chk_error" is added only when the last ChkSubscribe stored
		// a RET= value.
		if(0==ret||1008==ret)
		{
			msg.what=1008;
			if(null!=chkErrorStr&&chkErrorStr.length()>0){
				bd.putString("chk_error", chkErrorStr);
			}
		}

		else if(1005==ret) {
			msg.what = 1005;
		} else if(1007==ret){
			msg.what = 1007;
		}

		bd.putString("CK_PLATFORM", "CK_WIPN");
		bd.putString("CK_DID", did);
		msg.setData(bd);
		msg.sendToTarget();
		return ret;
	}

	/**
	 * Chooses servers by prefix: "ZWYZ", or any prefix containing "NGL", which also covers "NGLS".
	 * It reinitialises and queries, then sends the enable or disable command. The query result is
	 * ignored. The return is the init error or the send result.
	 */
	public int enablePush(String agent, String app, String token,String did, boolean enablePush){
		instance.sub_token = token;
		instance.AG_Name = agent;
		instance.gAPP_Name = app;
		String[] strs =did.split("-");
		String devPre=strs[0];
		
		if (devPre!=null) {
			if (devPre.contains("ZWYZ")) {
				QueryDID = new String[] { "ZWYZ-000003-KMZBM",
						"ZWYZ-000004-FKZEP", "ZWYZ-000005-TDTUK",
						"ZWYZ-000006-HZCBL", "ZWYZ-000007-NRLGW",
						"ZWYZ-000008-NWNJC" };
				initString = initString_ZWAP;
				aes128key = gEncDecKey;
			} else if (devPre.contains("NGL")||devPre.contains("NGLS")) {
				QueryDID = new String[] { "ZWGLS-000003-NKFYH",
						"ZWGLS-000004-SEJDY", "ZWGLS-000005-YYWRS",
						"ZWGLS-000006-MFWFU", "ZWGLS-000007-FEHRJ",
						"ZWGLS-000008-FVHDH" };
				initString = initString_GLS;
				aes128key = gEncDecKey;
			}
			NDT_API.NDT_PPCS_DeInitialize();
			SPS_API.CS2_SPS_DeInitialize();


			int ret = initNDT();
			if (ret < -1) {
				return ret ;
			}
			subQuary(did, QueryDID);
			
			 return enablePush(agent, token, did, enablePush);
		}
		return WiPN_ERROR_InvalidParameter;
	}

	/**
	 * The returned value is the WiPN_API_Send result. A non-negative return therefore means a
	 * reply arrived, even if the reply lacked "OK".
	 */
	private int enablePush(String AG_Name, String token,String did, boolean enablePush) {
		String action="EnablePush";
		if(!enablePush)
			action="DisablePush";
		String sCmd = "DID="+did+"&CH=" + gEventCH + "&AG=" + AG_Name + "&APP="+gAPP_Name+"&INFO="+token+"&ACT="+action+"&";

		PushLog.e(TAG,"enablePush:"+sCmd);
		byte[] pRecvBuf = new byte[128];
		int[] RecvBufSize = new int[]{128};
		int ret = WiPN_API_Send(gSubsString, sCmd, pRecvBuf, RecvBufSize,null, null,null);
		String recvBufStr;
		if (ret >= 0) {
			recvBufStr = getAvailableString(pRecvBuf);

			if (recvBufStr.contains("OK")) {
				PushLog.e(TAG,"enablePush:" + ", CH:" + gEventCH + ", set "+action+" OK");
			} else {
				PushLog.e(TAG,"enablePush:" + ", CH:" + gEventCH + ", set "+action+" failed:" + recvBufStr);
			}
		} else {
			PushLog.e(TAG,"enablePush:" + ", CH:" + gEventCH + ", set "+action+" failed:" + ret);
		}
		return ret;
	}
	/**
	 * Returns -1 when the network check gets no server hello ack. Otherwise it returns the
	 * WiPN_QueryAll result, forced to -1 when a non-negative reply holds no "Subs=". On success it
	 * stores gSubsString and sets querySuccess.
	 */
	private int subQuary(String did , String[] queryDID){
		// the query needs a reachable server
		int[] networkInforFlag = new int[1];
		NetworkDetect(networkInforFlag);
		if (1 != networkInforFlag[0]) {
			return -1;
		}
		// Query WiPN
		byte[] pResult = new byte[1024 + 256];
		Arrays.fill(pResult, (byte) 0);
		int[] BufSize = { pResult.length };
		int ret = WiPN_QueryAll(did, queryDID, pResult, BufSize, null, null);
		// Only bytes before the first zero are decoded, because the buffer was zero-filled.
		String QResultStr = new String(Arrays.copyOf(pResult,getValidLength(pResult)));
		PushLog.d(TAG, "WiPN_QueryAll (" + BufSize[0] + " byte): "+ QResultStr);
	
		if (ret >= 0) {
			// indexOf must be > 0, so a reply that begins with "Subs=" at index 0 is treated as a
			// failure.
			if (QResultStr.indexOf("Subs=") > 0) {
				getSubsString(QResultStr);
				PushLog.d(TAG, "WiPN Query SubsString=" + gSubsString);
				querySuccess=true;
			} else {
				PushLog.d(TAG, "WiPN Query failed:" + QResultStr);
				ret = -1;
			}
		} else {
			PushLog.d(TAG, "WiPN Query failed:" + ret);
		}

		return ret;
	}
	public int WiPN_QueryAll(String deviceDIDString, String[] pQSDIDString,
								 byte[] pQSResultBuf, int[] BufSize,
								 String NDTByServerString, String NDTByAES128Key) {
		// Sends "DID=<device>&" to the query servers, starting from a random one, until one
		// accepts the send. It then waits 3 s for its reply in pQSResultBuf. It returns -1000 for
		// bad arguments, otherwise the last send or receive result. BufSize[0] is in/out.
		int queryServerNum = 0;
		short routeResend = 0;
		short dongleResend = 0;
		int sendTo_ret = -1;
		int handle = -1;
		int ret = -1;

		// 检测参数
		if (deviceDIDString == null || deviceDIDString.length() == 0) {
			PushLog.d(TAG, "WiPN_QueryAll: Invalid Device DID!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if (pQSDIDString == null || pQSDIDString.length == 0) {
			PushLog.d(TAG, "WiPN_QueryAll: Invalid QS DID!!");
			return WiPN_ERROR_InvalidParameter;
		}
		// Counts leading non-null entries. Any null entry makes the count differ from the length
		// and rejects the array.
		for (queryServerNum = 0; queryServerNum < pQSDIDString.length; queryServerNum++) {
			if (pQSDIDString[queryServerNum] == null) {
				break;
			}
		}
		if (queryServerNum != pQSDIDString.length) {
			PushLog.d(TAG, "WiPN_QueryAll: _QS_DID["+ queryServerNum + "] have no DID!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if (pQSResultBuf == null || BufSize[0] == 0) {
			PushLog.d(TAG, "WiPN_QueryAll: Invalid QSResultBuf or BufSize!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if (NDTByServerString != null && 48 > NDTByServerString.length()) {
			PushLog.d(TAG, "WiPN_QueryAll: Invalid NDTByServerString Parameter!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if ((NDTByAES128Key != null)
				&& (16 != NDTByAES128Key.length())) {
			PushLog.d(TAG, "WiPN_QueryAll: Invalid NDTByAES128Key Parameter!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if ((NDTByServerString != null) && (NDTByAES128Key == null)) {
			PushLog.d(TAG,"WiPN_QueryAll: NDTByAES128Key is null, Invalid NDTByAES128Key!!");
			return WiPN_ERROR_InvalidParameter;
		}

		String QueryCmdStr = "DID=" + deviceDIDString + "&";

		PushLog.d(TAG, "WiPN_QueryAll: QueryCmd: " + QueryCmdStr);
		
		// Enc cmd.
		int SendCmdSize = QueryCmdStr.length();
		// Sized at 2n+3 to hold the encoder's output for an n-character command. The encrypted
		// size is then found by the first zero byte.
		byte[] SendCmdBuf = new byte[QueryCmdStr.length() *2 + 3];
		Arrays.fill(SendCmdBuf, (byte) 0);

		if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
			PushLog.d(TAG,"WiPN_QueryAll: WiPN_Key is set");
			if (16 != gWiPN_Key.length()) {
				PushLog.d(TAG, "WiPN_QueryAll: Invalid WiPN Key!!");
				return WiPN_ERROR_InvalidParameter;
			}
			iPNStringEncDec.iPN_StringEnc(gWiPN_Key.getBytes(),QueryCmdStr.getBytes(), SendCmdBuf, SendCmdBuf.length);

			SendCmdSize = getValidLength(SendCmdBuf);
		} else {
			SendCmdBuf = QueryCmdStr.getBytes();
		}

		queryServerNum = pQSDIDString.length;
		// Flags per server: 0 = untried, 1 = done or given up, -1 = retried once after -27. The
		// extra last slot is set to 1 as an end marker.
		byte[] CallBackFlag = new byte[queryServerNum + 1];
		Arrays.fill(CallBackFlag, (byte) 0);
		CallBackFlag[queryServerNum] = 1;

		Random rd = new Random();
		rd.setSeed(System.currentTimeMillis());
		// The loop increments before use, so the first server tried is (nRand+1) mod n. For
		// example, with n=6 and nRand=5, index 0 goes first.
		int nRand = (rd.nextInt() & 0x7FFFFFFF) % queryServerNum;

		try {

			mutex_SendTo.lock();
			PushLog.d(TAG, "WiPN_QueryAll: get the mutex_SendTo lock!");

			while (true) {
				// Send to All QS, waiting for Response,  All of them are tried once.
				if (handle < 0) {
					for (queryServerNum = 0; queryServerNum < pQSDIDString.length; queryServerNum++) {
						nRand++;
						nRand %= pQSDIDString.length;
						if (1 == CallBackFlag[nRand]) {
							continue;
						}
						PushLog.d(TAG, "WiPN_QueryAll: send cmd to QS[" + nRand+ "]=" + pQSDIDString[nRand] + ", cmdSize="
										+ SendCmdSize + ", NDT_PPCS_SendTo ...");
						if (NDTByServerString != null) {
							sendTo_ret = NDT_API.NDT_PPCS_SendToByServer(
									pQSDIDString[nRand], SendCmdBuf, SendCmdSize,
									SendToMode, NDTByServerString, NDTByAES128Key);
						} else {
							sendTo_ret = NDT_API.NDT_PPCS_SendTo(pQSDIDString[nRand],
									SendCmdBuf, SendCmdSize, SendToMode);
						}
						ret = sendTo_ret;

						if (sendTo_ret < 0) {
							PushLog.d(TAG,
									"WiPN_QueryAll: send cmd to QS("
											+ pQSDIDString[nRand] + ") failed: ret="
											+ sendTo_ret);

							// Call Back for Invalid DID
							if (-1 == CallBackFlag[nRand]) {
								CallBackFlag[nRand] = 1;
							} else {
								// -23 retries the same server up to 5 times. Both counters are
								// decremented so that the next iteration's increment lands on the
								// same index again. For example, nRand 2 becomes 1, then 2 again.
								if (-23 == sendTo_ret) {
									if (5 > dongleResend) {
										dongleResend++;
										queryServerNum--;
										nRand--;
									} else {
										CallBackFlag[nRand] = 1;
										dongleResend = 0;
									}
								} else if (-27 == sendTo_ret) {
									// 直接标志 Call Back 为无效
									CallBackFlag[nRand] = -1;
									dongleResend = 0;
									queryServerNum--;
									nRand--;
								}
							}
						}
						else
						{
							CallBackFlag[nRand] = 1;
							handle = sendTo_ret;
							break;
						}
					}

					// No server accepted the send, so ret keeps the last send error.
					if (handle < 0) {
						break;
					}
				}

				// Waiting For  Result
				byte[] tmpBuf = new byte[1024 + 256];
				Arrays.fill(tmpBuf, (byte) 0);
				int[] tmpBufSize = { tmpBuf.length };

				PushLog.d(TAG, "WiPN_QueryAll: send cmd to QS("
						+ pQSDIDString[nRand] + ") success! Handle="
						+ handle
						+ ", NDT_PPCS_RecvFrom set Timeout: " + 3
						* 1000 + " ms ...");

				// NDT NDT encryption ，recv encryption ，need decryption.
				if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
					// With a key, the reply lands in tmpBuf and is decrypted into pQSResultBuf
					// below. Without one, it is received directly.
					ret = NDT_API.NDT_PPCS_RecvFrom(handle, tmpBuf,tmpBufSize, 3 * 1000);
				} else {
					ret = NDT_API.NDT_PPCS_RecvFrom(handle, pQSResultBuf,BufSize, 3 * 1000);
				}

				if (ret < 0) {
					PushLog.d(TAG,"WiPN_QueryAll: NDT_PPCS_RecvFrom: QS["
									+ nRand + "]="
									+ pQSDIDString[nRand]
									+ ", ret="
									+ ret);
					// -27, -29 and -3 get one more receive on the same handle. routeResend is
					// never reset, so only the first such error in a call is retried.
					if (-27 == ret
							|| -29 == ret
							|| -3 == ret)
					{
						if (1 != routeResend) // first time!
						{
							routeResend++;
							continue;
						}
					} else if (-36 == ret)
					{
						// -36 drops the handle and re-enters the send loop. Servers flagged 1,
						// including this one, are skipped, so the next untried server gets the
						// command.
						NDT_API.NDT_PPCS_CloseHandle(handle);
						PushLog.d(TAG,"WiPN_QueryAll: NDT_PPCS_CloseHandle(" + handle+ ")! retry to send ...");
						handle = -1;
						continue;
					}

					// Any other receive error ends the exchange with the negative ret.
					break;
				}


				// NDT NDT encryption ，recv encryption ，need decryption.
				if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
					iPNStringEncDec.iPN_StringDnc(gWiPN_Key.getBytes(), tmpBuf,
							pQSResultBuf, BufSize[0]);

					BufSize[0] = getValidLength(pQSResultBuf);
				}

				PushLog.d(TAG, "WiPN_QueryAll: From Server(Handle="
								+ handle
								+ ",QS["
								+ queryServerNum
								+ "]="
								+ pQSDIDString[queryServerNum]
								+ ",Size="
								+ BufSize[0]
								+ "):"
								+ getAvailableString(pQSResultBuf));
				break;
			}
		} finally {
			// Unlock happens in finally, so an exception cannot leave the lock held. The handle is
			// closed only after the lock is released.
			mutex_SendTo.unlock();
			PushLog.d(TAG, "WiPN_QueryAll: release the mutex_SendTo lock!");
		}

		if (handle >= 0) {
			NDT_API.NDT_PPCS_CloseHandle(handle);
			PushLog.d(TAG, "WiPN_QueryAll: NDT_PPCS_CloseHandle(" + handle+ ") done!");
		}

		return ret;
	}
	public String Subscribe(String action) {
		// Uses curDid, AG_Name, gAPP_Name and sub_token as set by earlier calls. gSubsString must
		// already hold the servers from a successful query.
		String sSubscribeCmd = "DID=" + curDid + "&CH="+ gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO="+ sub_token + "&ACT="+action+"&";
		boolean bSubscribe=action.equals("Subscribe");

		byte[] pSubscribeRecvBuf = new byte[128];

		int[] RecvBufSize = new int[1];
		int ret = -1;
		// Up to 3 attempts, retried only on -36 or -3. Any received reply is returned at once, OK
		// or not. Any other error returns its number as text. After three retryable failures the
		// last code is returned, for example "-3".
		for (int i = 0; i < 3; i++) {
			// WiPN_API_Send may rewrite the size after decrypting, so it is reset to the full
			// buffer before each attempt.
			RecvBufSize[0] = pSubscribeRecvBuf.length;
			ret = WiPN_API_Send(instance.gSubsString, sSubscribeCmd,pSubscribeRecvBuf, RecvBufSize, null,null, null);

			if (ret >= 0) {
				String recvBufStr = getAvailableString(pSubscribeRecvBuf);

				PushLog.d(TAG, "WiPN " + action + ": DID:"+ curDid+ ", CH:" + gEventCH +", "+ recvBufStr);
				if (recvBufStr.contains("OK")) {
					PushLog.e(TAG, curDid+ ", CH:" + gEventCH+ ", "+action+" OK");
					return recvBufStr;
				} else {
					PushLog.e(TAG, curDid+ ", CH:" + gEventCH+ ", "+action+" failed:" + recvBufStr);
					return recvBufStr;
				}
			} else {
				PushLog.d(TAG, curDid+ ", CH:" + gEventCH
						+ " "+action+" failed:" + ret);
				
				if (ret == -36
					|| ret == -3
					 ) 
				{
					// re send
					continue;
				} else {
					return ret + "";
				}
			}
		}
		return ret + "";
	}

	private int ChkSubscribe(
			String did) {
		// Returns 1007 when the list contains "00,", 1005 when it parsed subscribed entries, and
		// 1008 for a send failure or an error reply. It never returns 0.
		gDID_Subscribed = false;
		String sSubscribeCmd = "DID=" + did + "&AG=" + AG_Name + "&APP="+gAPP_Name+"&INFO="+sub_token+"&ACT=ChkSubscribe&";
		byte[] pSubscribeRecvBuf = new byte[512];

		int[] RecvBufSize = new int[] { pSubscribeRecvBuf.length };
		int ret = WiPN_API_Send(gSubsString, sSubscribeCmd,
				pSubscribeRecvBuf, RecvBufSize, null, null, null);
		int Results=1008;
		String recvBufStr = "";
		if (ret >= 0) {
			recvBufStr = getAvailableString(pSubscribeRecvBuf);
			System.out.println("WiPN ChkSubscribe: DID:" + did + ", "
					+ recvBufStr);
			// Takes the text between "List=" and the next "&". For example, "List=A:1,B:2&" gives
			// entries A→1 and B→2, and the result is 1005. Entries without a ':' are skipped.
			if (recvBufStr.contains("List=")) {
				recvBufStr = recvBufStr.substring(
						recvBufStr.indexOf("List=") + "List=".length(),
						recvBufStr.indexOf("&", recvBufStr.indexOf("List=")));
				if (recvBufStr.contains("00,")) {
					PushLog.e(TAG, did + ", CH:" + gEventCH
							+ " 尚未订阅." + recvBufStr);
					Results=1007;//UnSubscribe
				} else {
					String[] v=recvBufStr.split(",");
					gSubscribed_DID_CH.clear();
					for(String vs:v)
					{
						String[] v2=vs.split(":");
						if(v2.length>1)
						{
							PushLog.e(TAG,did+", v[0]:"+v2[0]+" v[1]."+v2[1]);
							gSubscribed_DID_CH.put(v2[0], v2[1]);
						}
					}
					Results=1005;
				}
			} else {
				// Without "List=", the value between "RET=" and the first "&" is kept in
				// chkErrorStr for checkSubscribe.
				String errorCodeStr = recvBufStr.substring(recvBufStr.indexOf("RET=")+ "RET=".length(), recvBufStr.indexOf("&"));
				chkErrorStr=errorCodeStr;
				PushLog.e(TAG, did + ", ChkSubscribe failed: RET="
						+ errorCodeStr);
				
				Results=1008;
			}
		} else {
			Results=1008;
			PushLog.e(TAG, did + ", ChkSubscribe failed: " + Results);
			
		}
		return Results;
	}
	// 获取发送后的返回结果，retBufSize 是实际输入时的 retBuf 数组的长度
	/**
	 * WiPN_API_Send: Input ServerDIDString(including multiple QS/SN).
	 * CmdString; Output the server Responses String.
	 */
	public int WiPN_API_Send(String ServerDIDString, String CmdString,
							 byte[] ResultBuf, int[] BufSize, String lang,
							 String NDTByServerString, String NDTByAES128Key)
	{
		// Tries the listed servers in order until one accepts the command. It then waits up to 6 s
		// for that server's reply in ResultBuf. It returns -1000 for bad arguments, otherwise the
		// receive result or the last send error.
		int SendNum = 0;
		short SNReSend = 0;
		int SendTo_Ret = -1;
		int Handle = -1;
		int Ret = -1;
		
		// 检测参数
		if (ServerDIDString == null || ServerDIDString.length() == 0) {
			PushLog.d(TAG,"WiPN_API_Send: Invalid ServerDIDString!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if (CmdString == null || CmdString.length() == 0) {
			PushLog.d(TAG, "WiPN_API_Send: Invalid Cmd!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if (ResultBuf == null || BufSize[0] == 0) {
			PushLog.d(TAG, "WiPN_API_Send: Invalid ResultBuf or BufSize!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if (NDTByServerString != null && 48 > NDTByServerString.length()) {
			PushLog.d(TAG, "WiPN_API_Send: Invalid NDTByServerString Parameter!!");
			return WiPN_ERROR_InvalidParameter;
		}
		if ((NDTByAES128Key != null)
				&& (16 != NDTByAES128Key.length())) {
			PushLog.d(TAG, "WiPN_API_Send: Invalid NDTByAES128Key Parameter!!");
			return WiPN_ERROR_InvalidParameter;
		}

		if ((NDTByServerString != null) && (NDTByAES128Key == null)) {
			PushLog.d(TAG, "WiPN_API_Send: NDTByAES128Key is null, Invalid NDTByAES128Key!!");
			return WiPN_ERROR_InvalidParameter;
		}

		// 检测 APP Num && PersonalServer Num
		int commaPos = ServerDIDString.indexOf(",");
		int eqPos = ServerDIDString.indexOf("=");
		if (commaPos < 0 || eqPos + 1 > commaPos) {
			PushLog.d(TAG, "WiPN_API_Send: Invalid ServerDIDString!!");
			return WiPN_ERROR_InvalidParameter;
		}
		int SNNum;
		try {
			SNNum = Integer.valueOf(ServerDIDString.substring(eqPos + 1, commaPos).trim());
		} catch (NumberFormatException e) {
			PushLog.d(TAG, "WiPN_API_Send: Invalid ServerDIDString!!");
			return WiPN_ERROR_InvalidParameter;
		}
		String[] PSDIDString = ServerDIDString.substring(commaPos + 1).split(",");
		if (SNNum < 0 || SNNum > PSDIDString.length) {
			PushLog.d(TAG, "WiPN_API_Send: Invalid ServerDIDString!!");
			return WiPN_ERROR_InvalidParameter;
		}
		// Flags per server, with the same meaning as in WiPN_QueryAll. The slot at SNNum is an end
		// marker set to 1.
		byte[] CallBackFlag = new byte[SNNum + 1];
		Arrays.fill(CallBackFlag, (byte) 0);
		CallBackFlag[SNNum] = 1;

		byte[] SendCmdBuf;
		int SendCmdSize;

		try {
			mutex_SendTo.lock();
			PushLog.d(TAG, "WiPN_API_Send: get the mutex_SendTo lock!");

			// Send to All QS, waiting for Responses,  All of them are tried once.
			while (Handle < 0) {
				for (SendNum = 0; SendNum < SNNum; SendNum++) {
					if (1 == CallBackFlag[SendNum]) {
						continue;
					}

					String SendCmdString;
					// The command is rebuilt on each attempt so that it carries the current UTCT
					// time.
					SendCmdString = CmdString + "UTCT=0x"
							+ Long.toHexString(time_NDT(null)) + "&";
					PushLog.d(TAG,"WiPN_API_Send: " + SendCmdString);

					// QS NDT NDT encryption !!!
					SendCmdSize = SendCmdString.length();
					SendCmdBuf = new byte[SendCmdString.length() * 2 + 3];
					Arrays.fill(SendCmdBuf, (byte) 0);

					if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
						PushLog.d(TAG, "WiPN_API_Send: WiPN_Key is set");
						if (16 != gWiPN_Key.length())
						{
							PushLog.d(TAG,"WiPN_API_Send: Invalid WiPN Key!!");
							return WiPN_ERROR_InvalidParameter;
						}
						iPNStringEncDec.iPN_StringEnc(gWiPN_Key.getBytes(),
								SendCmdString.getBytes(), SendCmdBuf,
								SendCmdBuf.length);
						
						SendCmdSize = getValidLength(SendCmdBuf);
					} 
					else 
					{
						SendCmdBuf = SendCmdString.getBytes();
					}

                    PushLog.d(TAG,"WiPN_API_Send: send cmd to SN[" + SendNum + "]=" + PSDIDString[SendNum] + ", cmdSize=" + SendCmdSize + ", NDT_PPCS_SendTo ...");
					if (NDTByServerString != null) {
						SendTo_Ret = NDT_API.NDT_PPCS_SendToByServer(
								PSDIDString[SendNum], SendCmdBuf, SendCmdSize,
								SendToMode, NDTByServerString, NDTByAES128Key);
					} else {
						SendTo_Ret = NDT_API.NDT_PPCS_SendTo(PSDIDString[SendNum],
								SendCmdBuf, SendCmdSize, SendToMode);
					}
					Ret = SendTo_Ret;

					if (SendTo_Ret < 0) {
						PushLog.d(TAG,
								"WiPN_API_Send: send cmd to SN[" + SendNum + "]="
										+ PSDIDString[SendNum] + " failed: ret="
										+ SendTo_Ret);

						// Call Back for Invalid DID
						if (-1 == CallBackFlag[SendNum]) {
							CallBackFlag[SendNum] = 1;
						} else {
							// -23 retries the same server up to 5 times by stepping SendNum back.
							// -27 marks it -1 for a single retry, and other errors move on to the
							// next server.
							if (-23 == SendTo_Ret) {
								if (5 > SNReSend) {
									SNReSend++;
									SendNum--;
								} else {
									CallBackFlag[SendNum] = 1;
									SNReSend = 0;
								}
							} else if (-27 == SendTo_Ret) {
								// 直接标志 Call Back 为无效
								CallBackFlag[SendNum] = -1;
								SNReSend = 0;
								SendNum--;
							}
						}
						
						continue;
					}

					// SendTo success
					CallBackFlag[SendNum] = 1;
					Handle = SendTo_Ret;
					break;
				}

				// SendTo_Ret starts at -1 and is negative after every failed send. A pass that
				// yields no handle therefore always ends here, so the servers are walked only
				// once.
				if (Handle < 0 && SendTo_Ret < 0) {
					break;
				}
			}


			// Waiting For CB
			if (Handle >= 0) {
				byte[] tmpBuf = new byte[1024 + 256];
				Arrays.fill(tmpBuf, (byte) 0);
				int[] tmpBufSize = { tmpBuf.length };

				PushLog.d(TAG,"WiPN_API_Send: send cmd to SN[" + SendNum + "]=" + PSDIDString[SendNum] + " success! Handle=" + Handle + ", NDT_PPCS_RecvFrom set Timeout:"+ 2 * 3 * 1000 + " ms ...");

				// ENC
				if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
					Ret = NDT_API.NDT_PPCS_RecvFrom(Handle, tmpBuf,
							tmpBufSize, 2 * 3 * 1000);
				} else {
					Ret = NDT_API.NDT_PPCS_RecvFrom(Handle, ResultBuf, BufSize,
							2 * 3 * 1000);
				}

				if (Ret < 0) {
					PushLog.d(TAG, "WiPN_API_Send: NDT_PPCS_RecvFrom: SN["
									+ SendNum + "]=" + PSDIDString[SendNum]
									+ ", ret=" + Ret);
				} else {
					// ENC
					if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
						iPNStringEncDec.iPN_StringDnc(gWiPN_Key.getBytes(), tmpBuf,
								ResultBuf, BufSize[0]);
						BufSize[0] = getValidLength(ResultBuf);
					}

					PushLog.d(TAG, "WiPN_API_Send: From Server(Handle="
									+ Handle
									+ ",SN["
									+ SendNum
									+ "]="
									+ PSDIDString[SendNum]
									+ ",Size="
									+ BufSize[0]
									+ "):"
									+ getAvailableString(ResultBuf));
				}
			}

		} finally {
			mutex_SendTo.unlock();
			PushLog.d(TAG, "WiPN_API_Send: release the mutex_SendTo lock!");
		}

		// The handle is closed after the lock is released, on both the success path and the
		// receive-error path.
		if (Handle >= 0) {
			NDT_API.NDT_PPCS_CloseHandle(Handle);
			PushLog.d(TAG, "WiPN_API_Send: NDT_PPCS_CloseHandle(" + Handle + ") done!");
		}
		
		return Ret;
	}
	
    /**
     * Runs NDT network detection with a 3000 ms limit and writes bServerHelloAck into
     * isReachable[0]. subQuary goes on only when that value is 1.
     */
    public void NetworkDetect(int[] isReachable) {
        PushLog.d(TAG, "------------------ NDT_NetInfo:-------------------");
        st_NDT_NetInfo info = new st_NDT_NetInfo();
        NDT_API.NDT_PPCS_NetworkDetect(info, 3000);
        PushLog.d(TAG,"My Lan IP:" + info.getLanIP() + ",Port=" + info.getLanPort());
        PushLog.d(TAG,"My Wan IP:" + info.getWanIP() + ",Port=" + info.getWanPort());
        PushLog.d(TAG,"Server Hello Ack: "+ (1 == info.bServerHelloAck ? "Yes" : "No"));
        isReachable[0] = info.bServerHelloAck;
        if(info.bServerHelloAck == 0)
        {
        	PushLog.d(TAG,"*** Warning!! CS didn't response!!");
        }
        PushLog.d(TAG, "--------------------------------------------------");
    }
       
    public void getSubsString(String QSResultStr)
	{
    	if (QSResultStr == null || QSResultStr.length() == 0) {
			PushLog.d(TAG, "in getSubsString: Invalid QSResultString parameter!!");
			return;
		}
		
    	// The search for "&" starts from "Subs=", so earlier pairs are skipped. For example,
    	// "X&Subs=SN=2,A,B&Y" gives "SN=2,A,B".
    	QSResultStr = QSResultStr.substring(QSResultStr.indexOf("Subs="));// "Subs="
    	gSubsString = QSResultStr.substring("Subs=".length(),QSResultStr.indexOf("&"));
    	
    	PushLog.d(TAG, "SubscribeServerString=" + gSubsString);
	}

	/**
	 * Reads the UTC time from the NDT API version string ("UTCT=0x" followed by 8 hex digits).
	 * @param utctbuf receives the time as well when not null
	 */
	public static long time_NDT(long[] utctbuf) {
		long UTCT = 0;
		String versionString = NDT_API.NDT_PPCS_GetAPIVersion(null);
		String subString = "UTCT";
		int UTCTStrLen = 8;
		int index = versionString.indexOf(subString);
		// Skips "UTCT" plus the three characters after it, then reads 8 hex digits. For example,
		// "UTCT=0x5F00AB12" gives 0x5F00AB12. initNDT waits until this value is nonzero.
		String UTCTStr = versionString.substring(index + subString.length() + 3, index + 3 + subString.length() + UTCTStrLen);
		UTCT = Long.parseLong(UTCTStr, 16);
		
		if (utctbuf != null) {
			utctbuf[0] = UTCT;
		}
		
		return UTCT;
	}
	
	/**
	 * Counts the bytes before the first zero. It returns 0 for null or empty input and the full
	 * length when no zero is present. For example, {65,66,0,67} gives 2.
	 */
	public static int getValidLength(byte[] arrayByte)
	{
		int validSize = 0;
		if (arrayByte == null || arrayByte.length == 0)
		{
			return validSize;
		}
		
		for (int i = 0; i < arrayByte.length; i++)
		{
			if (arrayByte[i] == 0)
			{
				break;
			}
			validSize++;
		}
		
		return validSize;
	}
	/**
	 * Decodes the bytes before the first zero, or the whole array if none is zero, as UTF-8. It
	 * returns null only when decoding throws.
	 */
	public static String getAvailableString(byte[] arrayByte)
	{
		int validSize = arrayByte.length;
		for (int i = 0; i < arrayByte.length; i++)
		{
			if (arrayByte[i] == 0)
			{
				validSize = i;
				break;
			}
		}
		try {
			String validStr = new String(arrayByte, 0, validSize,"UTF-8");
			return validStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
