/*
 * Builds an OkHttpClient with a 10 s connect timeout and a 15 s read timeout, whose interceptor
 * adds the current EasyHttp token as a "token" header.
 */
package com.solberel.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 构建 EasyHttp 使用的 OkHttpClient：每个请求都带上 EasyHttp 保存的 token（请求头 "token"）。
 */
public class EasyHttpClient {
    private static final String TOKEN_HEADER = "token";

    public OkHttpClient build() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Read on every request, so a token set after build() still applies; an empty
                    // token leaves the request as it was.
                    String token = EasyHttp.getInstance().getToken();
                    if (!token.isEmpty()) {
                        request = request.newBuilder().header(TOKEN_HEADER, token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
    }
}
