/*
 * Gives JavaScript three methods that open Android settings screens (general settings, location
 * sources, and this app's details) and one that lists installed apps. Every settings method adds
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a non-activity
 * context, and checks resolveActivity first, so on a device without that screen nothing happens.
 * The app list is built on an RxJava IO thread and settled on the main thread, and an error
 * resolves the promise with an empty array instead of rejecting it.
 */
package com.xiaomi.smartservice.modules;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.xiaomi.smartservice.models.InstalledAppInfo;
import com.xiaomi.smartservice.utils.AppUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SettingsModule extends ReactContextBaseJavaModule {

    private final static String MODULE_NAME = "SettingsModule";
    /**
     * Static, so each new module instance overwrites it and every method uses the context set most
     * recently.
     */
    private static ReactApplicationContext mContext;

    public SettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @ReactMethod
    public void openSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        }
    }

    @ReactMethod
    public void openGPSSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        }
    }

    @ReactMethod
    public void openApplicationDetailSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page.
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        }
    }

    @ReactMethod
    public void getInstalledApplicationList(Promise promise) {
        // Returns without settling the promise, so the JavaScript caller would wait forever in
        // that case.
        if (mContext == null) {
            return;
        }

        // The emitted 0 is ignored; it only gives the map step something to run on the IO
        // scheduler.
        Observable.just(0)
                .map(i -> {
                    WritableArray list = Arguments.createArray();
                    List<InstalledAppInfo> installedAppList = AppUtil.getInstalledAppList(mContext);
                    if (!installedAppList.isEmpty()) {
                        for (InstalledAppInfo installedAppInfo : installedAppList) {
                            WritableMap map = Arguments.createMap();
                            map.putString("appName", installedAppInfo.getAppName());
                            map.putString("pkgName", installedAppInfo.getPkgName());
                            // versionCode is sent as the string InstalledAppInfo supplies.
                            map.putString("versionCode", installedAppInfo.getVersionCode());
                            list.pushMap(map);
                        }
                    }
                    return list;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(writableArray -> {
                    if (promise != null) {
                        promise.resolve(writableArray);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (promise != null) {
                        // Failures resolve with an empty array, so JavaScript always receives an
                        // array of the same shape.
                        promise.resolve(Arguments.createArray());
                    }
                });
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
