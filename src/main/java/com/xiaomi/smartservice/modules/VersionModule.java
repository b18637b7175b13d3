/*
 * Exposes app and bundle version information to React Native JavaScript and supplies an upgrade
 * gray list of strings. getUpgradeGrayList downloads a zip through the shared OkHttp client.
 * saveResponse2File writes it to the path set by the constructor, and parseZipFile reads one text
 * entry from it line by line. The static path, the fetched flag and sGrayList are shared by every
 * instance. The work runs on an io thread and the result is delivered on the main thread.
 */
package com.xiaomi.smartservice.modules;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.xiaomi.smartservice.BuildConfig;
import com.xiaomi.smartservice.perf.PerfManager;
import com.xiaomi.smartservice.utils.ApkUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VersionModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "VersionModule";
    private static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    private static final String APP_VERSION_NAME = "APP_VERSION_NAME";

    private static final String TXT_FILE_NAME = "SmartServiceUpgradeGrayList.txt";
    private static final String GRAY_LIST_FILE_NAME = "SmartServiceUpgradeGrayList.txt.zip";
    private static final String GRAY_LIST_URL = "https://cdn.example/static/c/" + GRAY_LIST_FILE_NAME;

    /**
     * Set by each constructor from the context's files directory; the download and the cached read
     * both use this one file.
     */
    private static String grayUpgradeListFilePath;
    /**
     * Starts false in each process, so the first gray list request always downloads even if a
     * cached file exists; later requests reuse the file while it is present and non-empty.
     */
    private static boolean isGrayListFetched = false;
    /**
     * Holds the entries of the last parse; parseZipFile clears it before reading, so a failed
     * parse leaves it empty rather than stale.
     */
    public static List<String> sGrayList = new ArrayList<>();

    private final ReactApplicationContext mContext;


    public VersionModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
        grayUpgradeListFilePath = mContext.getFilesDir() + File.separator + GRAY_LIST_FILE_NAME;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(APP_VERSION_CODE, BuildConfig.VERSION_CODE);
        constants.put(APP_VERSION_NAME, BuildConfig.VERSION_NAME);
        return constants;
    }

    @ReactMethod
    public void getJsBundleVersion(Promise promise) {
        // Takes the larger of the built-in bundle version and the one stored in preferences, where
        // a missing preference reads as 0: built-in 5 with stored 7 resolves 7, and with nothing
        // stored it resolves 5.
        int bundleVersion = Math.max(BuildConfig.jsBundleVersionCode,
                mContext.getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE).
                        getInt("JsBundleVersionCode", 0));
        promise.resolve(bundleVersion);
    }

    @ReactMethod
    public void getCpuArch(Promise promise) {
        promise.resolve(ApkUtil.getCPUArchitectureInfo(mContext));
    }

    @ReactMethod
    public void getUpgradeGrayList(Promise promise) {
        final Observable<WritableArray> observable = Observable.just(0)
                .map(i -> {
                    File grayListFile = new File(grayUpgradeListFilePath);
                    // Downloads when nothing has been fetched yet in this process or the cached
                    // file is missing or empty; otherwise the saved zip is parsed without network
                    // access.
                    if (!isGrayListFetched || !grayListFile.exists() || grayListFile.length() <= 0) {
                        // 从服务器下载灰度名单zip文件并保存到本地
                        String url = System.getProperty("smartservice.grayListUrl", GRAY_LIST_URL) + "?ts=" + System.currentTimeMillis();
                        OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();
                        Call call = okHttpClient.newCall(new Request.Builder().url(url).build());
                        Response response = call.execute();
                        // An error status fails this call without saving its page, so the next
                        // call downloads again.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("gray list request failed: " + response.code());
                        }
                        File zipFile = saveResponse2File(response.body());
                        // Set only after the body has been written, so later calls read the saved
                        // file instead of downloading.
                        isGrayListFetched = true;
                        return parseZipFile(zipFile);
                    } else {
                        return parseZipFile(grayListFile);
                    }
                });

        // Any error in the chain resolves an empty array instead of rejecting, so JavaScript
        // always receives an array.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    promise.resolve(items);
                    // Runs on the main thread after resolving, passing the list that the parse
                    // just refilled.
                    PerfManager.getInstance().setGrayList(sGrayList, false);
                }, throwable -> promise.resolve(new WritableNativeArray()));
    }

    /**
     * Replaces any earlier download, then copies the body into the file in 1024-byte chunks until
     * read reports the end of the stream. On an IOException the partial file is deleted and null
     * is returned; the stream is flushed and closed in both cases.
     */
    private File saveResponse2File(ResponseBody responseBody) {
        File grayListFile = new File(grayUpgradeListFilePath);
        if (grayListFile.exists()) {
            grayListFile.delete();
        }
        FileOutputStream outputStream = null;
        try {
            grayListFile.createNewFile();
            outputStream = new FileOutputStream(grayListFile);
            byte[] bytes = new byte[1024];
            int len;
            while((len = responseBody.byteStream().read(bytes)) > 0){
                outputStream.write(bytes, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (grayListFile.exists()) {
                grayListFile.delete();
            }
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return grayListFile;
    }

    /**
     * Reads only the entry named TXT_FILE_NAME whose size is not zero, so an unknown size of -1
     * still passes. Lines are trimmed and empty ones dropped: "  a ", "" and "b" give ["a", "b"]
     * in both the returned array and sGrayList. An IOException is logged and whatever was read
     * before it is returned.
     */
    private WritableArray parseZipFile(File grayListFile) {
        sGrayList.clear();
        WritableArray array = new WritableNativeArray();
        ZipFile zipFile = null;
        BufferedReader reader = null;
        try {
            zipFile = new ZipFile(grayListFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry != null && TXT_FILE_NAME.equals(zipEntry.getName())
                        && zipEntry.getSize() != 0) {
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (!TextUtils.isEmpty(line)) {
                            sGrayList.add(line);
                            array.pushString(line);
                            Log.i("gray-list-item", line);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return array;
    }


}
