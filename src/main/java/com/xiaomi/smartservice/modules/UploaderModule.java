/*
 * Uploads a local file to a caller-given URL with HTTP PUT and reports progress to JavaScript.
 * uploadToFds checks its arguments, strips a file: prefix, and wraps the file body in
 * ProgressRequestBody so each progress callback emits an OrderImageProgressListener device event
 * keyed by the original path. The promise is settled from OkHttp's asynchronous callback. One
 * OkHttpClient with 30-second timeouts is created on first use and reused for later uploads.
 */
package com.xiaomi.smartservice.modules;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.network.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploaderModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "UploaderModule";
    /**
     * In seconds, applied to connect, read and write alike.
     */
    private static final int TIMEOUT = 30;
    private OkHttpClient okHttpClient;

    public UploaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Empty body, so every log call in this class has no effect.
     */
    private void log(String msg) {
    }

    /**
     * Created on first use and then reused for every later upload by this module instance.
     */
    private OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    @ReactMethod
    public void uploadToFds(
            final String url,
            final String filePath,
            String contentType,
            final Promise promise
    ) {
        // Rejects before touching the file system when any of the three strings is null or empty.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(url) || TextUtils.isEmpty(contentType)) {
            promise.reject(new Error("parameter `url` or `filePath` or `contentType` should not be empty!"));
            return;
        }

        log(String.format(Locale.getDefault(), "uploadToFds, url: %s, filePath: %s, contentType: %s", url, filePath, contentType));

        String realFilePath = filePath;
        // For example "file:/sdcard/a.jpg" becomes "/sdcard/a.jpg"; replace removes every
        // occurrence of "file:", not just the leading one.
        if (filePath.startsWith("file:")) {
            realFilePath = filePath.replace("file:", "");
        }

        File file = new File(realFilePath);
        if (!file.exists()) {
            promise.reject(new Error(realFilePath + " is not exist"));
            return;
        }

        RequestBody body = RequestBody.create(MediaType.parse("image"), file);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", contentType)
                .put(new ProgressRequestBody(body, (written, contentLength, done) -> {
                    WritableMap writableMap = Arguments.createMap();
                    // Keyed by the path exactly as the caller passed it, including any file:
                    // prefix, so JavaScript can match events to its own call.
                    writableMap.putString("key", filePath);
                    writableMap.putBoolean("done", done);
                    writableMap.putDouble("total", contentLength);
                    writableMap.putDouble("already", written);

                    // For example 512 of 2048 bytes gives 0.25, and the integer percent below
                    // gives progressDesc "25%".
                    double progress = written * 1.0 / contentLength;
                    writableMap.putDouble("progress", progress);

                    int progressInt = (int) (progress * 100);
                    String progressDesc = progressInt + "%";
                    writableMap.putString("progressDesc", progressDesc);

                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("OrderImageProgressListener", writableMap);
                }))
                .build();

        // enqueue runs the call on OkHttp's threads, so both callbacks settle the promise off the
        // main thread.
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log("api/upload onFailure: " + e.getMessage());
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status resolves with the body text; only transport errors reject,
                // including one while the body is read.
                String responseStr;
                try {
                    responseStr = response.body().string();
                } catch (IOException e) {
                    promise.reject(e);
                    return;
                }
                log("api/upload request: " + request.method() + ", " + request.headers().toString());
                log("api/upload onResponse: " + response.headers().toString() + ", " + responseStr);
                promise.resolve(responseStr);
            }
        });
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
