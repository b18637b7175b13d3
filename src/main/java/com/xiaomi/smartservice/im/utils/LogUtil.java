package com.xiaomi.smartservice.im.utils;

import android.util.Log;

/**
 * SDK log. Info and debug lines are written only while openLog is set (the test hosts); errors
 * always.
 */
public class LogUtil {
    private static final String TAG = "SmartServiceImSdk";

    public static boolean openLog = false;

    public static void i(String msg) {
        if (openLog) Log.i(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (openLog) Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
