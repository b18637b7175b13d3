// Stand-in for the passport SDK's WeChat sign-in provider: it keeps the callback intent that
// WeChat hands back through WXEntryActivity, for the sign-in flow to read.
package com.xiaomi.passport.ui.internal;

import android.app.Activity;
import android.content.Intent;

public class WeChatAuthProvider {
    private Intent wxIntent;

    public void handleWxIntent(Activity activity, Intent intent) {
        wxIntent = intent;
    }

    public Intent getWxIntent() {
        return wxIntent;
    }
}
