/*
 * Handles push-notification subscription for one device through the NDT and DPS native libraries,
 * as a lazily created singleton. initDPSToken fetches a DPS token into the static DPS_token.
 * subOrUnSub then picks query-server DIDs and an init string from the device DID prefix and
 * reinitializes NDT. Next, subQuary checks the network and asks one query server, via
 * WiPN_QueryAll, for the device's subscribe-server list, which it stores in gSubsString. Subscribe
 * then sends the command built from curDid, gEventCH and DPS_token through WiPN_API_Send, so the
 * query must succeed first. Both senders hold mutex_SendTo for each whole send/receive exchange,
 * and the final outcome goes to a Handler as what=1001 (failure) or 1002 (success).
 */
package com.velleno.pushcore.pushcore;

import android.os.Handler;
import android.os.Message;

import com.dps.ppcs_api.DPS_API;
import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;
import com.velleno.pushcore.WiPN_StringEncDec;
import com.velleno.utils.PushLog;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PushManager {

    /**
     * Passed as the last argument of NDT_PPCS_Initialize in initNDT.
     */
    private static final String gEncDecKey = "YOUR_AES_KEY_16B";
    private static final String aes128key = "YOUR_AES_KEY_16B";
    /**
     * Subscribe-server description cut out of the query reply. It is the text after "Subs=" up to
     * the next '&', and WiPN_API_Send later parses it as a server count followed by
     * comma-separated server DIDs.
     */
    private String gSubsString;
    /**
     * Returned by both senders for any rejected argument, malformed server string or wrong-length
     * key.
     */
    public static final int WiPN_ERROR_InvalidParameter = -1000;


    /**
     * Encodes outgoing commands and decodes replies, but only when gWiPN_Key is non-empty.
     */
    private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();
    //事件通道
    private long gEventCH = 0;
    /**
     * Held by WiPN_QueryAll and WiPN_API_Send from their first send until their receive finishes,
     * so that exchanges from different threads do not interleave.
     */
    private Lock mutex_SendTo;
    /**
     * Mode argument passed unchanged to every NDT_PPCS_SendTo and NDT_PPCS_SendToByServer call.
     */
    private int SendToMode = 1;
    /**
     * If null or empty, commands and replies travel as plain bytes. Otherwise it must be exactly
     * 16 characters, or both senders return WiPN_ERROR_InvalidParameter before sending.
     */
    private String gWiPN_Key = null;
    /**
     * Set to true once a query reply containing "Subs=" has been parsed into gSubsString.
     */
    private boolean querySuccess = false;
    /**
     * Static and empty until initDPSToken succeeds; Subscribe sends it as the INFO field.
     */
    public static String DPS_token = "";
    public static final String gAPP_Name = "V-Stream";  // 推送消息发送的APP名
    /**
     * Sent as the AG field of the Subscribe command.
     */
    public String AG_Name = "FCM";
    /**
     * Init string handed to NDT_PPCS_Initialize. subOrUnSub swaps it by DID prefix before it
     * reinitializes NDT.
     */
    private String initString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
    /**
     * Device DID remembered by subOrUnSub and read by Subscribe, so Subscribe works on whichever
     * DID was set last.
     */
    private String curDid = "";

    private PushManager() {
        mutex_SendTo = new ReentrantLock();
    }

    private static PushManager instance;

    /**
     * Creates the single instance on first call, rechecking under the class lock so that two first
     * callers do not each build one.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }



    /**
     * Logs the NDT API version string. time_NDT also parses the server time out of this same
     * string.
     */
    public void showApi(){
        int []apiVer = new int[1];
        String verStr = NDT_API.NDT_PPCS_GetAPIVersion(apiVer);
        PushLog.e("TAG",verStr);
    }

    /**
     * Initializes DPS, then asks for a token in a 48-byte zeroed buffer. Only the first 32 bytes
     * are kept, turned into a string with the platform charset and stored in DPS_token. If
     * acquisition fails, the method returns an empty string and leaves DPS_token as it was.
     */
    public String initDPSToken() {
        byte[] token = new byte[32 + 16];
        Arrays.fill(token, (byte) 0);
        // 初始化DPS
        DPS_API.DPS_Initialize("203.0.113.10", 32750, "YOUR_AES_KEY_16B", 0);
        int ret = DPS_API.DPS_TokenAcquire(token, token.length);
        if (ret < 0) {
            PushLog.w("TAG", "DPS_TokenAcquire fail, ret:" + ret + ", 请查看 DPS 错误码");
            return "";
        } else {
            PushLog.w("TAG", "DPS DPS_TokenAcquire:" + ret);
        }
        // 保存token;
        DPS_token = new String(Arrays.copyOf(token, 32));
        // Shut DPS down again once the token is stored; the token is kept only as a string.
        DPS_API.DPS_DeInitialize();
        return DPS_token;
    }


    /**
     * Initializes NDT, then waits for the library to report a non-zero server time. It polls at
     * most 300 times, 10 ms apart, which is about 3 seconds plus call time. The time found is only
     * logged, and the method returns the init code unchanged.
     */
    public int initNDT() {
        int ret = NDT_API.NDT_PPCS_Initialize(initString, 0, null, gEncDecKey);

        // ---------------------------------------------------------
        // get NDT server UTC time, at most 300 tries
        long UTCT = 0;
        // A poll that still reads zero after 300 tries does not change the result; only ret
        // decides success.
        for (int i = 0; i < 300; i++) {
            UTCT = time_NDT(null);
            if (0 != UTCT) {
                PushLog.w("TAG", "UTCT=0x" + Long.toHexString(UTCT));
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // ---------------------------------------------------------
        // 0: success, -1: already initialized
        if (ret == 0 || ret == -1) {
            PushLog.w("TAG", "NDT_PPCS_Initialize Success");
        } else {
            PushLog.w("TAG", "NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码");
        }

        return ret;
    }

    /**
     * Query-server DIDs for WiPN_QueryAll. subOrUnSub replaces the whole array according to the
     * device prefix.
     */
    private String[] QueryDID = {"ZWYZ-000003-KMZBM", "ZWYZ-000004-FKZEP", "ZWYZ-000005-TDTUK", "ZWYZ-000006-HZCBL", "ZWYZ-000007-NRLGW", "ZWYZ-000008-NWNJC"};

    /**
     * Runs the whole subscribe or unsubscribe sequence on the calling thread and blocks through
     * every network call. Only the result is posted to the handler.
     */
    public void subOrUnSub(Handler handler, String did, boolean isSub) {
        curDid = did;
        // A single Message is taken up front, and each exit path sets its what value and sends it
        // once.
        Message msg = handler.obtainMessage();
        // The prefix is the text before the first '-'. For example "ZWGLS-000003-NKFYH" gives
        // "ZWGLS", which matches the GLS branch because the test uses contains.
        String psrefix = did.split("-")[0];
        if (psrefix != null) {
            int ret;
            // A prefix matching neither branch keeps whatever QueryDID and initString were set
            // last.
            if (psrefix.contains("ZWYZ")) {
                QueryDID = new String[]{"ZWYZ-000003-KMZBM", "ZWYZ-000004-FKZEP", "ZWYZ-000005-TDTUK", "ZWYZ-000006-HZCBL", "ZWYZ-000007-NRLGW", "ZWYZ-000008-NWNJC"};
                initString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
            } else if (psrefix.contains("GLS")) {
                QueryDID = new String[]{"ZWGLS-000003-NKFYH", "ZWGLS-000004-SEJDY", "ZWGLS-000005-YYWRS", "ZWGLS-000006-MFWFU", "ZWGLS-000007-FEHRJ", "ZWGLS-000008-FVHDH"};
                initString = "EBGAEDBDKJJAGMJDEEGBFDEPHKMLHFIIHEAIBAGHEBJNPFKGGBBCGLPDDGKDNJPFBAILKECCLFNIEICPNNILJHEHNALHBEHDBFHIDHFPILOEBNGAFG";
            }

            // 初始化
            NDT_API.NDT_PPCS_DeInitialize();
            //初始化成功返回值为0
            ret = initNDT();
            // 0 (initialized) and -1 (already initialized) both continue; only codes below -1
            // abort.
            if (ret < -1) {
                msg.what = 1001;
                msg.sendToTarget();
                return;
            }
            // 订阅
            if (isSub) {
                // Both branches run the same query first, because Subscribe needs the gSubsString
                // it fills.
                ret = subQuary(did, QueryDID);
                // 查询设备是否支持订阅
                if (ret != 0) {
                    msg.what = 1001;
                    msg.sendToTarget();
                    return;
                }
                //开始订阅
                ret = Subscribe("Subscribe");
            }
            // 反订阅
            else {
                //查询设备是否存在
                ret = subQuary(did, QueryDID);
                if (ret != 0) {
                    msg.what = 1001;
                    msg.sendToTarget();
                    return;
                }
                // Identical to the subscribe path except for the ACT value sent to the server.
                ret = Subscribe("UnSubscribe");
            }
            // Only the return code is checked here. A reply without "OK" is still reported as
            // 1002, and Subscribe has already logged it.
            if (ret < 0) {
                msg.what = 1001;
                msg.sendToTarget();
                return;
            }
            msg.what = 1002;
            msg.sendToTarget();
        }
    }


    //查询WiPN DID的Subscribe Server服务器
    private int subQuary(String did, String[] qsDid) {
        // Returns -1 if the server hello is missing or the reply has no "Subs=". Otherwise it
        // returns the WiPN_QueryAll code. For example, the reply "Serv=x&Subs=2,SA,SB&" sets
        // gSubsString to "2,SA,SB".
        int ret = -1;
        //检查网络
        int[] bServerHelloAck = new int[1];
        NetworkDetect(bServerHelloAck);
        // Only an acknowledgement value of exactly 1 lets the query go ahead.
        if (1 != bServerHelloAck[0]) {
            return ret;
        }
        byte[] buf = new byte[1024 + 256];
        Arrays.fill(buf, (byte) 0);
        int[] bufSize = new int[1];
        String queryString;
        bufSize[0] = buf.length;
        ret = WiPN_QueryAll(did, qsDid, buf, bufSize, null, null);
        // The reply is read up to its first zero byte. bufSize is only logged.
        queryString = new String(Arrays.copyOf(buf, getValidLength(buf)));
        System.out.println("WiPN_QueryAll (" + bufSize[0] + " byte): " + queryString);
        if (ret >= 0) {
            // The test is > 0, so "Subs=" must come after at least one other character of the
            // reply.
            if (queryString.indexOf("Subs=") > 0) {
                getSubsString(queryString);
                System.out.println("WiPN Query SubsString=" + gSubsString);
                querySuccess = true;
            } else {
                System.out.println("WiPN Query failed:" + queryString);
                ret = -1;
            }
        } else {
            System.out.println("WiPN Query failed:" + ret);
        }
        return ret;
    }


    /**
     * Validates the arguments, then sends "DID=<did>&" to one query server after another, starting
     * at a random one, until one accepts. It then waits up to 3000 ms for that server's reply in
     * resultBuf. The return value is the last send or receive code: non-negative means a reply
     * arrived.
     */
    public int WiPN_QueryAll(String did, String[] qsDid, byte[] resultBuf, int[] bufSize, String serverString, String ndtByAes128key) {
        if (did == null || did.length() == 0) {
            System.out.println("WiPN_QueryAll: Invalid Device DID!!");
            return -1000;//WiPN_ERROR_InvalidParameter
        }
        if (qsDid == null || qsDid.length == 0) {
            System.out.println("WiPN_QueryAll: Invalid QS DID!!");
            return -1000;//WiPN_ERROR_InvalidParameter
        }
        // Counts entries up to the first null, so any null anywhere in qsDid rejects the call.
        int _QS_Count, i = 0;
        for (_QS_Count = 0; _QS_Count < qsDid.length; _QS_Count++) {
            if (qsDid[_QS_Count] == null)
                break;
        }
        if (_QS_Count != qsDid.length) {
            System.out.println("WiPN_QueryAll: _QS_DID[" + _QS_Count + "] have no DID!!");
            return -1000;//WiPN_ERROR_InvalidParameter
        }
        if (resultBuf == null || bufSize[0] == 0) {
            System.out.println("WiPN_QueryAll: Invalid QSResultBuf or BufSize!!");
            return -1000;//WiPN_ERROR_InvalidParameter
        }
        // The server string needs at least 48 characters, the AES key exactly 16, and a server
        // string is only accepted together with a key.
        if ((serverString != null) && (48 > serverString.length())) {
            System.out.println("WiPN_QueryAll: Invalid NDTByServerString Parameter!!");
            return -1000;//WiPN_ERROR_InvalidParameter
        }
        if ((ndtByAes128key != null) && (16 != ndtByAes128key.length())) {
            System.out.println("WiPN_QueryAll: Invalid NDTByAES128Key Parameter!!");
            return -1000;//WiPN_ERROR_InvalidParameter
        }
        if ((serverString != null) && (ndtByAes128key == null)) {
            System.out.println("WiPN_QueryAll: NDTByAES128Key is null, Invalid NDTByAES128Key!!");
            return -1000;//WiPN_ERROR_InvalidParameter
        }
        int ret = -1;
        String cmdString = "DID=" + did + "&";
        System.out.println("WiPN_QueryAll: QueryCmd: " + cmdString);
        int cmdLength = cmdString.length();
        // Sized at twice the command length plus 3 to hold the encoded form. Its real length is
        // then taken up to the first zero byte.
        byte[] cmdBuf = new byte[cmdLength * 2 + 3];
        byte[] encCmdBuf;
        Arrays.fill(cmdBuf, (byte) 0);
        if ((gWiPN_Key == null) || (gWiPN_Key.length() == 0)) {
            encCmdBuf = cmdString.getBytes();
        } else {
            System.out.println("WiPN_QueryAll: WiPN_Key=****");
            if (16 != gWiPN_Key.length()) {
                System.out.println("WiPN_QueryAll: Invalid WiPN Key!!");
                return WiPN_ERROR_InvalidParameter;
            }
            iPNStringEncDec.iPN_StringEnc(gWiPN_Key.getBytes(), cmdString.getBytes(), cmdBuf, cmdBuf.length);
            encCmdBuf = cmdBuf;
            cmdLength = getValidLength(encCmdBuf);
        }
        // Per-server send state: 0 means not tried yet, -1 means being resent once after -27, and
        // 1 means done or given up. A trailing extra slot is preset to 1.
        int BlkPlusOne = qsDid.length;
        byte[] bSendOK = new byte[BlkPlusOne + 1];
        Arrays.fill(bSendOK, (byte) 0);
        bSendOK[BlkPlusOne] = 1;

        // start with a random query server
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // The mask keeps the value non-negative before the modulo. With 6 servers and a masked
        // value of 17, random_start is 5, and because the loop increments first, server 0 is tried
        // first.
        int random_start = (random.nextInt() & 0x7fffffff) % BlkPlusOne;
        int iPN_handle = -1;
        mutex_SendTo.lock();
        try {
            System.out.println("WiPN_QueryAll: get the mutex_SendTo lock!");
            short cntBusy = 0, cntRecvRetry = 0;
            // Alternates between a sending pass that ends with a handle and a receive on that
            // handle. It stops after a reply, after a receive error that is not retried, or after
            // a pass where no server accepted.
            while (true) {
                if (iPN_handle >= 0) {
                    int[] recvSize = new int[1];
                    byte[] recvBuf = new byte[1024 + 256];
                    Arrays.fill(recvBuf, (byte) 0);
                    recvSize[0] = recvBuf.length;
                    System.out.println("WiPN_QueryAll: send cmd to QS(" + qsDid[random_start] + ") success! Handle=" + iPN_handle + ", NDT_PPCS_RecvFrom set Timeout: 3000 ms ...");
                    if ((gWiPN_Key == null) || (gWiPN_Key.length() == 0)) {
                        // Without a key the library writes straight into the caller's buffer and
                        // size. With a key the reply lands in recvBuf and is decoded into
                        // resultBuf afterwards.
                        ret = NDT_API.NDT_PPCS_RecvFrom(iPN_handle, resultBuf, bufSize, 3000);
                    } else {
                        ret = NDT_API.NDT_PPCS_RecvFrom(iPN_handle, recvBuf, recvSize, 3000);
                    }
                    if (ret < 0) {
                        System.out.println("WiPN_QueryAll: NDT_PPCS_RecvFrom: QS[" + random_start + "]=" + qsDid[random_start] + ", ret=" + ret);
                        // -27, -29 and -3 allow one more receive on the same handle. cntRecvRetry
                        // goes 0→1, and a second such error falls through to the break with ret
                        // still negative.
                        if (-27 == ret || -29 == ret || -3 == ret) {
                            // receive once more
                            if (1 != cntRecvRetry) {
                                cntRecvRetry++;
                                continue;
                            }
                        } else if (-36 == ret) {
                            // On -36 the handle is closed and cleared, and the loop goes back to
                            // sending. The server that answered is already marked 1, so the next
                            // untried server gets the command.
                            NDT_API.NDT_PPCS_CloseHandle(iPN_handle);
                            System.out.println("WiPN_QueryAll: NDT_PPCS_CloseHandle(" + iPN_handle + ")! retry to send ...");
                            iPN_handle = -1;
                            continue;
                        }
                    } else {
                        // Decoding replaces bufSize with the length of the decoded text, measured
                        // up to its first zero.
                        if ((gWiPN_Key != null) && (gWiPN_Key.length() != 0)) {
                            iPNStringEncDec.iPN_StringDnc(gWiPN_Key.getBytes(), recvBuf, resultBuf, bufSize[0]);
                            bufSize[0] = getValidLength(resultBuf);
                        }
                        System.out.println("WiPN_QueryAll: From Server(Handle=" + iPN_handle + ",QS[" + i + "]=" + qsDid[i] + ",Size=" + bufSize[0] + "):" + getAvailableString(resultBuf));
                    }
                    break;
                }
                // Walks the servers in a circle from the one after random_start, skipping any
                // marked 1, with at most one full lap per pass.
                for (i = 0; i < BlkPlusOne; i++) {
                    random_start++;
                    random_start = random_start % BlkPlusOne;
                    if ((1 == bSendOK[random_start]))
                        continue;
                    System.out.println("WiPN_QueryAll: send cmd to QS[" + random_start + "]=" + qsDid[random_start] + ", cmdSize=" + cmdLength + ", NDT_PPCS_SendTo ...");
                    if (null == serverString) {
                        ret = NDT_API.NDT_PPCS_SendTo(qsDid[random_start], encCmdBuf, cmdLength, SendToMode);
                    } else {
                        ret = NDT_API.NDT_PPCS_SendToByServer(qsDid[random_start], encCmdBuf, cmdLength, SendToMode, serverString, ndtByAes128key);
                    }
                    if (ret < 0) {
                        System.out.println("WiPN_QueryAll: send cmd to QS(" + qsDid[random_start] + ") failed: ret=" + ret);
                        // A second failure on a server already being resent gives that server up.
                        if (-1 == bSendOK[random_start]) {
                            bSendOK[random_start] = 1;
                        } else if (-23 == ret) {
                            if (5 > cntBusy) {
                                cntBusy++;
                                i--;
                                random_start--;
                                continue;
                            }
                            bSendOK[random_start] = 1;
                            cntBusy = 0;
                        } else if (-27 == ret) {
                            // -27 marks the server for one resend and steps back so that it is
                            // tried again at once. Other negative codes leave it at 0 and move on.
                            bSendOK[random_start] = -1;//resend
                            i--;
                            random_start--;
                            cntBusy = 0;
                        }
                    } else {
                        bSendOK[random_start] = 1;
                        iPN_handle = ret;
                        break;
                    }
                }
                // A full pass with no server accepting ends the loop, and the last send code is
                // returned.
                if (iPN_handle < 0) {
                    break;
                }
            }
        } finally {
            mutex_SendTo.unlock();
            System.out.println("WiPN_QueryAll: release the mutex_SendTo lock!");
        }
        // The handle is closed after the lock is released. A handle already closed on -36 was
        // reset to -1, so it is not closed twice.
        if (iPN_handle >= 0) {
            NDT_API.NDT_PPCS_CloseHandle(iPN_handle);
            System.out.println("WiPN_QueryAll: NDT_PPCS_CloseHandle(" + iPN_handle + ") done!");
        }
        return ret;
    }

    /**
     * 通知服务器透传指定CH事件消息
     *
     * @param action "Subscribe"订阅，"UnSubscribe"取消订阅
     * @return WiPN_API_Send 的返回值
     */
    public int Subscribe(String action) {
        //开始订阅，发送订阅命令给Subscribe Server
        String cmdString = "DID=" + curDid + "&CH=" + gEventCH + "&AG=" + AG_Name+ "&APP=" + gAPP_Name + "&INFO=" + DPS_token + "&ACT=" + action + "&";
        // Builds "DID=..&CH=..&AG=..&APP=..&INFO=..&ACT=<action>&" and sends it to the servers in
        // gSubsString. The reply text is read up to its first zero byte.
        byte[] ResultBuf = new byte[128];
        int ret = -1;
        int[] ResultBufSize = new int[1];
        // Up to 3 attempts, but only -36 and -3 are retried. Any non-negative code ends the loop
        // whether or not the reply says OK, and any other error ends it at once.
        for (int i = 0; i < 3; i++) {
            // Reset on each attempt because a previous receive or decode may have shrunk the size.
            ResultBufSize[0] = ResultBuf.length;
            ret = WiPN_API_Send(gSubsString, cmdString, ResultBuf, ResultBufSize, null, null, null);
            if (ret >= 0) {
                String queryString = getAvailableString(ResultBuf);
                System.out.println("WiPN " + action + ": DID:" + curDid + ", CH:" + gEventCH + ", " + queryString);
                if (queryString.contains("OK")) {
                    PushLog.e("dev", curDid + ", CH:" + gEventCH + ", " + action + " OK");
                } else {
                    PushLog.e("dev",curDid + ", CH:" + gEventCH + ", " + action + " failed:" + queryString);
                }
                break;
            } else {
                System.out.println(curDid + ", CH:" + gEventCH + " " + action + " failed:" + ret);
                if (-36 == ret || -3 == ret) {
                    continue;
                }
                break;
            }
        }
        return ret;
    }

    //向Subscribe Server发送订阅CH命令
    public int WiPN_API_Send(String ServerDidString, String Cmd, byte[] ResultBuf, int[] BufSize, String SendString, String gNDTByServerString, String gNDTByAES128Key) {
        // Validates the arguments, parses the server list, sends the command to the listed servers
        // in order until one accepts, then waits once, up to 6000 ms, for a reply. It returns the
        // last send or receive code.
        if (ServerDidString == null || ServerDidString.length() == 0) {
            System.out.println("WiPN_API_Send: Invalid ServerDIDString!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (Cmd == null || Cmd.length() == 0) {
            System.out.println("WiPN_API_Send: Invalid Cmd!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (ResultBuf == null || BufSize[0] == 0) {
            System.out.println("WiPN_API_Send: Invalid ResultBuf or BufSize!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if ((gNDTByServerString != null) && (48 > gNDTByServerString.length())) {
            System.out.println("WiPN_API_Send: Invalid NDTByServerString Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if ((gNDTByAES128Key != null) && (16 != gNDTByAES128Key.length())) {
            System.out.println("WiPN_API_Send: Invalid NDTByAES128Key Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if ((gNDTByServerString != null) && (gNDTByAES128Key == null)) {
            System.out.println("WiPN_API_Send: NDTByAES128Key is null, Invalid NDTByAES128Key!!");
            return WiPN_ERROR_InvalidParameter;
        }
        int	SN_Count, position;
        String	S_did;
        int ret = -1;
        // The count is the text between the first '=' (or the start, if there is none) and the
        // first comma. A first '=' at or after that comma is rejected.
        position = ServerDidString.indexOf(",");
        if (position < 0 || ServerDidString.indexOf("=") >= position) {
            System.out.println("WiPN_API_Send: Invalid ServerDIDString!!");
            return WiPN_ERROR_InvalidParameter;
        }
        // Example: "N=2,SA,SB" has its comma at 3 and '=' at 1, so the count text is "2". With no
        // '=' at all, "2,SA,SB" gives the same result.
        S_did = ServerDidString.substring(ServerDidString.indexOf("=")+1, position);
        try {
            SN_Count = Integer.valueOf(S_did);
        } catch (NumberFormatException e) {
            System.out.println("WiPN_API_Send: Invalid ServerDIDString!!");
            return WiPN_ERROR_InvalidParameter;
        }
        // Everything after the first comma is split into server DIDs; for "N=2,SA,SB" that is
        // ["SA","SB"].
        S_did = ServerDidString.substring(position+1);
        String[] _SN_DID = S_did.split(",");
        // The count may be below the number of DIDs, and only the first count servers are used. A
        // count of 0 sends nothing and returns -1.
        if (SN_Count < 0 || SN_Count > _SN_DID.length) {
            System.out.println("WiPN_API_Send: Invalid ServerDIDString!!");
            return WiPN_ERROR_InvalidParameter;
        }
        int ServerPlusOne = SN_Count;
        // Per-server state uses the same 0, -1 and 1 meanings as in WiPN_QueryAll, again with one
        // extra trailing slot preset to 1.
        byte[] bSend = new byte[ServerPlusOne+1];
        Arrays.fill(bSend, (byte) 0);
        bSend[ServerPlusOne] = 1;
        int iPN_handle = -1;		//session handle
        mutex_SendTo.lock();
        try {
            System.out.println("WiPN_API_Send: get the mutex_SendTo lock!");
            short cntBusy = 0;
            int sn = 0;
            // Servers are tried in list order, with no random start.
            for (sn = 0; sn < ServerPlusOne; sn++) {
                if(1==bSend[sn])
                    continue;
                String cmdString = Cmd;
                //putting UTC to each API command
                cmdString += "UTCT=0x" + Long.toHexString(time_NDT(null)) + "&";
                System.out.println("WiPN_API_Send: " + cmdString);
                // A fresh UTCT field is appended on every attempt, so a retried send carries a new
                // timestamp and is encoded again.
                int cmdLength = cmdString.length();
                int cmdBufSize = cmdString.length()*2 + 3;
                byte[] cmdBuf = new byte[cmdBufSize];
                byte[] encCmdBuf;
                Arrays.fill(cmdBuf, (byte) 0);
                if((gWiPN_Key==null) || (gWiPN_Key.length()==0))
                {
                    encCmdBuf = cmdString.getBytes();
                }else{
                    System.out.println("WiPN_API_Send: WiPN_Key=****");
                    if(16!=gWiPN_Key.length()){
                        System.out.println("WiPN_API_Send: " + "Invalid WiPN Key!!");
                        // Returning from inside the try still runs the finally block, so the lock
                        // is released.
                        return WiPN_ERROR_InvalidParameter;
                    }
                    iPNStringEncDec.iPN_StringEnc(gWiPN_Key.getBytes(), cmdString.getBytes(), cmdBuf, cmdBufSize);
                    encCmdBuf = cmdBuf;
                    cmdLength = getValidLength(encCmdBuf);
                }
                System.out.println("WiPN_API_Send: send cmd to SN[" + sn + "]=" + _SN_DID[sn] + ", cmdSize=" + cmdLength + ", NDT_PPCS_SendTo ...");
                if (null == gNDTByServerString) {
                    ret = NDT_API.NDT_PPCS_SendTo(_SN_DID[sn], encCmdBuf, cmdLength, SendToMode);
                }else{
                    ret = NDT_API.NDT_PPCS_SendToByServer(_SN_DID[sn], encCmdBuf, cmdLength, SendToMode, gNDTByServerString, gNDTByAES128Key);
                }
                if (ret < 0) {
                    System.out.println("WiPN_API_Send: send cmd to SN[" + sn + "]=" + _SN_DID[sn] + " failed: ret=" + ret);
                    // A failure on a server already marked -1 gives it up. Otherwise -23 and -27
                    // are handled as in WiPN_QueryAll: up to 5 busy retries, or one resend. Other
                    // codes move on to the next server.
                    if (-1 != bSend[sn])
                    {
                        if(-23==ret)
                        {
                            if(5>cntBusy)
                            {
                                cntBusy++;
                                sn--;
                                continue;
                            }
                            bSend[sn] = 1;
                            cntBusy = 0;
                        }
                        else if(-27==ret)
                        {
                            bSend[sn] = -1;//resend
                            sn--;
                            cntBusy = 0;
                        }
                    }
                    else
                        bSend[sn] = 1;
                } else {
                    bSend[sn] = 1;
                    iPN_handle = ret;
                    break;
                }
            }
            // Only one receive is made, with no retry. Subscribe covers -36 and -3 by calling this
            // method again.
            if (iPN_handle >= 0) {
                int[] recvSize = new int[1];
                byte[] recvBuf = new byte[1024 + 256];
                Arrays.fill(recvBuf, (byte) 0);
                recvSize[0] = recvBuf.length;
                System.out.println("WiPN_API_Send: send cmd to SN[" + sn + "]=" + _SN_DID[sn] + " success! Handle=" + iPN_handle + ", NDT_PPCS_RecvFrom set Timeout:" + 6000 + " ms ...");
                if ((gWiPN_Key == null) || (gWiPN_Key.length() == 0)) {
                    ret = NDT_API.NDT_PPCS_RecvFrom(iPN_handle, ResultBuf, BufSize, 6000);
                } else {
                    ret = NDT_API.NDT_PPCS_RecvFrom(iPN_handle, recvBuf, recvSize, 6000);
                }
                // A negative receive code is returned as is; the caller's buffer may be untouched.
                if (ret < 0) {
                    System.out.println("WiPN_API_Send: NDT_PPCS_RecvFrom: SN[" + sn + "]=" + _SN_DID[sn] + ", ret=" + ret);
                } else {
                    if ((gWiPN_Key != null) && (gWiPN_Key.length() != 0)) {
                        iPNStringEncDec.iPN_StringDnc(gWiPN_Key.getBytes(), recvBuf, ResultBuf, BufSize[0]);
                        BufSize[0] =  getValidLength(ResultBuf);
                    }
                    System.out.println("WiPN_API_Send: From Server(Handle=" + iPN_handle + ",SN[" + sn + "]=" + _SN_DID[sn] + ",Size=" + BufSize[0] + "):" + getAvailableString(ResultBuf));
                }
            }
        }finally {
            mutex_SendTo.unlock();
            System.out.println("WiPN_API_Send: release the mutex_SendTo lock!");
        }
        // The session handle is closed only after the lock is released.
        if (iPN_handle >= 0) {
            NDT_API.NDT_PPCS_CloseHandle(iPN_handle);
            System.out.println("WiPN_API_Send: NDT_PPCS_CloseHandle(" + iPN_handle + ") done!");
        }
        return ret;
    }


    /**
     * Runs NDT network detection with a 3000 ms timeout, logs the LAN and WAN addresses, and
     * copies the server-hello flag into slot 0 of the caller's array, where 1 means the server
     * answered.
     */
    public void NetworkDetect(int[] ServerHelloAck) {
        System.out.println("------------------ NDT_NetInfo:-------------------");
        st_NDT_NetInfo info = new st_NDT_NetInfo();
        int timeout = 3000;
        NDT_API.NDT_PPCS_NetworkDetect(info, timeout);
        System.out.println("My Lan IP:" + info.getLanIP() + ",Port=" + info.getLanPort());
        System.out.println("My Wan IP:" + info.getWanIP() + ",Port=" + info.getWanPort());
        System.out.println("Server Hello Ack: " + ((1==info.bServerHelloAck)?"Yes":"No"));
        ServerHelloAck[0] = info.bServerHelloAck;
        if (info.bServerHelloAck == 0) {
            System.out.println("*** Warning!! CS didn't response!!");
        }
        System.out.println("--------------------------------------------------");
    }


    /**
     * Takes the text after the first "Subs=" up to the next '&' and stores it in gSubsString. For
     * example "Serv=a&Subs=2,SA&X=1&" gives "2,SA". subQuary calls it only after finding "Subs=".
     */
    public void getSubsString(String QSResultString) {
        if (QSResultString==null || QSResultString.length()==0) {
            System.out.println("in getSubsString: Invalid QSResultString parameter!!");
            return;
        }
        //"Serv=push.example:80&Subs=push.example:80&"
        String SubsString = QSResultString.substring(QSResultString.indexOf("Subs="));
        gSubsString = SubsString.substring(SubsString.indexOf("Subs=")+"Subs=".length(), SubsString.indexOf("&"));
        System.out.println("SubscribeServerString=" + gSubsString);
    }

    //取得NDT服务器UTC时间（s）
    public static long time_NDT(long[] p_time) {
        // The server time is read from the API version text: 8 hex digits starting 7 characters
        // after "UTCT", which skips "UTCT=0x". For example "UTCT=0x0000ABCD" yields 43981. The
        // same value is also written to p_time[0] when an array is given.
        String APIVer = NDT_API.NDT_PPCS_GetAPIVersion(null);
        int index = APIVer.indexOf("UTCT") + 7;
        String UTCString = APIVer.substring(index,index+8);
        long time = Long.parseLong(UTCString, 16);
        if(null!=p_time)
            p_time[0]= time;
        return time;
    }

    /**
     * Counts the bytes before the first zero. For example {65,66,0,67} gives 2, a buffer with no
     * zero gives its full length, and null or empty gives 0.
     */
    public static int getValidLength(byte[] bytes) {
        int index = 0;
        if (bytes == null || bytes.length == 0) {
            return index;
        }
        for (byte b : bytes) {
            if (b != 0) {
                index++;
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * Decodes the bytes before the first zero as UTF-8; for example {79,75,0,88} becomes "OK".
     * Both senders' callers use this to read reply text.
     */
    public static String getAvailableString(byte[] bytes) {
        int index = -1;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == 0) {
                index = i;
                break;
            }
        }
        try {
            return new String(bytes, 0, index, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
