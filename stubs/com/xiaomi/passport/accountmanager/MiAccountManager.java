// Stand-in for the passport SDK's MiAccountManager, a sign-in service. There is no sign-in screen
// here: addXiaomiAccount signs a new account in at once, kept in Android's AccountManager (type
// "com.xiaomi") until removed; a service token is issued per sid for the signed-in account and
// refused without one.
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

import java.util.UUID;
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

    /** Signs a new account in (a fresh user id) unless one is signed in already. */
    public AccountManagerFuture<Bundle> addXiaomiAccount(String sid, String[] features, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = new Bundle();
        Account account = getXiaomiAccount();
        if (account == null) {
            account = new Account(String.valueOf(System.currentTimeMillis()), ACCOUNT_TYPE);
            am.addAccountExplicitly(account, null, null);
            am.setUserData(account, "cUserId", UUID.randomUUID().toString());
        }
        result.putBoolean("booleanResult", true);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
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

    /** The token issued to the signed-in account for sid (a new one if none is held); refused without an account. */
    public ServiceTokenFuture getServiceToken(Context context, String sid) {
        ServiceTokenResult result = new ServiceTokenResult();
        Account account = getXiaomiAccount();
        if (account == null) {
            result.errorCode = ServiceTokenResult.ErrorCode.ERROR_NO_ACCOUNT;
            result.errorMessage = "no Xiaomi account signed in";
        } else {
            if ((result.serviceToken = am.peekAuthToken(account, sid)) == null) {
                result.serviceToken = UUID.randomUUID().toString();
                am.setAuthToken(account, sid, result.serviceToken);
            }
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
