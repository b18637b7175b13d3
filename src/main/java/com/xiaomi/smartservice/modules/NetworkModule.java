/*
 * Lets JavaScript ask whether the network is usable. It first checks the network switch through
 * NetworkUtil, then runs a system ping on a background thread and reports whether ping printed
 * anything. A static flag allows one ping at a time across instances; a call made while one runs
 * resolves null immediately. The constructor registers a connectivity receiver and invalidate
 * unregisters it, so the receiver lives as long as the module.
 */
package com.xiaomi.smartservice.modules;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.xiaomi.smartservice.utils.NetworkChangeReceiver;
import com.xiaomi.smartservice.utils.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NetworkModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "NetworkModule";
    /**
     * Defaults for the ping target and binary, which system properties read at each check can
     * override.
     */
    private static final String PING_HOST = "ping-host.example";
    private static final String PING_COMMAND = "/system/bin/ping";
    private final ReactApplicationContext mContext;
    private final NetworkChangeReceiver mNetworkChangeReceiver;

    // 是否正在检查
    private static boolean isChecking = false;

    NetworkModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mNetworkChangeReceiver = new NetworkChangeReceiver(reactContext);
        // Matched by the unregister in invalidate; the receiver stays registered until then.
        mContext.registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void invalidate() {
        mContext.unregisterReceiver(mNetworkChangeReceiver);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private WritableMap makeCallbackParam(boolean isNetworkSwitchTurnOn, boolean isNetworkAvailable) {
        final WritableMap map = Arguments.createMap();
        map.putBoolean("isNetworkSwitchTurnOn", isNetworkSwitchTurnOn);
        map.putBoolean("isNetworkAvailable", isNetworkAvailable);
        return map;
    }

    @ReactMethod
    public void checkNetworkAvailable(Promise callback) {
        // With the switch off, no ping runs and both flags are false. This happens before the
        // isChecking test, so it answers even while a check is running.
        if (!NetworkUtil.isNetworkSwitchTurnOn(mContext)) {
            callback.resolve(makeCallbackParam(false, false));
            return;
        }
        // A concurrent caller gets null rather than the map, so JS must treat null as a check
        // already in progress.
        if (isChecking) {
            callback.resolve(null);
            return;
        }
        // Set on the calling thread before the ping thread starts and cleared in that thread's
        // outer finally. Because it is static, it spans every module instance.
        isChecking = true;
        // 在后台线程中执行ping
        new Thread(() -> {
            try {
                // -c 2 sends two packets, and -w 2 is a deadline in seconds for the whole run, so a
                // host that never replies ends the check after two seconds.
                final int PING_COUNT = 2; // ping 2次
                final int TIMEOUT = 2;
                // With no properties set, this runs /system/bin/ping -c 2 -w 2 ping-host.example.
                String[] cmd = {System.getProperty("smartservice.pingCommand", PING_COMMAND), "-c", String.valueOf(PING_COUNT), "-w", String.valueOf(TIMEOUT), System.getProperty("smartservice.pingHost", PING_HOST)};
                InputStreamReader streamReader = null;
                BufferedReader bufferedReader = null;
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec(cmd);
                    streamReader = new InputStreamReader(process.getInputStream());
                    bufferedReader = new BufferedReader(streamReader);
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    // Stdout is read until it closes, and any non-empty output counts as
                    // available, whatever ping printed.
                    callback.resolve(makeCallbackParam(true, !TextUtils.isEmpty(result.toString())));
                } catch (IOException e) {
                    e.printStackTrace();
                    // If ping fails to start or to be read, the result reports the switch on but
                    // the network unavailable.
                    callback.resolve(makeCallbackParam(true, false));
                } finally {
                    try {
                        if (streamReader != null) {
                            streamReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                }
            } finally {
                // Runs however the inner block ends, so the next check is not blocked by this one.
                isChecking = false;
            }
        }).start();
    }
}
