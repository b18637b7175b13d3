/*
 * Passes each request on. When the reply is a 302 carrying a Location header, it hands the reply
 * back relabelled as 307. Any other reply, including a 302 without Location, is returned
 * unchanged.
 */
package com.xiaomi.smartservice.utils;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 302 重定向处理：OkHttp 跟随 302 时会把 POST 等请求改成不带请求体的 GET，这里把 302 当作 307
 * 交给 OkHttp 跟随，使重定向后的请求保留原方法和请求体。
 */
public class Network302Interceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 302 && response.header("Location") != null) {
            return response.newBuilder().code(307).build();
        }
        return response;
    }
}
