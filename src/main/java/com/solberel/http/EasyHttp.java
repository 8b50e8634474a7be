/*
 * Sends the app's account, login and device-binding requests to the backend over one shared OkHttp
 * client and reports each outcome back to the caller. A request method fills a parameter map,
 * turns it into a request through one of the static builders (GET with a query string, or a JSON
 * body for POST, PUT and DELETE), and enqueues it on mClient, so its callbacks run on an OkHttp
 * background thread. Results come back in three ways: HANDLE_* codes sent to a caller-supplied
 * android Handler, an HttpCallback, or RX objects passed to MonitorxWrapper, mostly after posting
 * to the main looper. Several callbacks chain into further requests: queryHostStatus, queryHost
 * and unBindDevice can lead into bindDevice or deviceToHost, and bindDevice then pushes a config
 * command to the device. The login methods store the returned token in the singleton's mToken
 * through saveToken.
 */
package com.solberel.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.WakeupAndQuery;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.model.CommonInfo;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solberel.common.Constants.Constants;
import com.solberel.common.response.RX;
import com.solberel.common.response.ResponseCode;
import com.solberel.utils.DeviceNameGenerator;
import com.solberel.utils.HttpCallback;
import com.solberel.wrapper.MonitorxWrapper;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the shared client. The constructor is private, so callers must go through
 * getInstance, and every request made through that instance shares the same OkHttpClient.
 */
public class EasyHttp {
    /**
     * Message.what values for the Handler passed into the request methods. They mostly come in
     * success and failure pairs from 1001 upward, so a handler can switch on them to tell which
     * request finished and how.
     */
    public static final int HANDLE_LOGIN_SUCCESS = 1001;
    public static final int HANDLE_LOGIN_FAIL = 1002;
    public static final int HANDLE_LIST_SUCCESS = 1003;
    public static final int HANDLE_LIST_FAIL = 1004;
    public static final int HANDLE_QUERY_SUCESS = 1005;
    public static final int HANDLE_QUERY_FAIL = 1006;
    public static final int HANDLE_ADD_SUCCESS = 1007;
    public static final int HANDLE_ADD_FAIL = 1008;
    public static final int HANDLE_BIND_SUCCESS = 1009;
    public static final int HANDLE_BIND_FAIL = 1010;
    public static final int HANDLE_GET_IMAGE_CODE_SUCCESS = 1011;
    public static final int HANDLE_GET_IMAGE_CODE_FAILED = 1012;
    public static final int HANDLE_SMS_SUCCESS = 1013;
    public static final int HANDLE_SMS_FAILED = 1014;
    public static final int HANDLE_EMAIL_SUCCESS = 1015;
    public static final int HANDLE_EMAIL_FAILED = 1016;
    public static final int HANDLE_REGISTER_SUCCESS = 1017;
    public static final int HANDLE_REGISTER_FAILED = 1018;
    public static final int HANDLE_UNBIND_SUCCESS = 1019;
    public static final int HANDLE_TOKEN_EXPIRE = 1020;

    //扩展查询主人的code;
    public static final int HANDLE_QUERY_HOSTACCOUNT = 8001;

    /**
     * Built once in the constructor and reused by every request method here through newCall, so
     * connection pooling and any settings from EasyHttpClient apply to all calls alike.
     */
    protected OkHttpClient mClient;

    private static EasyHttp instance;
    /**
     * Lazily creates the instance. The outer null check skips the lock once the instance exists;
     * the inner check under the class lock stops two threads that both saw null from each building
     * a client.
     */
    public static EasyHttp getInstance()
    {
        if(instance == null)
        {
            synchronized (EasyHttp.class){
                if(instance == null){
                    instance = new EasyHttp();
                }
            }
        }
        return  instance;
    }
    private EasyHttp(){
        this.mClient = (new EasyHttpClient()).build();
    }
    /**
     * Sends params as a JSON PUT body to the area endpoint. The channel value is substituted for
     * the ChannelID placeholder in the path and also stays in the body. Results only reach the
     * log; the caller gets no message or callback.
     */
    public void setArea(final Map<String, Object> params) {


        // params must hold a non-null "channel" entry, otherwise toString throws
        // NullPointerException here, before any request is built or sent.
        String channelId=  params.get("channel").toString();
        String url =  HttpConst.Device.DEVICE_SETARE.replace("ChannelID",channelId);
        Request request = buildPutRequest(HttpConst.getUrl(url),params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("setArea ","setAreaThird fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Only a 200 status reads the body. string() consumes the response body, so it can
                // be read just once per response.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result=response.body().string();
                    Log.e("setArea ","区域框定设置返回成功  result:" + result);
                }else{
                    Log.e("setArea"," 区域框定设置返回成功，但是返回状态是失败的 ， response.code() =" + response.code());
                }
            }
        });
    }


    //登录;
    public void userLogin(final String username, final String password, final int order, final Handler handler) {
        // Login body fields. sn and mid are fixed values from HttpConst, and source is the literal
        // 1, so only the account and password differ between calls.
        Map<String, Object> params = new HashMap<>();
        params.put("account", username);
        params.put("pwd", password);
        params.put("sn", HttpConst.SN);
        params.put("source", 1);
        params.put("mid", HttpConst.WELTEREN_MID);
        String url = HttpConst.getUrl("/api/mgr/lite/v1/pinecone/login");
        Log.e("http_", "登录路径 :" + url+"  账号： "+username);
        // Each retry builds a fresh request from the same arguments, since a Request tied to a
        // failed call is not reused.
        Request request = buildPostJsonRequest(url, params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // order counts the retries left. Each IOException calls userLogin again with order
                // - 1, so order 3 allows up to four attempts in all. Once it reaches 0, a failure
                // sends HANDLE_LOGIN_FAIL to the handler. Only network failures retry; a non-200
                // HTTP status does not.
                if (order > 0) {
                    Log.i(Constants.TAG.TAG_INIT,"登录失败重试倒数第：" + order +"次");
                    int num = order - 1;
                    userLogin(username, password, num, handler);
                } else {
                    handler.sendEmptyMessage(HANDLE_LOGIN_FAIL);
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The HTTP status and the code field inside the JSON body are checked separately.
                // A 200 status with a body code other than "200" sends HANDLE_LOGIN_FAIL; a
                // non-200 status only logs and sends no message at all.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    String code = HttpDataUtils.getCode(result);
                    Log.e("http_", "userLogin code:" + code);
                    if ("200".equalsIgnoreCase(code)) {
                        // With body code "200" but an empty body, neither success nor failure is
                        // sent to the handler.
                        if (!TextUtils.isEmpty(result)) {
                            // The token is stored on this singleton and then also handed to the
                            // device layer as login_token. Both happen before
                            // HANDLE_LOGIN_SUCCESS, so the handler can rely on the token already
                            // being set when it reacts.
                            saveToken(result);  //保存token
                            String login_token = HttpDataUtils.getToken(result);
                            HashMap<String, String> tokenmap = new HashMap<String, String>();
                            tokenmap.put("login_token",login_token);
                            MonitorxWrapper.getInstance().getDeviceOperation().setAppConfig(tokenmap);  //设置 token
                            handler.sendEmptyMessage(HANDLE_LOGIN_SUCCESS);
                        }
                    } else {
                        handler.sendEmptyMessage(HANDLE_LOGIN_FAIL);
                    }
                } else {
                    Log.e("http_", "userLogin fail result:"+response.code());
                }
            }
        });
    }
    //第三方登陆;
    public void userLoginThird(final String account, final String sid, final Handler handler) {
        // The body carries only sn and the account under the key attr2.
        Map<String, Object> params = new HashMap<>();
        params.put("sn", HttpConst.SN);
        params.put("attr2", account);
        String url = HttpConst.getUrl(HttpConst.Account.LOGIN_VERIFY_THIRD);
        Request request = buildPostJsonRequest(url, params);

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "userLoginThird fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Here the body code is only logged, not checked. Any non-empty 200 response saves
                // the token and sends HANDLE_LOGIN_SUCCESS. Network failures and other statuses
                // only log, so the handler receives no failure message from this method.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "userLogin code:" + HttpDataUtils.getCode(result));
                    if (!TextUtils.isEmpty(result)) {
                        saveToken(result);
                        handler.sendEmptyMessage(HANDLE_LOGIN_SUCCESS);
                    }
                } else {
                    Log.e("http_", "userLoginThird fail result:"+response.code());
                }
            }
        });
    }


    /**
     * Fetches the server configuration with a plain GET. On a 200 body code it sets up the wakeup
     * server, stores the low-power did list, caches the wakeup address and finally tells the
     * wrapper with a SERVERPATH response holding the raw data string.
     */
    public void getServerPath(){
        String url = HttpConst.getUrl("/api/mgr/lite/v1/safe/config");
        Request request = buildGetRequest(url, null);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_","获取唤醒服务器地址失败，错误信息:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String result = response.body().string();
                    int code = HttpDataUtils.getCodeInt(result);
                    // The body code is parsed as an int and compared with 200. Any other code
                    // produces no log and no message; a network failure is only logged.
                    if (HttpURLConnection.HTTP_OK == code) {
                        final String data = HttpDataUtils.getData(result);
                        try {
                            // If data is not a JSON object, the JSONException skips every step
                            // below, so nothing is initialised, cached or sent.
                            JSONObject item = new JSONObject(data);
                            // optString gives an empty string when the key is missing, so
                            // initServerInfo and the cache then receive "" rather than null.
                            String xrsWakeupServer = item.optString("xrsWakeupServer");

                            Log.i("http_"," 前置设置=> WakeupAndQuery.initServerInfo(xrsWakeupServer):" +xrsWakeupServer);

                            // optJSONArray returns null both when the key is missing and when its
                            // value is not an array; either case is treated as an empty list.
                            JSONArray lowPowerFlowListAll = item.optJSONArray("lowPowerFlowListAll");
                            if (lowPowerFlowListAll == null) {
                                lowPowerFlowListAll = new JSONArray();
                            }
                            // The wakeup server is initialised before the low-power list is set
                            // and before the SERVERPATH message goes out, so listeners of that
                            // message see both already configured.
                            WakeupAndQuery.initServerInfo(xrsWakeupServer);

                            List<String> args = new ArrayList<>();

                            // A response with no "lowPowerFlowListAll" array is read as an empty
                            // list above, so the low-power list, the cache entry and the
                            // SERVERPATH message still follow.
                            for (int i=0;Objects.requireNonNull(lowPowerFlowListAll).length()>i;i++){
                                args.add(lowPowerFlowListAll.getString(i));
                            }

                            Log.i("http_"," 前置设置=> DevicesManage.getInstance().setLowPowerDidList(args):" +lowPowerFlowListAll.toString());
                            //获取低功耗的did集合
                            DevicesManage.getInstance().setLowPowerDidList(args);

                            // The same address is also cached under the key "xrsWakeupServer", so
                            // it can be read later without repeating this request.
                            MonitorxWrapper.getInstance().getMxCache().cacheContent("xrsWakeupServer",xrsWakeupServer);
                            // A Handler on the main looper moves the RX dispatch off the OkHttp
                            // thread; the data string is final so the Runnable can capture it.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // CommonInfo gets null as its first argument and the raw data
                                    // JSON as its second; listeners parse the configuration
                                    // themselves.
                                    RX<CommonInfo> rx = RX.customResponse(
                                            ResponseCode.SERVERPATH.getCode(),
                                            new CommonInfo(null,data) ,
                                            ResponseCode.SERVERPATH.getDesc());
                                    MonitorxWrapper.getInstance().sendMessage(rx);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    //获取设备列表
    public void getDeviceList(final Handler handler) {
        Map<String, Object> params = new HashMap<>();
        String url = HttpConst.getUrl(HttpConst.Device.GET_DEVICE_LIST);
        // GET with no query parameters: buildGetUrl returns the URL unchanged for a null map.
        Request request = buildGetRequest(url, null);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "getDeviceList fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "getDeviceList:" + result);
                    // Only a non-empty 200 response whose body code is "200" reaches the handler.
                    // Other outcomes only log or send nothing.
                    if (!TextUtils.isEmpty(result)) {
                        String code = HttpDataUtils.getCode(result);
                        String data = HttpDataUtils.getData(result);
                        if ("200".equals(code)) {
                            // message.obj carries the unparsed data string, so the handler has to
                            // turn it into a device list itself. sendMessage delivers it on the
                            // handler's own thread.
                            Message message = Message.obtain();
                            message.obj = data;
                            message.what = HANDLE_LIST_SUCCESS;
                            handler.sendMessage(message);
                        }
                    }
                } else {
                    Log.e("http_", "getDeviceList fail result:"+response.code());
                }
            }

        });
    }



    /**
     * Posts the share parameters as a JSON body. All outcomes, including parse errors of the data
     * field, only appear in the log.
     */
    public void confirmDeviceShareQR(Map<String, Object> params) {
        String url = HttpConst.getUrl(HttpConst.Device.DEVICE_SHEARE_QRCODE);
        Log.i("monitorx-share",url);
        Request request = buildPostJsonRequest(url, params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("monitorx-share", "二维码分享设备，调用后台信息失败！");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String result = response.body().string();
                    int code = HttpDataUtils.getCodeInt(result);
                    if (HttpURLConnection.HTTP_OK == code) {
                        final String data = HttpDataUtils.getData(result);
                        try {
                            JSONObject item = new JSONObject(data);
                            String status = item.optString("status");
                            String did = item.optString("did");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("monitorx-share", "confirmDeviceShareQR 返回数据失败，状态码：" + response.code());
                    }
                } else {
                    Log.e("monitorx-share", "confirmDeviceShareQR fail result :"+response.code());
                }
            }
        });
    }


    /**
     * 获取设备鉴权码
     */
    public void getDeviceEncrypt(final String did, final HttpCallback callback) {
        // did and sn are appended to the URL as query parameters of a GET.
        Map<String, Object> params = new HashMap<>();
        params.put("did", did);
        params.put("sn", HttpConst.SN);

        String url = HttpConst.getUrl(HttpConst.Device.DEVICE_ENCRYPT);
        Request request = buildGetRequest(url, params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "获取设备鉴权码   onFailure :" + e.toString());
                if (callback != null) {
                    callback.onFailure("网络请求失败  onFailure ：" + e.getMessage());
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                Log.e("http_", "获取设备鉴权码 onResponse  ====1====== "+did+"状态码:"+response.code());
                // With a null callback the response is only logged.
                if (callback != null) {
                    // On a 200 status the whole raw body string is passed to onSuccess, not a
                    // field extracted from it, so the callback must parse it itself.
                    if (HttpURLConnection.HTTP_OK == response.code()) {

                        if (response.isSuccessful() && response.body()!=null){

                            String encrypt = response.body().string();

                            callback.onSuccess(encrypt);
                            Log.e("http_", "获取设备鉴权码 onResponse  ====2 成功====== "+did+"状态码:"+response.code());

                        }else {

                            Log.e("http_", "获取设备鉴权码 onResponse  ====3  *成功====== "+did+"状态码:");
                            callback.onSuccess(response.body().string());

                        }

                    } else {
                        // For a non-200 status the body goes to the log and the callback is not
                        // invoked.
                        Log.e("http_", "获取设备鉴权码 ====4======" + did+"--错误:"+response.body().string());
                    }
                }
            }
        });
    }

    /**
     *  设备绑定  封装到  HTTP
     */
    public void encryptToHostByEncrypt(final P2PDevice device, final short receiveSeg, final HttpCallback callback) {
        // The body carries the device's did and username, a freshly generated alias, an empty pwd
        // and the literal dtype 1.
        Map<String, Object> params = new HashMap<>();
        params.put("did", device.did);
        params.put("sn", HttpConst.SN);
        params.put("dtype", 1);
        params.put("alias", DeviceNameGenerator.generateDeviceName());
        params.put("username", device.getUsername());
        params.put("pwd", "");
        // receiveSeg picks which encrypt value is sent. Equal to newS sends newEncrypt; equal to
        // oldS sends oldEncrypt. If both match, newS wins; if neither matches, the body has no
        // encrypt field.
        if (device.newS == receiveSeg){
            params.put("encrypt", device.newEncrypt);
        }else if(device.oldS == receiveSeg){
            params.put("encrypt", device.oldEncrypt);
        }
        Log.e("RET_AUTHV2 ", " ====调用接口参数 did：" + device.did);
        Request request = buildPostJsonRequest(HttpConst.getUrl(HttpConst.Device.ENCRYPT_TO_HOST), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

                Log.e("RET_AUTHV2 ", " ====接口失败 ，返回信息为：" + e.getMessage());
                 // callback is used without a null check here, so it must be non-null. The failure
                 // is reported before the status field is marked.
                 callback.onFailure(e.getMessage());
                 // Uses the same newS and oldS test as the request, so the status marked is the
                 // one for the encrypt value that was sent. "2" is written after a network
                 // failure.
                 if (device.newS == receiveSeg){
                     device.newEncryptStatus  = "2";
                 }else if(device.oldS == receiveSeg){
                     device.oldEncryptStatus  = "2";
                 }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // A 200 status counts as success: the callback gets the raw body, and the matching
                // encrypt status becomes "1". Any other status is reported as a failure and marks
                // it "2".
                String result = response.body().string();
                Log.i("RET_AUTHV2 ", " ====接口成功 ，返回信息为：" + result);
                if (HttpURLConnection.HTTP_OK != response.code()) {
                    callback.onFailure(result);
                    if (device.newS == receiveSeg){
                        device.newEncryptStatus  = "2";
                    }else if(device.oldS == receiveSeg){
                        device.oldEncryptStatus  = "2";
                    }
                    return;
                }
                // onSuccess runs before the status is set to "1", so code inside the callback that
                // reads the status still sees its earlier value.
                callback.onSuccess(result);
                if (device.newS == receiveSeg){
                    device.newEncryptStatus  = "1";
                }else if(device.oldS == receiveSeg){
                    device.oldEncryptStatus  = "1";
                }
            }
        });

    }

    /**
     * Queries the host status of a did with a GET and only logs which of three status branches it
     * falls into.
     */
    public void findHostMaster(final String did, final HttpCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("did", did);
        String url = HttpConst.getUrl("/api/mgr/lite/v1/safe/get-device-host-status");
        Request request = buildGetRequest(url, params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "queryHostStatus fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String result = response.body().string();
                    Log.e("http_", "查询主人   返回数据:" + result);
                    int code = HttpDataUtils.getCodeInt(result);
                    if (HttpURLConnection.HTTP_OK == code) {
                        String data = HttpDataUtils.getData(result);
                        // status starts as "", so a data field that is not JSON falls through to
                        // the last branch.
                        String status = "";
                        try {
                            JSONObject item = new JSONObject(data);
                            status = item.optString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ("4".equals(status)){
                            Log.e("http_",did+" 444 是当前用户  查询主人   result:" + result);
                        }else if ("3".equals(status)){
                            Log.e("http_","  33333  查询主人 开始绑定设备,设备信息:"+did);
                        }else{
                            Log.e("http_","  5555 查询主人   开始绑定设备,设备信息:"+did);
                        }
                    }else{
                        Log.e("http_","查询主人  返回数据不为200 result:" + result);
                    }
                }
            }
        });
    }

    /**
     * 查询设备绑定状态
     */
    public void queryHostStatus(final P2PDevice dev, final Handler handler) {
        // Queries the same endpoint as findHostMaster, but as a PUT with a JSON body instead of a
        // GET query, and acts on the status it gets back.
        Map<String, Object> params = new HashMap<>();
        params.put("did", dev.did);
        String url = HttpConst.getUrl("/api/mgr/lite/v1/safe/get-device-host-status");
        Request request = buildPutRequest(url, params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "queryHostStatus fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String result = response.body().string();
                    Log.e("http_", "queryHostStatus result:" + result);
                    int code = HttpDataUtils.getCodeInt(result);
                    if (HttpURLConnection.HTTP_OK == code) {
                        String data = HttpDataUtils.getData(result);
                        String status = "";
                        try {
                            JSONObject item = new JSONObject(data);
                            status = item.optString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Status "4" passes the device and its attr1 to verificationV2 with role
                        // OWN. Status "3" goes on to bindDevice. Any other value, including ""
                        // after a parse error, sends HANDLE_ADD_FAIL with the device and also
                        // posts an RX failure to the main thread.
                        if ("4".equals(status)){
                            DevicesManage.getInstance().verificationV2(dev.did, dev.getUsername(), dev.getPassword(), dev.getAttr1(), "OWN");
                        }else if ("3".equals(status)){
                            Log.e("http_","queryHostStatus 开始绑定设备,设备信息:"+dev.toString());
                            if (dev != null){
                                bindDevice(dev, handler);
                            }

                        }else{
                            //设备已有主人,请手动复位后连接
                            Message message = Message.obtain();
                            message.obj = dev;
                            message.what = HANDLE_ADD_FAIL;
                            handler.sendMessage(message);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MonitorxWrapper.getInstance().sendMessage(RX.fail("设备已有主人,请手动复位后连接"));
                                }
                            });


                        }
                    } else {
                        // Body codes 2309 and 2308 post a HANDLE_TOKEN_EXPIRE response to the
                        // wrapper on the main thread. Other non-200 body codes send nothing.
                        if (code == 2309 || code == 2308){
                            //Token失效，重新登录;
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MonitorxWrapper.getInstance().sendMessage(RX.customResponse(
                                            ResponseCode.HANDLE_TOKEN_EXPIRE.getCode(),
                                            "",
                                            ResponseCode.HANDLE_TOKEN_EXPIRE.getDesc()));
                                }
                            });

                        }
                    }
                } else {
                    // A non-200 HTTP status only logs; neither the handler nor the wrapper hears
                    // of it.
                    Log.e("http_", "queryHostStatus fail result:" + response.code());
                }
            }
        });
    }


    /**
     * 删除设备
     */
    public void deviceDelete(final P2PDevice dev, final Handler handler) {
        // Deletion is keyed by the device's id field together with sn, sent in a JSON DELETE body.
        // The success message carries the did instead.
        Map<String, Object> params = new HashMap<>();
        params.put("id", dev.id);
        params.put("sn", HttpConst.SN);

        String url = HttpConst.getUrl(HttpConst.Device.DEVICE_DELETE);

        Request request = buildDeleteRequest(url, params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "删除设备请求失败:" + e.toString());
                // Network failures are reported through the wrapper on the main thread, not
                // through the handler.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MonitorxWrapper.getInstance().sendMessage(RX.fail( "删除设备失败，请重试"));
                    }
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Success here depends only on the 200 status; the body is not parsed, and a 200
                // status sends HANDLE_UNBIND_SUCCESS with the device's did.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String result = response.body().toString();
                    Message message = Message.obtain();
                    message.obj = dev.did;
                    message.what = HANDLE_UNBIND_SUCCESS;
                    handler.sendMessage(message);
                } else {
                    Log.e("http_", "删除设备请求返回码错误");
                    // The failure text matches the network-failure case, so the user sees the same
                    // prompt either way.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MonitorxWrapper.getInstance().sendMessage(RX.fail( "删除设备失败，请重试"));
                        }
                    });
                }
            }
        });
    }


    /**
     * 解绑设备-1
     */
    public void onlyUnBindDevice(final P2PDevice dev, final Handler handler) {

        // Builds the same unbind request as unBindDevice from did and sCode, but stops after the
        // unbind instead of binding again.
        Map<String, Object> params = new HashMap<>();
        params.put("did", dev.did);
        params.put("sCode", dev.sCode);

        Request request = buildPostJsonRequest(HttpConst.getUrl(HttpConst.Device.DEVICE_UNBIND), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "unBindDevice fail result:" + e.toString());

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The unbind success message is sent only for a 200 status. Other statuses and a
                // network failure only log.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    Message message = Message.obtain();
                    message.obj = dev.did;
                    message.what = HANDLE_UNBIND_SUCCESS;
                    handler.sendMessage(message);
                } else {
                    Log.e("http_", "unBindDevice fail result:" + response.code());
                }

            }
        });
    }


    /**
     * Unbind followed by a fresh bind. A 200 status chains straight into bindDevice with the same
     * device and handler, so a successful run ends in bindDevice's messages rather than
     * HANDLE_UNBIND_SUCCESS.
     */
    public void unBindDevice(final P2PDevice dev, final Handler handler) {
        Map<String, Object> params = new HashMap<>();
        params.put("did", dev.did);
        params.put("sCode", dev.sCode);
        Log.e("http_", " 解绑参数  unBindDevice did:" + dev.did);

        Request request = buildPostJsonRequest(HttpConst.getUrl(HttpConst.Device.DEVICE_UNBIND), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "解绑结果失败----unBindDevice fail result:" + e.toString());
                // A network failure posts an RX failure to the main thread telling the user to
                // reset the device and retry.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MonitorxWrapper.getInstance().sendMessage(RX.fail("设备解绑失败，请复位设备后重试"));
                    }
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String result = response.body().string();
                    Log.e("http_", " 解绑结果1 下一步绑定  unBindDevice result:" + result);
                    // No body code is checked before the bind, only the HTTP status.
                    bindDevice(dev, handler);
                } else {
                    String result = response.body().string();
                    Log.e("http_", " 解绑结果2 无下一步 unBindDevice fail result:" + response.code()+"  body:"+result);
                    // On a non-200 status the body's data field becomes the failure text sent with
                    // the UNBIND_DEVICE code. It is held in a final local so the Runnable, which
                    // runs later on the main thread, can capture it.
                    final String data = HttpDataUtils.getData(result);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MonitorxWrapper.getInstance().sendMessage(RX.fail(
                                    ResponseCode.UNBIND_DEVICE.getCode(),
                                    data                                    ));
                        }
                    });

                }
            }
        });
    }

    /**
     * 绑定设备
     *
     * @param dev
     * @param handler
     */
    public void bindDevice(final P2PDevice dev, final Handler handler) {
        // Bind body fields: dtype is sent empty, a new alias is generated on each call, and
        // username and password come from the device object.
        Map<String, Object> params = new HashMap<>();
        params.put("sn", HttpConst.SN);
        params.put("did", dev.did);
        params.put("dtype", "");
        params.put("alias", DeviceNameGenerator.generateDeviceName());
        params.put("username", dev.username);
        params.put("pwd", dev.password);
        Log.e("http_", " 绑定参数  bindDevice did-->:" + dev.did);

        Request request = buildPostJsonRequest(HttpConst.getUrl(HttpConst.Device.DEVICE_BIND), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "绑定结果  失败 bindDevice fail result:" + e.toString());
                // A network failure posts the generic "device add failed" RX failure to the main
                // thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MonitorxWrapper.getInstance().sendMessage(RX.fail( "设备添加失败"));
                    }
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String result = response.body().string();
                    Log.e("http_", "绑定结果  bindDevice code:" + HttpDataUtils.getCode(result));
                    String data = HttpDataUtils.getData(result);
                    String properties = HttpDataUtils.getProperties(result);
                    // bound starts from the body code and is cleared below if parsing fails, so a
                    // single check further down covers both kinds of failure.
                    boolean bound = "200".equals(HttpDataUtils.getCode(result));
                    if (bound) {
                        try {
                            // sCode and encrypt come from data; role, dType and account come from
                            // properties; attr3 is reset to "0". getString throws on any missing
                            // key, so one absent field fails the whole bind even though fields
                            // assigned before it stay set on dev.
                            JSONObject item = new JSONObject(data);
                            JSONObject item2 = new JSONObject(properties);
                            dev.sCode = item.getString("sCode");
                            dev.attr1 =  item.getString("encrypt");
                            dev.host = item2.getString("role");
                            dev.dtype = item2.getString("dType");
                            dev.account = item2.getString("account");
                            dev.attr3 = "0";
                        } catch (JSONException e) {
                            bound = false;
                            Log.e("http_", "绑定结果  bindDevice result:" + e.getMessage());
                        }
                    }
                    // Failure posts the same RX message as a network failure and returns, so
                    // neither the handler message nor the device command goes out.
                    if (!bound) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MonitorxWrapper.getInstance().sendMessage(RX.fail( "设备添加失败"));
                            }
                        });
                        return;
                    }
                    // HANDLE_BIND_SUCCESS is sent only when the body code is 200 and the parsing
                    // above succeeded.
                    Message message = Message.obtain();
                    // The handler receives the updated device with its new sCode, encrypt, role,
                    // type and account.
                    message.obj = dev;
                    message.what = HANDLE_BIND_SUCCESS;
                    handler.sendMessage(message);
                     //推送消息给设备:
                    String d = "PUT /System/DeviceBindConfig" + "\r\n\r\n" + HttpDataUtils.getBindConfig(dev.sCode);
                    DevicesManage.getInstance().cmd902(dev.did,d,"");

                } else {
                    // A non-200 status only logs; no RX failure is posted here.
                    Log.e("http_", "绑定结果 请求成功返回状态错误 bindDevice fail result:" + response.code());
                }
            }
        });
    }



    //绑定设备的鉴权码;
    public void deviceToHost(final P2PDevice dev, final Handler handler){
        // Requests an encrypt code for the device with sn and did in a JSON POST body.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sn", HttpConst.SN);
        params.put("did", dev.did);

        String url = HttpConst.getUrl("/api/safe/device-to-host");

        Request request = buildPostJsonRequest(url,params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_","只支持分享的 设备绑定失败！错误信息是："+ e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK){
                    String result = response.body().string();
                    if (!TextUtils.isEmpty(result)){
                        String code = HttpDataUtils.getCode(result);
                        String encrypt = HttpDataUtils.getData(result);//返回鉴权码
                        String errorMsg = HttpDataUtils.getErrorMsg(result);
                        // The data field is stored in attr1 before the code is checked, so attr1
                        // changes even when the code is not "200".
                        dev.setAttr1(encrypt);
                        // Code "200" runs verificationV2 with the new attr1 as OWN. Any other code
                        // sends a BINDDEVICEFAIL RX carrying the device, straight from the OkHttp
                        // thread rather than posted to the main looper.
                        if ("200".equals(code)){
                            DevicesManage.getInstance().verificationV2(dev.did,dev.username,dev.password,dev.attr1,"OWN");
                        }else{
                            RX<P2PDevice> rx = RX.customResponse(ResponseCode.BINDDEVICEFAIL.getCode(),dev,ResponseCode.BINDDEVICEFAIL.getDesc());
                            MonitorxWrapper.getInstance().sendMessage(rx);
                        }
                    }
                }
            }
        });
    }

    //当绑定设备时提示 ，该设备已有主人，查询主人信息;
    public void queryHost(final P2PDevice device,final Handler handler,int codeNumber){
        // Checks whether the device already has a host account. codeNumber picks the follow-up
        // when it has none: 0 runs deviceToHost, any other value runs bindDevice.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("did", device.did);
        String url = HttpConst.getUrl(HttpConst.Device.QUERY_HOST);
        Request request = buildGetRequest(url,params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "queryHost fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK){
                    String result = response.body().string();
                    Log.e("http_", "queryHost:" + result);
                    if (!TextUtils.isEmpty(result)){
                        String errorCode = HttpDataUtils.getCode(result);
                        String data =  HttpDataUtils.getData(result);
                        String account = "";
                        int code = -1;
                        try {
                            code = Integer.parseInt(errorCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // data that is empty or the literal string "null" is not parsed, which
                        // leaves account empty and leads to the bind path.
                        if (!TextUtils.isEmpty(data) && !TextUtils.equals(data,"null")){
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                account = jsonObject.optString("account");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A non-empty account other than "null" means a host is on record, and the
                        // raw data goes to the handler as HANDLE_QUERY_HOSTACCOUNT. For example,
                        // data {"account":"a"} stops here, while data "null" goes on to bind.
                        if (!TextUtils.isEmpty(account)&& !"null".equals(account)){//已经绑定;
                            Message message = Message.obtain();
                            message.obj = data;
                            message.what = HANDLE_QUERY_HOSTACCOUNT;
                            handler.sendMessage(message);
                        }else{//可以进行绑定流程;
                            //绑定设备;
                            if (codeNumber ==0){
                                deviceToHost(device,handler);
                            }else{
                                bindDevice(device,handler);
                            }

                        }
                    }
                }else{
                    Log.e("http_", "queryHost fail result:" + response.code());
                }
            }
        });
    }

    //添加设备到平台
    public void addDevice(final Handler handler, final String did, final String username, final String pwd, String sCode) {

        // Body fields: sn, did, username, pwd and a freshly generated alias.
        Map<String, Object> params = new HashMap<>();
        params.put("sn", HttpConst.SN);
        params.put("did", did);
        params.put("username", username);
        params.put("pwd", pwd);
        params.put("alias", DeviceNameGenerator.generateDeviceName());

        Request request = buildPostJsonRequest(HttpConst.getUrl(HttpConst.Device.ADD_DEVICE), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "addDevice fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "addDevice:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        int code = -1;
                        String errorCode = HttpDataUtils.getCode(result);
                        String data = HttpDataUtils.getData(result);
                        try {
                            // A missing or non-numeric body code makes parseInt throw, so code
                            // stays -1 and no message is sent.
                            code = Integer.parseInt(errorCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (code == 200) {
                            // The device sent with HANDLE_ADD_SUCCESS is built from the call
                            // arguments, not from the response data. Its alias is the one
                            // generated for this request, read back from params, so it matches
                            // what the server received.
                            P2PDevice dev = new P2PDevice();
                            dev.did = did;
                            dev.username = username;
                            dev.password = pwd;
                            dev.alias = params.get("alias").toString();

                            Message message = Message.obtain();
                            message.obj = dev;
                            message.what = HANDLE_ADD_SUCCESS;
                            handler.sendMessage(message);
                        }
                    }
                }else {
                    Log.e("http_", "addDevice fail result:" + response.code());
                }
            }
        });
    }

    /**
     * PUT with the map serialised as a UTF-8 JSON body. Used by setArea and queryHostStatus.
     */
    public static Request buildPutRequest(String url, Map<String, Object> params) {
        String json = mapToJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return new Request.Builder().url(url).put(body).build();
    }

    //DELETE
    public static Request buildDeleteRequest(String url, Map<String, Object> params) {
        // DELETE with the same JSON body form as buildPutRequest. OkHttp allows a body on DELETE,
        // so the parameters travel in the body rather than in the URL.
        String json = mapToJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return new Request.Builder().url(url).delete(body).build();
    }

    private static String mapToJson(Map<String, Object> reqparams) {
        // Gson serialises the map's keys and values as a JSON object; a null map becomes the text
        // "null".
        return new Gson().toJson(reqparams);
    }


    public static Request buildGetRequest(String url, Map<String, Object> params) {
        // The parameters go into the URL, so a GET built here never carries a body.
        String httpurl = buildGetUrl(url, params);
        return new Request.Builder().url(httpurl).get().build();
    }

    /**
     * Appends params as key=value pairs in the map's iteration order. For example, "u" with
     * {did=abc, sn=5} becomes "u?did=abc&sn=5" (or the reverse order, since a HashMap has no fixed
     * order).
     */
    public static String buildGetUrl(String url, Map<String, Object> params) {
        // An empty or null URL returns null, and a null or empty map returns the URL as is,
        // without a "?".
        if (TextUtils.isEmpty(url))
            return null;
        if (params == null || params.isEmpty())
            return url;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url).append("?");
        String value = "";
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            value = getValue(entry.getValue());
            stringBuilder.append(entry.getKey()).append("=")
                    .append(value).append("&");
        }
        String httpurl = stringBuilder.toString();
        // Every pair ends with "&", so dropping the last character removes the trailing one:
        // "u?did=abc&" becomes "u?did=abc".
        return httpurl.substring(0, httpurl.length() - 1);
    }

    public static String getValue(Object object) {
        // A null value becomes an empty string, giving "key=" in the URL; other values use
        // String.valueOf, so 1 becomes "1".
        return object == null ? "" : String.valueOf(object);
    }

    /**
     * Serialises the map with Gson into a JSON POST body. The media type names no charset, so
     * OkHttp encodes the string as UTF-8.
     */
    public static Request buildPostJsonRequest(String url, Map<String, Object> reqparams) {
        Gson gson = new GsonBuilder().create();
        String data = gson.toJson(reqparams);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        return new Request.Builder().url(url).post(body).build();
    }

    /**
     * Token from the last successful login; written only through setToken, which saveToken calls
     * after a login.
     */
    private String mToken;
    public String getToken() {
        // Callers get "" instead of null when no token has been stored yet.
        if (TextUtils.isEmpty(mToken)) {
            return "";
        } else {
            return mToken;
        }
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Static so the login callbacks can store the token on the singleton. An empty token leaves
     * any earlier token in place instead of clearing it.
     */
    public static void saveToken(String result) {
        String token = HttpDataUtils.getToken(result);
        if (!TextUtils.isEmpty(token)) {
            getInstance().setToken(token);
        }
    }

    /**
     * Requests an image code for the given uuid with a GET query.
     */
    public void getImageCode(String uuid, final Handler handler) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        Request request = buildGetRequest(HttpConst.getUrl(HttpConst.Account.GET_IMAGE_CODE), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "getImageCode fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "getImageCode:" + result);
                    String code = HttpDataUtils.getCode(result);
                    String data = HttpDataUtils.getData(result);
                    Message message = null;
                    // Success needs body code "200" and non-empty data, which is then passed as
                    // obj. Otherwise the failure message carries the error text, or a null obj
                    // when that text is empty. Network failures and non-200 statuses send nothing.
                    if ("200".equalsIgnoreCase(code) && !data.isEmpty()) {
                        message = handler.obtainMessage();
                        message.what = HANDLE_GET_IMAGE_CODE_SUCCESS;
                        message.obj = data;
                        handler.sendMessage(message);
                    } else {
                        String msg = HttpDataUtils.getErrorMsg(result);
                        message = handler.obtainMessage();
                        message.what = HANDLE_GET_IMAGE_CODE_FAILED;
                        if (!TextUtils.isEmpty(msg)) {
                            message.obj = msg;
                        }
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Requests an email code. mode is a fixed value and type comes from the caller.
     */
    public void sendCode(String email,int type,final Handler handler) {
        Map<String, Object> params = new HashMap<>();
        params.put("sn", HttpConst.SN);
        params.put("email", email);
        params.put("mode","drrui");
        params.put("type",type);
        Request request = buildPostJsonRequest(HttpConst.getUrl("/api/mgr/lite/v1/send-email"), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "send sms fail result:" + e.toString());
                // Unlike the registration methods, a network failure here does reach the handler,
                // as HANDLE_EMAIL_FAILED with no obj.
                handler.sendEmptyMessage(HANDLE_EMAIL_FAILED);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "sms :" + result);
                    String code = HttpDataUtils.getCode(result);
                    // A body code other than "200" sends HANDLE_EMAIL_FAILED with the server's
                    // error text as obj; a non-200 HTTP status sends nothing.
                    if ("200".equalsIgnoreCase(code)) {
                        handler.sendEmptyMessage(HANDLE_EMAIL_SUCCESS);
                    } else {
                        Message message = handler.obtainMessage();
                        String msg = HttpDataUtils.getErrorMsg(result);
                        message.what = HANDLE_EMAIL_FAILED;
                        message.obj = msg;
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Requests an SMS code. The image code and uuid from the caller go in the body, with signType
     * 1 and areaCode 0 as fixed values.
     */
    public void sendSms(final String uuid, String phone, String imgcode,int sendType, final Handler handler) {
        Map<String, Object> params = new HashMap<>();
        params.put("sn", HttpConst.SN);
        params.put("phone", phone);
        params.put("imgCode", imgcode);
        params.put("sendType", sendType);
        params.put("signType",1);
        params.put("uuid", uuid);
        params.put("areaCode", 0);
        Request request = buildPostJsonRequest(HttpConst.getUrl("/api/mgr/lite/v1/send-sms"), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "send sms fail result:" + e.toString());
                // A network failure sends HANDLE_SMS_FAILED without obj, while a body error below
                // adds the error text, so handlers must allow a null obj.
                handler.sendEmptyMessage(HANDLE_SMS_FAILED);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "sms :" + result);
                    String code = HttpDataUtils.getCode(result);
                    if ("200".equalsIgnoreCase(code)) {
                        handler.sendEmptyMessage(HANDLE_SMS_SUCCESS);
                    } else {
                        Message message = handler.obtainMessage();
                        String msg = HttpDataUtils.getErrorMsg(result);
                        message.what = HANDLE_SMS_FAILED;
                        message.obj = msg;
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }




    //注册
    public void registerEmail(String email, String code, String password, final Handler handler) {
        // Email registration. The same password fills both pwd and confirmPwd, so the confirmation
        // always matches; source is the literal 1.
        Map<String, Object> params = new HashMap<>();
        params.put("sn", HttpConst.SN);
        params.put("account", email);
        params.put("source", 1);
        params.put("emailCode", code);
        params.put("pwd", password);
        params.put("confirmPwd", password);
        Request request = buildPostJsonRequest(HttpConst.getUrl("/api/mgr/lite/v1/user-enroll-email"), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // A network failure only logs, so the handler receives neither registration
                // message.
                Log.e("http_", "register fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "userRegister:" + result);
                    String code = HttpDataUtils.getCode(result);
                    if ("200".equalsIgnoreCase(code)) {
                        handler.sendEmptyMessage(HANDLE_REGISTER_SUCCESS);
                    } else {
                        Message message = handler.obtainMessage();
                        String msg = HttpDataUtils.getErrorMsg(result);
                        message.what = HANDLE_REGISTER_FAILED;
                        message.obj = msg;
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }

    //注册
    public void registerPhone(final String account, String code, String password, final Handler handler) {
        // Phone registration uses other field names than the email form (phone, code, password)
        // and a fixed areaCode of 0, but handles the result in the same way: body code "200" sends
        // HANDLE_REGISTER_SUCCESS, other codes send the error text.
        Map<String, Object> params = new HashMap<>();
        params.put("sn", HttpConst.SN);
        params.put("phone", account);
        params.put("code", code);
        params.put("password", password);
        params.put("areaCode", 0);
        Request request = buildPostJsonRequest(HttpConst.getUrl("/api/mgr/lite/v1/user-enroll"), params);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("http_", "register fail result:" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.e("http_", "userRegister:" + result);
                    String code = HttpDataUtils.getCode(result);
                    if ("200".equalsIgnoreCase(code)) {
                        handler.sendEmptyMessage(HANDLE_REGISTER_SUCCESS);
                    } else {
                        Message message = handler.obtainMessage();
                        String msg = HttpDataUtils.getErrorMsg(result);
                        message.what = HANDLE_REGISTER_FAILED;
                        message.obj = msg;
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }

}
