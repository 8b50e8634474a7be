/*
 * Holds process-wide login and object-storage state as static fields and talks to the backend over
 * HTTP. getLoginToken posts credentials synchronously and returns a decrypted session token,
 * choosing third-party or password login by whether account is set. Both obs_auth variants fetch
 * storage credentials asynchronously on the shared okHttpClient, build the single static obsClient
 * and fill OBS_endPoint and OBS_bucket. Every request URL starts with AppConfig.baseUrl, and each
 * method returns without sending anything while that is empty, so it must be set first.
 */
package com.welteren.gcd10000.core.entity;

import android.text.TextUtils;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsInitListener;
import com.welteren.gcd10000.core.recording.TokenCrypto;
import com.welteren.gcd10000.core.recording.ObsResponseParser;
import com.welteren.gcd10000.core.recording.TokenInterceptor;
import com.welteren.gcd10000.core.device.AppConfig;
import com.obs.services.ObsClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ObsOkhttpManager {
    public static String fomalStoreDomainUrl="";
    public static String fomalSaleDomainUrl="";
    public static String testIpStoreUrl="";
    public static String testIpObsUrl="";
    /**
     * When non-empty, switches getLoginToken to third-party login and becomes the prefix of the
     * token decryption key; when empty, userName is used as that prefix instead.
     */
    public static String account="";
    public static String passwd="";
    public static String userName = "";
    public static String erpSn="";
    /**
     * Appended to account or userName to form the key that decrypts the login token header.
     */
    public static final String OBS_KEY="OBS_KEY_PLACEHOLDER";
    public static String token="";
    public static String OBS_ak="";
    public static String OBS_sk="";
    public static String OBS_endPoint="";
    public static String OBS_bucket="";

    /**
     * Shared client with 10-second connect and read timeouts and a TokenInterceptor on every call;
     * both obs_auth variants use it, getLoginToken does not.
     */
    static public OkHttpClient okHttpClient;
    static {
        if (okHttpClient==null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new TokenInterceptor())
                    .build();
        }
    }

/**
 * Blocks on a synchronous network call, so it must not run on the main thread. Returns an empty
 * string when baseUrl is empty, the call fails or is unsuccessful, the response has no token
 * header, or the decrypted value contains no hyphen.
 */
public static String getLoginToken(String sn,String userName,String password){
    String token="";
    if (TextUtils.isEmpty(AppConfig.baseUrl)) return "";
    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    JSONObject jsonObject=new JSONObject();
    try {
        jsonObject.accumulate("sn",sn);
        if (account.length()>0) {
            // Third-party login sends the userName argument as thirdAccount and no password.
            jsonObject.accumulate("thirdAccount", userName);
        }else {
            jsonObject.accumulate("account", userName);
            jsonObject.accumulate("pwd", password);
        }
    }catch (Exception e){}
    String requestBodyJson = jsonObject.toString();

    RequestBody requestBody = FormBody.create(mediaType, requestBodyJson);
    String url;
    if (account.length()>0){
        url=AppConfig.baseUrl+"/users-center-server/api/v1/userCenter/third-login";
    }else {
        url=AppConfig.baseUrl+"/users-center-server/api/v1/userCenter/login";
    }
    Request request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .build();
    // A fresh default client, so the shared client's timeouts and interceptor do not apply to the
    // login call.
    OkHttpClient client = new OkHttpClient();
    Call call = client.newCall(request);

    try {
        Response response = call.execute();
        if (response != null) {
            if (response.isSuccessful()){
                String strToken=response.header("token");
                if (strToken!=null&&strToken.length()>0){
                    String res="";
                    // the token header is decrypted with the account (or stored user name) plus OBS_KEY
                    if (account.length()>0)
                           res=TokenCrypto.decrypt(strToken,(account+OBS_KEY));
                    else
                          res=TokenCrypto.decrypt(strToken,(ObsOkhttpManager.userName+OBS_KEY));
                    // Only a decrypted value containing a hyphen is accepted as a token; anything
                    // else falls through to the empty-string return.
                    if (res.contains("-")){
                         token=res;
                         return token;
                    }
                }
            }
        }

    }catch (IOException e) {
        e.printStackTrace();
    }catch (Exception e){
        e.printStackTrace();
    }

    return token;

}
    public static ObsClient obsClient=null;
    /**
     * Failures are ignored, and obsClient is only created while still null, so repeated calls keep
     * the first client together with its endpoint and bucket.
     */
    public static void obs_auth(){
        if (TextUtils.isEmpty(AppConfig.baseUrl)) return;
        Request request = new Request.Builder()
                .url(AppConfig.baseUrl+"/indexes-server/api/v1/index/auth")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed whatever the HTTP status; a null parse result leaves all
                // static state unchanged.
                OBS_AUTH obs_auth=ObsResponseParser.parseObsAuth(response.body().string());
                if (obs_auth!=null&&obsClient==null){
                    obsClient=new ObsClient(obs_auth.accesskey,obs_auth.secretkey,obs_auth.endpoint);
                    OBS_endPoint=obs_auth.endpoint;
                    OBS_bucket=obs_auth.bucket;
                }
            }
        });
    }

    /**
     * Works like obs_auth() but reports the outcome: onFail on a transport failure, onSuccess
     * whenever parsing yields a result, whether a new client was built or one already existed. If
     * the parser returns null, neither callback fires, so a caller waiting on the listener is
     * never notified.
     */
    public static void obs_auth(ObsInitListener listener){
        if (TextUtils.isEmpty(AppConfig.baseUrl)) return;
        Request request = new Request.Builder()
                .url(AppConfig.baseUrl+"/indexes-server/api/v1/index/auth")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                OBS_AUTH obs_auth=ObsResponseParser.parseObsAuth(response.body().string());
                if (obs_auth!=null) {
                    if (obsClient==null) {
                        obsClient = new ObsClient(obs_auth.accesskey, obs_auth.secretkey, obs_auth.endpoint);
                        OBS_endPoint=obs_auth.endpoint;
                        OBS_bucket=obs_auth.bucket;
                        listener.onSuccess();
                    }else {
                        listener.onSuccess();
                    }
                }
            }
        });
    }

    public static int errorCount=0;

}
