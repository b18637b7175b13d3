// Stand-in for the account SDK's XMPassportSettings. The stand-in talks to no server, so staging
// and production are the same here.
package com.xiaomi.accountsdk.account;

import android.content.Context;

public class XMPassportSettings {
    public static void setLocalStaging(Context context, boolean isStage) {
    }
}
