/*
 * Hosts the React Native root component and connects native lifecycle events to a few static hooks
 * shared with other modules. onCreate marks the push module as started and hands it the push
 * message the launch intent carries. It also registers an exit broadcast receiver, subscribes to
 * EventBus and records startup. onDestroy undoes the receiver, EventBus and flag steps before
 * calling super. Camera results reach JS through a static delegate, and each watermark event adds
 * one overlay view, only on first use, and then redraws it.
 */
package com.xiaomi.smartservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dorratec.update.AppUpdateModule;
import com.facebook.react.ReactActivity;
import com.xiaomi.rn.mipush.MiPushModule;
import com.xiaomi.smartservice.events.WaterMarkEvent;
import com.xiaomi.smartservice.modules.CameraModule;
import com.xiaomi.smartservice.perf.StartupMarker;
import com.xiaomi.smartservice.utils.AppUtil;
import com.xiaomi.smartservice.views.WaterMarkView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * React Native 主页面
 */
public class MainActivity extends ReactActivity {

    // AppUpdateModule.killApp 发出的退出广播
    private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        // Only this activity finishes; the receiver is live from onCreate until unregisterReceiver
        // in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private WaterMarkView mWaterMarkView;

    @Override
    protected String getMainComponentName() {
        // ReactActivity renders the JS component registered under this name.
        return "SmartService";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static flag shared with MiPushModule: set here and cleared in onDestroy, so it is true
        // only while this activity exists.
        MiPushModule.isAppStarted = true;
        // 点击推送启动时携带的消息，登录 IM 后发给 JS
        MiPushModule.addImPushMessages(getIntent().getSerializableExtra("MiPushMessage"));
        // Paired with unregisterReceiver in onDestroy; skipping that would leave the receiver
        // registered after the activity is gone.
        registerReceiver(mExitReceiver, new IntentFilter(AppUpdateModule.EVENT_EXIT_APP));
        // Needed for onWaterMarkEvent to get posts; the default EventBus keeps a reference to this
        // subscriber until the unregister in onDestroy.
        EventBus.getDefault().register(this);
        StartupMarker.getInstance().recordNativeLaunched();
        AppUtil.reportWhenUseCloneApp(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so ReactActivity still handles the result; when no camera delegate is
        // set, nothing else receives it.
        super.onActivityResult(requestCode, resultCode, data);
        // 拍照、录像、扫码的结果只经这里回到 JS
        if (CameraModule.cameraModuleDelegate != null) {
            CameraModule.cameraModuleDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * MAIN mode runs the view work on the UI thread even when the event is posted from another
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWaterMarkEvent(WaterMarkEvent event) {
        // TEXT is static, so the new user id applies to every WaterMarkView; the invalidate below
        // redraws this one.
        WaterMarkView.TEXT = event.getUserId();
        // Created once and reused, so repeated events never stack more overlays on the content
        // view.
        if (mWaterMarkView == null) {
            mWaterMarkView = new WaterMarkView(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(mWaterMarkView);
        }
        mWaterMarkView.invalidate();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mExitReceiver);
        MiPushModule.isAppStarted = false;
        super.onDestroy();
    }
}
