/*
 * Uses the ANDROID_ID secure setting, read through the context's content resolver, as the device
 * id.
 */
package com.xiaomi.smartservice.im.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {


    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
