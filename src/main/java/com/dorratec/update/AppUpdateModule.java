/*
 * React Native module, exposed to JavaScript as "Update", that handles app and JS bundle updates.
 * It reports the app version and the bundle bookkeeping as constants. It stores the bundle version
 * and an alternate "a"/"b" download slot in the SharedPreferences file "JsBundleVersionCode".
 * installApp hands a downloaded APK to the system installer, asking for the unknown-sources
 * permission first when needed. restartApp reloads the React context through reflection and
 * restarts the whole process if that fails. killApp only sends a broadcast. The preference keys
 * JsBundleVersionCode, CurJsBundlePath and DownloadJsBundlePath are shared state across several
 * methods; this module reads CurJsBundlePath but never writes it.
 */
package com.dorratec.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * AppUpdate React Bridge Module
 */
public class AppUpdateModule extends ReactContextBaseJavaModule {
    /**
     * Broadcast action sent by killApp.
     */
    public static final String EVENT_EXIT_APP = "AppUpdateModule_ExitApp";

    private static final String TAG = "AppUpdate";

    /**
     * Keys of the constants map exported to JavaScript.
     */
    private static final String VERSION_CODE = "versionCode";
    private static final String VERSION_NAME = "versionName";
    private static final String JS_BUNDLE_VERSION_CODE = "jsBundleVersionCode";
    private static final String CUR_JS_BUNDLE_PATH = "curJsBundlePath";

    private final ReactApplicationContext reactContext;

    public AppUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Update";
    }

    @Override
    public Map<String, Object> getConstants() {
        // A snapshot taken when JavaScript reads the module constants. Later preference changes do
        // not appear there, so getJsBundleVersion is the way to read a current value.
        final Map<String, Object> constants = new HashMap<>();

        PackageManager mPackageManager = reactContext.getPackageManager();

        String mPackageName = reactContext.getPackageName();
        Log.v(":" + ":packageName:", mPackageName);

        SharedPreferences jsBundleSettings = reactContext.getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE);

        // If the package lookup throws, the map stays empty, because the first put already needs
        // the package info.
        try {
            constants.put(VERSION_NAME, mPackageManager.getPackageInfo(mPackageName, 0).versionName);
            constants.put(VERSION_CODE, mPackageManager.getPackageInfo(mPackageName, 0).versionCode);
            constants.put(JS_BUNDLE_VERSION_CODE, jsBundleSettings.getInt("JsBundleVersionCode", 0));
            // Defaults to "b" when never stored, so setJsBundleVersion will then choose "a" as the
            // download slot.
            constants.put(CUR_JS_BUNDLE_PATH, jsBundleSettings.getString("CurJsBundlePath", "b"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return constants;
    }

    @ReactMethod
    public void setJsBundleVersion(Integer jsBundleVersion) {
        Log.d(TAG, "调用setJsBundleVersion方法：" + jsBundleVersion);

        SharedPreferences jsBundleSettings = reactContext.getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE);
        String curJsBundlePath = jsBundleSettings.getString("CurJsBundlePath", "b");

        SharedPreferences.Editor jsBundleSettingsEdit = jsBundleSettings.edit();
        jsBundleSettingsEdit.putInt("JsBundleVersionCode", jsBundleVersion);
        jsBundleSettingsEdit.putString("DownloadJsBundlePath", curJsBundlePath.equals("a") ? "b" : "a");
        // commit writes synchronously; its success flag is not checked.
        jsBundleSettingsEdit.commit();
    }

    @ReactMethod
    public void getJsBundleVersion(final Promise promise) {
        Log.d(TAG, "调用getJsBundleVersion方法");

        SharedPreferences jsBundleSettings = reactContext.getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE);

        // Returns 0 when no version was ever set or after rmJsBundleVersion has removed it.
        int jsBundleVersion = jsBundleSettings.getInt("JsBundleVersionCode", 0);

        Log.d(TAG, "JsBundleVersion:" + jsBundleVersion);

        promise.resolve(jsBundleVersion);
    }

    @ReactMethod
    public void rmJsBundleVersion(final Promise promise) {
        SharedPreferences jsBundleSettings = reactContext.getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE);
        SharedPreferences.Editor jsBundleSettingsEdit = jsBundleSettings.edit();
        // Removes only the version key; the slot keys are left in place. The promise resolves with
        // commit's success flag.
        jsBundleSettingsEdit.remove("JsBundleVersionCode");

        boolean success = jsBundleSettingsEdit.commit();
        promise.resolve(success);
    }

    @ReactMethod
    public void checkHasInstallUnknownSourcePermission(Promise promise) {
        boolean hasPermission = true;
        // Before Android O, permission for unknown sources is not granted per app, so the method
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager packageManager = reactContext.getPackageManager();
            hasPermission = packageManager.canRequestPackageInstalls();
        }

        promise.resolve(hasPermission);
    }

    @ReactMethod
    public void installApp(String mFilePath) {
        final Activity activity = getCurrentActivity();

        // Returns silently, with nothing shown, when there is no live activity to start intents
        // from.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        // Sends the user to this app's unknown-sources setting and returns without installing. The
        // caller has to call installApp again once permission is granted, because this module does
        // not handle REQ_CODE_INSTALL_UNKNOWN_SOURCE_APP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasInstallUnknownSourcePermission()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + reactContext.getPackageName()));
            activity.startActivityForResult(intent, REQ_CODE_INSTALL_UNKNOWN_SOURCE_APP);
            return;
        }

        File apkFile = new File(mFilePath);
        try {
            // Makes the APK world-readable so the installer can open it through the plain file URI
            // used on older versions.
            apkFile.setReadable(true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // NEW_TASK is needed because the intent is started from the application context below, not
        // from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(reactContext, reactContext.getPackageName() + ".provider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        i.setDataAndType(uri, "application/vnd.android.package-archive");

        // When no app can handle the intent, a toast is shown on the UI thread, because this
        // method can run off it.
        if (i.resolveActivity(activity.getPackageManager()) != null) {
            reactContext.startActivity(i);
        } else {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "安装更新失败！", Toast.LENGTH_SHORT).show();
            });
        }

        return;
    }

    public static final int REQ_CODE_INSTALL_UNKNOWN_SOURCE_APP = 200;

    /**
     * Only called on Android O and above, where canRequestPackageInstalls exists.
     */
    private boolean hasInstallUnknownSourcePermission() {
        boolean hasPermission = false;
        if (reactContext != null) {
            PackageManager packageManager = reactContext.getPackageManager();
            hasPermission = packageManager.canRequestPackageInstalls();
        }

        return hasPermission;
    }

    @ReactMethod
    public void restartApp() {
        final Context context = reactContext.getApplicationContext();
        // Does nothing when the application is not a ReactApplication.
        if (context instanceof ReactApplication) {
            reactContext.runOnUiQueueThread(() -> {
                try {
                    ReactNativeHost host = ((ReactApplication) context).getReactNativeHost();
                    ReactInstanceManager instanceManager = host.getReactInstanceManager();

                    // getJSBundleFile is not public, so it is read through reflection. It is then
                    // set as the instance manager's bundle loader so that the reload uses the
                    // bundle file the host currently reports.
                    Method jsBundleFileMethod = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
                    jsBundleFileMethod.setAccessible(true);
                    String jsBundleFile = (String) jsBundleFileMethod.invoke(host);

                    // When the host reports no bundle file, the existing loader is kept for the
                    // reload.
                    if (jsBundleFile != null) {
                        JSBundleLoader jsBundleLoader = JSBundleLoader.createFileLoader(jsBundleFile);
                        Field bundleLoaderField = ReactInstanceManager.class.getDeclaredField("mBundleLoader");
                        bundleLoaderField.setAccessible(true);
                        bundleLoaderField.set(instanceManager, jsBundleLoader);
                    }

                    instanceManager.recreateReactContextInBackground();
                } catch (IllegalAccessException | NoSuchFieldException | NoSuchMethodException | InvocationTargetException e) {
                    // Any reflection failure falls back to restarting the whole process.
                    Log.e(TAG, e.getMessage(), e);

                    ProcessPhoenix.triggerRebirth(reactContext);
                }
            });

        }
    }

    @ReactMethod
    public void killApp() {
        // Only sends the broadcast; whether the app exits depends on what receives EVENT_EXIT_APP.
        reactContext.sendBroadcast(new Intent(EVENT_EXIT_APP));
    }
}
