/*
 * Adds the shared token as a "token" header to outgoing OkHttp requests and keeps
 * ObsOkhttpManager.token current from responses. When erpSn is set, a 401 triggers a synchronous
 * login and one retry with the new token, and a "token" header on the final response is decrypted
 * and merged into or replaces the stored token. An IOException from the first call is held and
 * rethrown at the end.
 */
package com.welteren.gcd10000.core.recording;

import android.text.TextUtils;

import com.welteren.gcd10000.core.entity.ObsOkhttpManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.error("TokenInterceptor", "request url:" + request.url().url());
        if (ObsOkhttpManager.token != null && ObsOkhttpManager.token.length() > 0) {
            request = request.newBuilder()
                    .header("token", ObsOkhttpManager.token)
                    .build();
            Logger.error("TokenInterceptor", "request token added");
        }
        Response response = null;
        IOException exception = null;
        // Held so it can be rethrown after the null check; with no response the token handling is
        // skipped.
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            exception = e;
        }

        if (response != null && !TextUtils.isEmpty(ObsOkhttpManager.erpSn)) {

            if (401 == response.code()) {
                ObsOkhttpManager.errorCount += 1;
                // The shared count grows on each 401 and is not reset here; once it passes 15 the
                // 401 is returned without a new login.
                if (ObsOkhttpManager.errorCount > 15) {
                    return response;
                }
                Logger.error("TokenInterceptor", "reLogin prepare" + request.url().url());
                //重新登录一下  使用的同步登录  新的token要返回。
                String newToken = ObsOkhttpManager.getLoginToken(ObsOkhttpManager.erpSn, ObsOkhttpManager.userName, ObsOkhttpManager.passwd);
                // If either token is empty the new one replaces the stored one, otherwise the two
                // are combined; the retry itself carries only the new login token.
                if (SdkUtils.isEmpty(newToken) || SdkUtils.isEmpty(ObsOkhttpManager.token)) {
                    ObsOkhttpManager.token = newToken;
                } else {
                    ObsOkhttpManager.token = TokenCrypto.combineToken(ObsOkhttpManager.token, newToken);
                }
                Logger.error("TokenInterceptor", "reLogin token updated");
                //重登录之后，用新的 token 重新请求
                request = chain.request().newBuilder()
                        .header("token", newToken)
                        .build();
                // The 401 response is closed before the retry, and an IOException from the retry
                // propagates directly.
                response.close();
                response = chain.proceed(request);
            }

            String newToken = response.header("token");
            if (newToken != null && newToken.length() > 0) {
                try {
                    if (ObsOkhttpManager.account.length() > 0) {
                        // The decrypt key is the account, or userName when account is empty,
                        // followed by a fixed suffix.
                        newToken = TokenCrypto.decrypt(newToken, ObsOkhttpManager.account + "TOKEN_KEY_SUFFIX_PLACEHOLDER");
                    } else {
                        newToken = TokenCrypto.decrypt(newToken, ObsOkhttpManager.userName + "TOKEN_KEY_SUFFIX_PLACEHOLDER");
                    }
                    Logger.info("TokenInterceptor", "new token received");
                    // A decrypted token containing "-" is merged as above; any other value is
                    // dropped and a fresh login token replaces the stored one.
                    if (newToken.contains("-")) {
                        if (SdkUtils.isEmpty(newToken) || SdkUtils.isEmpty(ObsOkhttpManager.token)) {
                            ObsOkhttpManager.token = newToken;
                        } else {
                            ObsOkhttpManager.token = TokenCrypto.combineToken(ObsOkhttpManager.token, newToken);
                        }
                    } else {
                        newToken = ObsOkhttpManager.getLoginToken(ObsOkhttpManager.erpSn, ObsOkhttpManager.userName, ObsOkhttpManager.passwd);
                        ObsOkhttpManager.token = newToken;
                    }
                    Logger.error("TokenInterceptor", "update ObsOkhttpManager.token");
                } catch (Exception e) {
                    // A failure while decrypting or logging in leaves the stored token as it was,
                    // and the response is still returned.
                    e.printStackTrace();
                }
            }

        }

        if (response == null) {
            throw exception;
        }
        return response;
    }
}
