/*
 * Exposes a React Native module that signs the user in through the passport SDK's account manager
 * and resolves JavaScript promises with service tokens. init must run before login, loginMulti,
 * refreshToken and logout, because they use the account manager it creates. login and loginMulti
 * store the requested sid or sids and the caller's promise in fields, then run addAccount, and on
 * success fetch tokens off the main thread. checkServiceToken either rejects, or starts a re-login
 * screen whose result returns through onActivityResult and restarts the fetch. Those fields are
 * shared pending state: clear resets them after the stored promise settles, and a newer call
 * replaces an older pending one.
 */
package com.xiaomi.rn.passportsdk;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.XMPassportInfo;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.ui.license.AgreementAndPrivacyHelper;
import com.xiaomi.passport.ui.license.LoginAgreementAndPrivacy;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PassportSDKModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Service id of the pending single-token request; onActivityResult uses getServiceToken while
     * this is set, and getServiceTokens when only sids is set.
     */
    private String sid;
    /**
     * Service ids of the pending multi-token request, read by getServiceTokens and kept through a
     * re-login.
     */
    private String[] sids;

    /**
     * Null until init runs; the methods that use it assume init came first.
     */
    private MiAccountManager miAccountManager;
    /**
     * These two links open the custom agreement text that addAccount shows on the login page.
     */
    public static final String USER_AGREEMENT_URL = "https://docs.example/static/user-agreement.htm";
    public static final String USER_DATA_COLLECTION_URL = "https://docs.example/static/privacy-agreement.htm";
    /**
     * Promise of the pending login or token request. While it is null, checkServiceToken passes
     * every result and onActivityResult ignores results.
     */
    private Promise promise;
    /**
     * Set by init. When true, a user cancel (code 4) during login closes the current activity
     * instead of calling fail.
     */
    private boolean exitWhenCancel;
    /**
     * Marks the re-login screen's result so onActivityResult can tell it from other screens'
     * results.
     */
    private static final int REQUEST_CODE_RELOGIN = 300;

    public PassportSDKModule(@Nonnull ReactApplicationContext reactContext){
        super(reactContext);

        // 监听重新登录 - 处理 onActivityResult() 回调
        reactContext.addActivityEventListener(this);
    }

    @Override
    @Nonnull
    public String getName() {
        // JavaScript reaches this module under the name Passport.
        return "Passport";
    }

    /**
     * init passport
     *
     * @param config 配置项:
     *          isStage: 正式 false;沙盒 true
     *          exitWhenCancel: 用户取消登录时关闭当前页面
     */
    @ReactMethod
    public void init(ReadableMap config, Promise promise) {
        // A missing key counts as false, so an empty config selects production and keeps the page
        // open on cancel.
        boolean isStage = config.hasKey("isStage") && config.getBoolean("isStage");
        exitWhenCancel = config.hasKey("exitWhenCancel") && config.getBoolean("exitWhenCancel");

        XMPassportSettings.setLocalStaging(getReactApplicationContext(), isStage);

        miAccountManager = MiAccountManager.get(getReactApplicationContext());
        miAccountManager.setUseLocal();

        // Resolves true once the setup calls return; nothing in this method rejects.
        promise.resolve(true);
    }

    @ReactMethod
    public void refreshToken(final String sid, final Promise promise){
        // Both futures are awaited on the calling thread. The current token is read and then
        // invalidated before getServiceToken runs with the sid and promise stored below.
        final ServiceTokenResult serviceTokenResult = miAccountManager.getServiceToken(getReactApplicationContext(), sid).get();
        miAccountManager.invalidateServiceToken(getReactApplicationContext(), serviceTokenResult).get();

        Log.i(TAG, "clear service token");

        // Unlike login, this does not call clear first, so the new sid and promise simply
        // overwrite the fields.
        this.sid = sid;
        this.promise = promise;
        getServiceToken();
    }

    @ReactMethod
    public void login(final String sid, final Promise promise){
        // clear drops any earlier request before the new sid and promise are stored;
        // getServiceToken later reads both from the fields.
        clear();
        this.sid = sid;
        this.promise = promise;

        addAccount(new OnAddAccount() {
            @Override
            public void success() {
                 getServiceToken();
            }
            @Override
            public void fail(int code, String message) {
                // The numeric code becomes the rejection code string, e.g. a missing activity's -1
                // becomes "-1".
                promise.reject(""+code, message);
                clear();
            }
        }, sid);
    }

    @ReactMethod
    public void loginMulti(final ReadableArray sids, final Promise promise){
        clear();
        // The JS array is copied into a String array, which getServiceTokens walks later.
        this.sids = sids.toArrayList().toArray(new String[0]);
        this.promise = promise;

        // addAccount gets a null sid here, because tokens for every entry of sids are fetched
        // after the login.
        addAccount(new OnAddAccount() {
            @Override
            public void success() {
                getServiceTokens();
            }
            @Override
            public void fail(int code, String message) {
                promise.reject(""+code, message);
                clear();
            }
        }, null);
    }

    /**
     * 用户退出登录
     */
    @ReactMethod
    public void logout(final Promise promise) {
        // Resolves true whether or not an account existed; with an account, only after
        // removeAccount's callback runs. Internal callers pass a null promise, so both branches
        // check for null.
        Account xiaomiAccount = miAccountManager.getXiaomiAccount();
        if (xiaomiAccount!=null){
            miAccountManager.removeAccount(xiaomiAccount, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    if (promise!=null) promise.resolve(true);
                }
            }, null);
        }else{
            if (promise!=null) promise.resolve(true);
        }
    }

    @ReactMethod
    public void getUserId(final String sid, final Promise promise){
        // Reads the id from passport info built for sid without using the account manager field.
        // Null info rejects with "-1".
        XMPassportInfo passportInfo = XMPassportInfo.build(getReactApplicationContext(), sid);
        if (passportInfo == null) {
            Log.e(TAG, "null passport userid info");
            promise.reject("-1", "null passport userid info");
            return;
        }
        Log.d(TAG, passportInfo.toString());
        String userId = passportInfo.getUserId();

        Log.d(TAG, userId);
        promise.resolve(userId);
    }

    private void addAccount(final OnAddAccount cb, String sid) {
        // Results go to cb rather than a promise, so login and loginMulti each choose the next
        // step. A missing activity fails with -1 at once, and an existing account succeeds without
        // showing any login UI.
        Activity activity = getCurrentActivity();
        if (activity==null){
            cb.fail(-1, "null activity");
            Log.w(TAG, "getCurrentActivity() is null, this operator is ignored");
            return;
        }
        if (isLogin()) {
            cb.success();
            return;
        }

        // 协议页面
        String customLicense = String.format(Locale.CHINESE, "已阅读并同意<a href='%s'>用户使用协议</a>、<a href='%s'>个人信息收集使用说明</a>、<a href='%s'>小米账号使用协议</a>、<a href='%s'>小米账号隐私政策</a>", USER_AGREEMENT_URL, USER_DATA_COLLECTION_URL, AgreementAndPrivacyHelper.getUserAgreementUrl(), AgreementAndPrivacyHelper.getUserPrivacyUrl());
        // The agreement line joins the module's two links with the SDK's own agreement and privacy
        // links, and is passed to the login page in options under login_agreement_and_privacy.
        LoginAgreementAndPrivacy agreementAndPrivacy =
                new LoginAgreementAndPrivacy.Builder(LoginAgreementAndPrivacy.Type.APP_CUSTOM)
                        .setTripartiteAppCustomLicense(customLicense)
                        .setIsShowClinkLineUnderLine(false)
                        .build();
        Bundle options = new Bundle();
        options.putParcelable("login_agreement_and_privacy", agreementAndPrivacy);
        // The callback reads booleanResult, errorCode and errorMessage from the result bundle. The
        // three exceptions caught below, which getResult can throw, become a fail with code -1.
        miAccountManager.addXiaomiAccount(sid, null, options, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    boolean booleanResult = result.getBoolean("booleanResult");
                    int errorCode = result.getInt("errorCode");
                    String errorMessage = result.getString("errorMessage");
                    if (booleanResult){
                        Log.w(TAG, "success: " + errorMessage);
                        cb.success();
                    }else{
                        // 4: 用户取消登录
                        if (exitWhenCancel && errorCode == 4){
                            // On this branch cb is not called; only the current activity is
                            // finished, if there is one.
                            Activity activity = getCurrentActivity();
                            if (activity!=null) activity.finish();
                        }else{
                            Log.w(TAG, "error: " + errorCode + ", " + errorMessage);
                            cb.fail(errorCode, errorMessage);
                        }
                    }
                }catch (AuthenticatorException | IOException | OperationCanceledException e){
                    e.printStackTrace();
                    cb.fail(-1, e.getMessage());
                }
            }
        }, null);
    }

    /**
     * 获取服务凭证
     */
    private void getServiceToken() {
        // The token fetch blocks, so it runs on the io scheduler and the result comes back on the
        // main thread. A failed check emits an empty map, which settles nothing: checkServiceToken
        // has rejected, or left the promise to the re-login screen's result.
        Observable.just(0).map(integer -> {
            ServiceTokenResult serviceTokenResult = miAccountManager.getServiceToken(getReactApplicationContext(), sid).get();
            if (checkServiceToken(serviceTokenResult)) return parseServiceToken(serviceTokenResult);
            else return Arguments.createMap();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // A non-empty map means checkServiceToken passed, and only then are the
                    // promise resolved and the fields cleared. A pending re-login therefore keeps
                    // sid and promise for onActivityResult.
                    if (result.keySetIterator().hasNextKey()){
                        if (this.promise!=null){
                            this.promise.resolve(result);
                        }
                        clear();
                    }
                }, Throwable::printStackTrace);
    }

    private void getServiceTokens() {
        // The result map is keyed by sid. A failed check emits an empty map at once, which, as in
        // getServiceToken, settles nothing. Empty sids resolve an empty map.
        Observable.just(0).map(integer -> {
            WritableMap result = Arguments.createMap();
            // The first failed check ends the loop and discards tokens already gathered, e.g. with
            // sids a and b, a failure on b loses a's token too.
            for (String sid : sids) {
                ServiceTokenResult serviceTokenResult = miAccountManager.getServiceToken(getReactApplicationContext(), sid).get();
                if (checkServiceToken(serviceTokenResult)) result.putMap(sid, parseServiceToken(serviceTokenResult));
                else return Arguments.createMap();
            }
            return result;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.keySetIterator().hasNextKey() || (sids!=null && sids.length==0)){
                        if (this.promise!=null){
                            this.promise.resolve(result);
                        }
                        clear();
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Copies five string fields of the token result into a JS map under the same names; login
     * resolves this map, and loginMulti nests one per sid.
     */
    private WritableMap parseServiceToken(ServiceTokenResult st) {
        WritableMap result = Arguments.createMap();
        result.putString("serviceToken", st.serviceToken);
        result.putString("cUserId", st.cUserId);
        result.putString("slh", st.slh);
        result.putString("ph", st.ph);
        result.putString("userId", st.userId);
        return result;
    }

    /**
     * Returns true when the token has no error, and also when no promise is pending, in which case
     * an errored result is parsed like a good one.
     */
    private boolean checkServiceToken(ServiceTokenResult st) {
        if (promise!=null && st.errorCode != ServiceTokenResult.ErrorCode.ERROR_NONE) {
            // 重新登录
            if (st.errorCode == ServiceTokenResult.ErrorCode.ERROR_USER_INTERACTION_NEEDED) {
                // Needing user interaction starts the SDK-supplied intent as the re-login screen,
                // and the promise stays pending until onActivityResult. Without an activity it
                // rejects at once with the error code's name.
                Activity activity = getCurrentActivity();
                if (activity != null) activity.startActivityForResult(st.intent, REQUEST_CODE_RELOGIN);
                else {
                    promise.reject(st.errorCode.name(), "登录失效，请重新登录");
                    clear();
                }
            } else {
                // 退出登录
                logout(null);
                // Any other error signs the user out (the logout above), invalidates the bad
                // token, then rejects with the error code's name and message.
                miAccountManager.invalidateServiceToken(getReactApplicationContext(), st).get();

                promise.reject(st.errorCode.name(), st.errorMessage);
                clear();
            }
            // false makes the caller emit an empty map, so its subscriber settles nothing more.
            return false;
        }
        return true;
    }

    /**
     * Counts the user as signed in when an account exists; its tokens are not checked here.
     */
    private boolean isLogin(){
        return miAccountManager.getXiaomiAccount()!=null;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Exposes cancel code 4 to JS, which matches the "4" rejection from a cancelled re-login.
        constants.put("ERROR_CODE_CANCELED", 4);
        return constants;
    }

    /**
     * 处理重新登录页面返回的结果
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // With no pending request, or for another screen's result, nothing is done.
        if (promise==null || requestCode != REQUEST_CODE_RELOGIN) return;
        // Success re-runs the fetch that needed user interaction, picked by whichever of sid or
        // sids is still set; that path never cleared them.
        if (resultCode == Activity.RESULT_OK){
            Toast.makeText(activity, "重新登录成功", Toast.LENGTH_LONG).show();
            if (sid!=null){
                getServiceToken();
            }else if (sids!=null){
                getServiceTokens();
            }
        }else if (resultCode == Activity.RESULT_CANCELED){
            Toast.makeText(activity, "重新登录取消", Toast.LENGTH_LONG).show();
            // Cancelling signs the user out and rejects with the cancel code.
            logout(null);
            promise.reject("4", "重新登录取消");
            clear();
        }
    }

    /**
     * Required by ActivityEventListener; new intents are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Drops all pending state. Each settle of the stored promise is followed by this call, so
     * later fetch results and activity results find promise null and do nothing.
     */
    private void clear(){
        promise = null;
        sid = null;
        sids = null;
    }
}
