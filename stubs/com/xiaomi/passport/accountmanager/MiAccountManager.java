// Stand-in for the passport SDK's MiAccountManager, a sign-in service. There is no sign-in screen
// here: the signed-in account is the one of type "com.xiaomi" kept in Android's AccountManager,
// and service tokens are those that AccountManager holds for it (one token type per sid).
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.util.concurrent.TimeUnit;

public class MiAccountManager {
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    private final AccountManager am;

    private MiAccountManager(Context context) {
        am = AccountManager.get(context);
    }

    public static MiAccountManager get(Context context) {
        return new MiAccountManager(context.getApplicationContext());
    }

    /** Accounts here always live in Android's AccountManager. */
    public void setUseLocal() {
    }

    public Account getXiaomiAccount() {
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Reports the signed-in account; without one it fails with
     * AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, as no sign-in screen exists here.
     */
    public AccountManagerFuture<Bundle> addXiaomiAccount(String sid, String[] features, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = new Bundle();
        Account account = getXiaomiAccount();
        result.putBoolean("booleanResult", account != null);
        if (account != null) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        } else {
            result.putInt("errorCode", AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString("errorMessage", "no Xiaomi account signed in");
        }
        final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public Bundle getResult() { return result; }
            public Bundle getResult(long timeout, TimeUnit unit) { return result; }
        };
        if (callback != null) {
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.run(future));
        }
        return future;
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        return am.removeAccount(account, callback, handler);
    }

    /** The token AccountManager holds for sid; refused when no account is signed in or none is held. */
    public ServiceTokenFuture getServiceToken(Context context, String sid) {
        ServiceTokenResult result = new ServiceTokenResult();
        Account account = getXiaomiAccount();
        if (account == null) {
            result.errorCode = ServiceTokenResult.ErrorCode.ERROR_NO_ACCOUNT;
            result.errorMessage = "no Xiaomi account signed in";
        } else if ((result.serviceToken = am.peekAuthToken(account, sid)) == null) {
            result.errorCode = ServiceTokenResult.ErrorCode.ERROR_AUTH_FAIL;
            result.errorMessage = "no service token for " + sid;
        } else {
            result.userId = account.name;
            result.cUserId = am.getUserData(account, "cUserId");
            result.slh = am.getUserData(account, sid + "_slh");
            result.ph = am.getUserData(account, sid + "_ph");
        }
        return new ServiceTokenFuture(result);
    }

    public ServiceTokenFuture invalidateServiceToken(Context context, ServiceTokenResult result) {
        if (result.serviceToken != null) {
            am.invalidateAuthToken(ACCOUNT_TYPE, result.serviceToken);
        }
        return new ServiceTokenFuture(result);
    }
}
