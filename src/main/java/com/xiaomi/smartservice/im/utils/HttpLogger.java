/*
 * Forwards each OkHttp logging-interceptor line to LogUtil.d under the tag HttpLogger.
 */
package com.xiaomi.smartservice.im.utils;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {

    private static final String TAG = "HttpLogger";

    @Override
    public void log(String message) {
        LogUtil.d(TAG, message);
    }
}
