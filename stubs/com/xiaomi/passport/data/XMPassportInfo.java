// Stand-in for the passport SDK's XMPassportInfo: the signed-in user's id for a sid, or null
// when no service token is issued for it (no account signed in).
package com.xiaomi.passport.data;

import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

public class XMPassportInfo {
    private final String userId;

    private XMPassportInfo(String userId) {
        this.userId = userId;
    }

    public static XMPassportInfo build(Context context, String sid) {
        ServiceTokenResult st = MiAccountManager.get(context).getServiceToken(context, sid).get();
        return st.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE ? new XMPassportInfo(st.userId) : null;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "XMPassportInfo{userId=" + userId + "}";
    }
}
