/*
 * Interprets Baidu location result codes. isLocationSuccess accepts codes 61, 161 and 66 and
 * reports any other code to Sentry. getLocationMessage turns a code into readable text, using a
 * table that is built on first use.
 */
package com.xiaomi.smartservice.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.location.BDLocation;

import io.sentry.Sentry;

public class LocationCodeMap {
    private static SparseArray<String> map;

    /**
     * Fills the code-to-text table; getLocationMessage calls it on first use, and
     * isLocationSuccess never uses the table.
     */
    private static void init() {
        map = new SparseArray<>();
        map.put(61, "GPS定位成功");
        map.put(62, "无法获取有效定位依据，请检查运营商网络或者Wi-Fi网络是否正常开启，尝试重新请求定位");
        map.put(63, "网络异常，请确认当前网络是否通畅，尝试重新请求定位");
        map.put(66, "离线定位结果");
        map.put(67, "离线定位失败");
        map.put(69, "定位失败，请检查定位服务开关是否打开");
        map.put(70, "定位失败，请检查是否授予定位权限");
        map.put(71, "定位失败，请检查定位服务开关是否打开，以及是否授予定位权限");
        map.put(161, "网络定位成功");
        map.put(162, "定位失败，请求串密文解析失败");
        map.put(167, "服务端定位失败");
        map.put(505, "AK不存在或者非法");
    }

    public static boolean isLocationSuccess(BDLocation location) {
        int locType = location.getLocType();
        // Only these three codes count as success, so an offline result (66) is accepted alongside
        // GPS and network results.
        boolean isSuccess = locType == 61 /* gps定位结果 */
                || locType == 161 /* 网络定位结果 */
                || locType == 66 /* 离线定位结果 */;

        if (!isSuccess) {
            Sentry.captureMessage("Location failed! locType = " + locType);
        }

        return isSuccess;
    }

    public static String getLocationMessage(BDLocation location) {
        if (map == null) {
            init();
        }

        int locType = location.getLocType();
        String locMsg = map.get(locType);
        // Codes missing from the table fall back to a generic failure text; e.g. code 68 gives
        // "locType: 68, 定位失败".
        if (TextUtils.isEmpty(locMsg)) {
            locMsg = "定位失败";
        }

        return "locType: " + location.getLocType() + ", " + locMsg;
    }
}
