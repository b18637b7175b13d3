/*
 * Formats a minute count as a duration with day, hour and minute suffixes and prefixes an overtime
 * label. The public method only adds the label; the private formatter splits the value and
 * recurses once for the part below a day.
 */
package com.xiaomi.smartservice.utils;

public class TimeUtil {

    private static final int ONE_HOUR = 60;
    private static final int DAY_MINUTES = 24 * 60;

    private static String formatOvertimeStr(final int minutes) {
        // The sign is dropped, so callers can pass a negative remaining time: -90 becomes 1 hour
        // 30 minutes.
        int valueMinutes = Math.abs(minutes);
        String resultStr;
        if (valueMinutes < ONE_HOUR) {
            resultStr = valueMinutes + "分钟";
        } else if (valueMinutes < DAY_MINUTES) {
            int hour = valueMinutes / ONE_HOUR;
            int minute = valueMinutes % ONE_HOUR;
            if (minute == 0) {
                resultStr = hour + "小时";
            } else {
                resultStr = hour + "小时" + minute + "分钟";
            }
        } else {
            int day = valueMinutes / DAY_MINUTES;
            int remainMinutes = valueMinutes - (day * DAY_MINUTES);
            if (remainMinutes == 0) {
                resultStr = day + "天";
            } else {
                // The remainder is always under a day here, so the recursion stops after one
                // level: 1500 gives 1 day plus the result for 60, which is "1天1小时".
                resultStr = day + "天" + formatOvertimeStr(remainMinutes);
            }
        }
        return resultStr;
    }

    public static String getOvertimeStr(final int minutes) {
        return "已超时" + formatOvertimeStr(minutes);
    }

}
