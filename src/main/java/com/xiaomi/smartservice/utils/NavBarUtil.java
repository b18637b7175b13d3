/*
 * Decides whether the navigation bar is shown for an activity, choosing the check by ROM type
 * through RomUtils. The Xiaomi, Vivo and Huawei checks read a vendor setting from Global, Secure
 * or System respectively, and treat 0 or a missing setting as shown. Other ROMs fall back to
 * looking in the activity's decor view for a visible navigationBarBackground child. When that
 * child is found, the result comes from a Samsung setting or the window's hide-navigation flag.
 */
package com.xiaomi.smartservice.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

public class NavBarUtil {
    public static boolean isNavBarShown(Activity context) {
        if (RomUtils.isXiaomi()) {
            return isXiaoMiNavigationBarShow(context);
        } else if (RomUtils.isVivo()) {
            return isVivoNavigationBarShow(context);
        } else if (RomUtils.isHuawei()) {
            return isHuaweiNavigationBarShow(context);
        } else {
            return isNavBarVisible(context);
        }
    }

    /**
     * 是否显示小米导航栏 true:显示 false:不显示
     */
    private static boolean isXiaoMiNavigationBarShow(Context context) {
        // A null context counts as shown in the three vendor checks, unlike isNavBarVisible, which
        // returns false for null.
        if (context == null) {
            return true;
        }
        // A stored 0 or a missing key (default 0) means shown; any other value means hidden.
        return Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) == 0;
    }

    /**
     * 是否显示Vivo导航栏true:显示 false:不显示
     */
    private static boolean isVivoNavigationBarShow(Context context) {
        if (context == null) {
            return true;
        }
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_gesture_on", 0) == 0;
    }

    /**
     * 是否显示华为导航栏true:显示 false:不显示
     */
    private static boolean isHuaweiNavigationBarShow(Context context) {
        if (context == null) {
            return true;
        }
        return Settings.System.getInt(context.getContentResolver(), "navigationbar_is_min", 0) == 0;
    }

    /**
     * 是否显示通用导航栏true:显示 false:不显示
     */
    private static boolean isNavBarVisible(Activity context) {
        if (context == null) {
            return false;
        }
        ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
        boolean hasNavigationBar = false;
        int count = decorView.getChildCount();
        // Scans only the direct children of the decor view and stops at the first visible one
        // whose resource entry name is navigationBarBackground. Children without an id are
        // skipped, because getResourceEntryName needs a real id.
        for (int i = 0; i < count; i++) {
            View child = decorView.getChildAt(i);
            final int id = child.getId();
            if (id != View.NO_ID) {
                String resourceEntryName = context.getResources().getResourceEntryName(id);
                if ("navigationBarBackground".equals(resourceEntryName) && child.getVisibility() == View.VISIBLE) {
                    hasNavigationBar = true;
                    break;
                }
            }
        }

        // 三星 Android 10 以下通过系统设置项判断导航栏是否隐藏
        if (hasNavigationBar) {
            // This Samsung check uses a different RomUtils class, from
            // com.luck.picture.lib.immersive, and runs only for API 17 up to but not including 29.
            if (com.luck.picture.lib.immersive.RomUtils.isSamsung() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    // The two-argument getInt throws when the setting is missing; the exception is
                    // caught and the code falls through to the flag check below.
                    return Settings.Global.getInt(context.getContentResolver(), "navigationbar_hide_bar_enabled") == 0;
                } catch (Exception ignore) {
                }
            }

            // Shown unless SYSTEM_UI_FLAG_HIDE_NAVIGATION is set on the decor view.
            return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        } else {
            // Reached only when no visible bar view was found, so the value returned here is
            // always false.
            return hasNavigationBar;
        }
    }
}
