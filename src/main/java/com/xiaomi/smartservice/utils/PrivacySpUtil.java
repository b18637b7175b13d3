/*
 * Stores in private SharedPreferences whether the user agreed to the privacy policy. Reads give
 * false until setHasAgreePrivacyPolicy writes true, and nothing in this class clears the flag.
 */
package com.xiaomi.smartservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivacySpUtil {
    private static final String SP_NAME = "SmartServiceAppPrivacy";
    private static final String SP_KEY = "agreePrivacyPolicy";

    public static boolean hasAgreePrivacyPolicy(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(SP_KEY, false);
    }

    public static void setHasAgreePrivacyPolicy(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but it updates the in-memory preferences at once,
        // so a later hasAgreePrivacyPolicy sees true.
        sp.edit().putBoolean(SP_KEY, true).apply();
    }
}
