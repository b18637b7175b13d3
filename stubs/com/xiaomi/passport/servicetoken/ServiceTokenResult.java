// Stand-in for the passport SDK's ServiceTokenResult: a service token for one sid, or why it
// was refused.
package com.xiaomi.passport.servicetoken;

import android.content.Intent;

public class ServiceTokenResult {
    public enum ErrorCode { ERROR_NONE, ERROR_USER_INTERACTION_NEEDED, ERROR_NO_ACCOUNT }

    public ErrorCode errorCode = ErrorCode.ERROR_NONE;
    public String errorMessage;
    public Intent intent;
    public String serviceToken;
    public String cUserId;
    public String slh;
    public String ph;
    public String userId;
}
