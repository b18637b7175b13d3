/*
 * One static check of whether the device currently has an active, connected network.
 */
package com.xiaomi.smartservice.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * 网络开关（WiFi 或移动数据）是否打开：有可用的活动网络即为打开
     */
    public static boolean isNetworkSwitchTurnOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both yield false
        // rather than throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
