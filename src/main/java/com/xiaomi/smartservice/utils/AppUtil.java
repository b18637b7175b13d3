/*
 * At most once per day, checks the files-directory path for signs of a cloned or virtual install.
 * When it matches, sends a Sentry message plus a user feedback whose comments hold that path and a
 * JSON list of installed apps. shouldReport reads the last report time from SharedPreferences. The
 * collection work runs on an RxJava io thread, and the new time is saved on the main thread only
 * after the feedback is captured. getInstalledAppList can also be called on its own.
 */
package com.xiaomi.smartservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.xiaomi.smartservice.models.InstalledAppInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;
import io.sentry.UserFeedback;
import io.sentry.protocol.SentryId;

import java.util.ArrayList;
import java.util.List;

public class AppUtil {

    /**
     * 24 hours in milliseconds (86,400,000); shouldReport compares it with the time elapsed since
     * the last saved report.
     */
    private static final long REPORT_DURATION = 1000 * 60 * 60 * 24;// Sentry 上报的时间间隔，当前是每天最多一次

    private static final String EVENT_NAME = "UseCloneAppEvent";

    private static final String SP_NAME = "CheckCloneApp";
    private static final String SP_KEY = "lastReportTime";

    private static Gson sGson;
    /**
     * Shape that Gson serializes into the feedback comments; the field names become the JSON keys
     * appList and filesDirPath.
     */
    private static class UserFeedbackData {
        List<InstalledAppInfo> appList;
        String filesDirPath;
    }

    public static void reportWhenUseCloneApp(Context context) {
        // 如果 Context 为 null 或者 当前不应该上报时，直接 return
        if (context == null || !shouldReport(context)) {
            return;
        }

        String filesDirPath = context.getFilesDir().getAbsolutePath();

        // A path matches if it contains "virtual" or if "/com.xiaomi.smartservice" starts after
        // index 15. In "/data/user/0/com.xiaomi.smartservice/files" the segment starts at index
        // 12, so that path does not match. A path that lacks the segment gives -1 and does not
        // match either.
        if (!TextUtils.isEmpty(filesDirPath) && (filesDirPath.contains("virtual") || filesDirPath.indexOf("/com.xiaomi.smartservice") > 15)) {

            Observable.just(0)
                    .map(integer -> {
                        // The id that captureMessage returns ties the user feedback to this event.
                        SentryId sentryId = Sentry.captureMessage(EVENT_NAME);
                        UserFeedback userFeedback = new UserFeedback(sentryId);

                        UserFeedbackData data = new UserFeedbackData();
                        data.appList = getInstalledAppList(context);
                        data.filesDirPath = filesDirPath;

                        userFeedback.setComments(getGson().toJson(data));
                        return userFeedback;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(userFeedback -> {
                        if (userFeedback != null) {
                            Sentry.captureUserFeedback(userFeedback);

                            // The time is saved only after a capture, so an error thrown in map
                            // goes to printStackTrace and leaves shouldReport true for the next
                            // call.
                            setReportTime(context);
                        }
                    }, Throwable::printStackTrace);
        }

    }

    /**
     * Builds one InstalledAppInfo per package from getInstalledPackages(0), holding its label,
     * package name and versionCode as a string. Returns an empty list when the package manager or
     * its result is null or empty.
     */
    public static List<InstalledAppInfo> getInstalledAppList(Context context) {
        List<InstalledAppInfo> appInfoList = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();// 获取PackageManager
        if (null != packageManager) {
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
            if (null != packageInfoList && !packageInfoList.isEmpty()) {
                for (PackageInfo packageInfo : packageInfoList) {
                    InstalledAppInfo appInfo = new InstalledAppInfo();

                    appInfo.setAppName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                    appInfo.setPkgName(packageInfo.packageName);
                    appInfo.setVersionCode(String.valueOf(packageInfo.versionCode));
                    appInfoList.add(appInfo);
                }
            }
        }

        return appInfoList;
    }


    private static boolean shouldReport(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        // Defaults to 0 when nothing is stored, so a first call passes the interval check.
        long lastReportTime = sp.getLong(SP_KEY, 0);

        long nowTime = System.currentTimeMillis();

        return (nowTime - lastReportTime) >= REPORT_DURATION;
    }

    private static void setReportTime(Context context) {
        long nowTime = System.currentTimeMillis();

        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(SP_KEY, nowTime).apply();
    }

    /**
     * Creates the Gson on first use and reuses it on later calls.
     */
    private static Gson getGson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }
}
