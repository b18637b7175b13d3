/*
 * Sets up the React Native host: it adds the app's own package to the autolinked ones, loads JS
 * from the entry module index, and picks which bundle file to run. getJSBundleFile compares the
 * build's bundle version with one saved in shared preferences, and returns either null, which
 * makes React Native use the bundle packaged with the app, or a path under the files directory to
 * a downloaded bundle. onCreate loads native libraries and swaps React Native's OkHttp client for
 * one with an extra network interceptor, while getResources keeps the font scale at 1.
 */
package com.xiaomi.smartservice;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.xiaomi.smartservice.modules.SmartServicePackage;
import com.xiaomi.smartservice.perf.StartupMarker;
import com.xiaomi.smartservice.utils.Network302Interceptor;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;

public class MainApplication extends Application implements ReactApplication {
  /**
   * Static handle to the application, set once in onCreate.
   */
  public static Application sContext;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Records the startup point here because attachBaseContext runs before onCreate.
    StartupMarker.getInstance().recordAppStart();
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
        // Developer support follows the build's DEBUG flag, which is false in this release build.
        return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();

        // The app's own package is added after the autolinked list.
        packages.add(new SmartServicePackage());
        return packages;
    }

    @Override
    protected String getJSMainModuleName() {
        return "index";
    }

    @Override
    protected String getJSBundleFile() {
      // Example: build code 100260000 against a saved 0 on first run takes the packaged bundle and
      // saves 100260000. A downloaded bundle is used only when the saved code is above the
      // build's.
      int bcJsBundleVersionCode = BuildConfig.jsBundleVersionCode;
      Log.d("bcJsBundleVersionCode", String.valueOf(bcJsBundleVersionCode));
      SharedPreferences sharedPreferences = getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE);
      int spJsBundleVersionCode = sharedPreferences.getInt("JsBundleVersionCode", 0);
      Log.d("spJsBundleVersionCode", String.valueOf(spJsBundleVersionCode));
      // bc版本号大于等于sp版本号 version_code递增的情况 使用pakage中的bundle
      if (bcJsBundleVersionCode >= spJsBundleVersionCode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("JsBundleVersionCode", bcJsBundleVersionCode);
        // commit writes synchronously, so the saved code is stored before the bundle loads.
        editor.commit();
        return null;
      }
      // bc版本号小于sp版本号
      String defaultPath = "b";
      String curJsBundlePath = sharedPreferences.getString("CurJsBundlePath", defaultPath);
      String downloadJsBundlePath = sharedPreferences.getString("DownloadJsBundlePath", null);
      // A freshly downloaded bundle path takes precedence over the current path.
      if (downloadJsBundlePath != null) {
        curJsBundlePath = downloadJsBundlePath;
      }
      String jsSBundleFilePath = MainApplication.this.getFilesDir().getAbsolutePath() + "/" + curJsBundlePath + "/index.android.bundle";
      Log.d("jsSBundleFilePath", jsSBundleFilePath);
      File fileSBundle = new File(jsSBundleFilePath);
      Log.d("getJSBundleFile", String.valueOf(fileSBundle.exists()));
      // Only when the file exists is that path saved as current and the download entry cleared. A
      // missing file falls back to the packaged bundle and leaves preferences unchanged.
      if (fileSBundle.exists()) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CurJsBundlePath", curJsBundlePath);
        editor.putString("DownloadJsBundlePath", null);
        editor.commit();
        return jsSBundleFilePath;
      } else {
        return null;
      }
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Only the first instance is kept.
    if (sContext==null) sContext = this;
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    // SoLoader has to be initialised before React Native loads its native code.
    SoLoader.init(this, false);
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

    addOkHttpNetworkInterceptor();
  }

  /**
   * 为 React Native 使用的 OkHttpClient 添加 Network302Interceptor
   */
  private void addOkHttpNetworkInterceptor() {
    // The provider's current client is rebuilt with Network302Interceptor added as a network
    // interceptor. The factory then returns that same client instance on every later call.
    OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();
    OkHttpClient client = okHttpClient.newBuilder()
            .addNetworkInterceptor(new Network302Interceptor())
            .build();
    OkHttpClientProvider.setOkHttpClientFactory(() -> client);
  }

  /**
   * 获取资源时默认的字体尺寸不会随系统字体大小设置
   *
   * @return 禁止放大字号的Resource
   */
  @Override
  public Resources getResources() {
    // Checked on every call, so a font scale changed while the app runs is reset the next time
    // resources are fetched, and text does not grow with the system setting.
    Resources resources = super.getResources();
    if (resources.getConfiguration().fontScale!=1.0f) {
      //非默认值
      Configuration configuration = resources.getConfiguration();
      configuration.fontScale =1.0f; //设置默认
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    return resources;
  }

  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
