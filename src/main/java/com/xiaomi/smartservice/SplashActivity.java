/*
 * Gates app start on privacy consent. If consent is already stored, it sets up the analytics, map,
 * location and crash-reporting SDKs, opens MainActivity and finishes itself. Otherwise it shows
 * PrivacyDialog. The map SDK is initialised only after its own and the location SDK's privacy
 * flags are set.
 */
package com.xiaomi.smartservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.rn.lib.onetrack.RNOneTrackModule;
import com.xiaomi.smartservice.utils.ChannelUtil;
import com.xiaomi.smartservice.utils.PrivacySpUtil;
import com.xiaomi.smartservice.views.PrivacyDialog;

/**
 * 用户隐私管理 中间层SplashActivity
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrivacySpUtil.hasAgreePrivacyPolicy(this)) {
            initLibraries();
            //直接进入App
            Intent intent = new Intent(this, MainActivity.class);
            // finish removes the splash screen, so pressing back in MainActivity does not return
            // to it.
            startActivity(intent);
            finish();
        } else {
            //显示用户隐私权限Dialog
            new PrivacyDialog(this).show();
        }
    }
    /**
     * Sets up analytics, then map and location, then crash reporting. From onCreate it runs only
     * when consent is already stored.
     */
    public void initLibraries() {
        initOneTrack();
        initBaiduMap();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private void initOneTrack() {
        WritableMap options = Arguments.createMap();
        options.putString("appId", "YOUR_ONETRACK_APP_ID");
        options.putString("channel", ChannelUtil.getChannel(SplashActivity.this, "main"));
        // The release-environment flag is fixed to true here, whatever the build type.
        options.putBoolean("isReleaseEnv", true);
        RNOneTrackModule.init(options, SplashActivity.this);
    }

    private void initBaiduMap() {
        Context context = getApplicationContext();

        // 【隐私合规】定位 SDK 同意隐私政策
        LocationClient.setAgreePrivacy(true);

        // 地图 SDK 同意隐私政策后再初始化，传入 ApplicationContext
        SDKInitializer.setAgreePrivacy(context, true);
        SDKInitializer.initialize(context);

        // 设置经纬度坐标类型
        SDKInitializer.setCoordType(CoordType.BD09LL);
    }
}
