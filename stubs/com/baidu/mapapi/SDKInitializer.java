// Stand-in for the Baidu map SDK's SDKInitializer: keeps the privacy consent and the coordinate type
// the app sets; the stand-in map needs no engine start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean agreePrivacy;
    private static CoordType coordType = CoordType.BD09LL;

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    public static void initialize(Context context) {
        if (!agreePrivacy) throw new IllegalStateException("privacy policy not agreed");
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }
}
