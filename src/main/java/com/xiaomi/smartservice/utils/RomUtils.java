/*
 * Compares the device's Build.MANUFACTURER with fixed vendor names, ignoring case.
 */
package com.xiaomi.smartservice.utils;

import android.os.Build;

/**
 * 按厂商区分 ROM
 */
public class RomUtils {

    public static boolean isXiaomi() {
        return is("xiaomi");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isHuawei() {
        return is("huawei");
    }

    private static boolean is(String manufacturer) {
        // Calling equalsIgnoreCase on the literal makes a null manufacturer give false instead of
        // throwing.
        return manufacturer.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
