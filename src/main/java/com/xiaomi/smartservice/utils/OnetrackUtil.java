/*
 * Returns how many whole days have passed since the first call, storing that first day number in
 * SharedPreferences.
 */
package com.xiaomi.smartservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class OnetrackUtil {
    private static final String SP_ONETRACK_NAME = "SP_ONETRACK";
    private static final String SP_NAME_ACTIVE_DATE = "SP_NAME_ACTIVE_DATE";

    public static long getActivePeriod(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_ONETRACK_NAME, Context.MODE_PRIVATE);

        // Activation date
        long activeDateDay = sp.getLong(SP_NAME_ACTIVE_DATE, -1);
        // Current date
        long currentDateDay = new Date().getTime() / 1000 / 3600 / 24;//now to days

        // -1 means no date is stored yet, so the current day number is saved and 0 is returned.
        if (activeDateDay == -1) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(SP_NAME_ACTIVE_DATE, currentDateDay);
            editor.apply();

            return 0;
        }

        return currentDateDay - activeDateDay;
    }
}
