/*
 * Collects startup timestamps in static fields and, when PerfManager notifies it, sends the
 * derived durations once as a OneTrack event. recordAppStart and recordNativeLaunched must run
 * before recordJsLaunched, because it subtracts their stored times; any time not yet recorded is
 * still 0 and skews the results. update sends only on a NotifyObj whose shouldUpdate is true and
 * only while a OneTrack instance is available, and it then sets a flag that blocks later sends.
 */
package com.xiaomi.smartservice.perf;

import android.util.Log;

import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.rn.lib.onetrack.RNOneTrackModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 记录应用启动、原生启动完成和 JS 启动完成的时间戳，在
 * 切到灰度开启后，将时间差得出的值上报。
 */
public class StartupMarker implements Observer {
    private static final String TAG = "StartupMarker";

    private final static StartupMarker sInstance = new StartupMarker();
    private static long sAppStartTime = 0;
    private static long sNativeLaunchFinishTime = 0;
    private static long sJsLaunchTime = 0;
    private static long sNativeLaunchTime = 0;
    private static long sTotalLaunchTime = 0;

    private static boolean sIsRecord = false;

    private StartupMarker() {
    }

    public static StartupMarker getInstance() {
        return sInstance;
    }

    public void recordAppStart() {
        sAppStartTime = System.currentTimeMillis();
    }

    public void recordNativeLaunched() {
        sNativeLaunchFinishTime = System.currentTimeMillis();
    }

    /**
     * Derives three durations. With app start 1000, native finish 1300 and jsLaunchTime 2000,
     * native is 300, js is 700 and total is 1000. jsLaunchTime has to come from the same
     * millisecond clock as System.currentTimeMillis for these differences to hold.
     */
    public void recordJsLaunched(long jsLaunchTime) {
        sNativeLaunchTime = sNativeLaunchFinishTime - sAppStartTime;
        sJsLaunchTime = jsLaunchTime - sNativeLaunchFinishTime;
        sTotalLaunchTime = jsLaunchTime - sAppStartTime;
    }

    @Override
    public void update(Observable o, Object arg) {
        Log.i(TAG, "StartupMarker update: ");
        // sIsRecord is static and is not reset in this class, so the report is sent at most once
        // per process.
        if (sIsRecord) {
            Log.i(TAG, "update: 已上报启动耗时，直接返回");
            return;
        }

        if ((arg instanceof PerfManager.NotifyObj) && ((PerfManager.NotifyObj) arg).shouldUpdate) {
            OneTrack oneTrack = RNOneTrackModule.getOneTrack();
            // When OneTrack is unavailable nothing is sent and sIsRecord stays false, so a later
            // notification can try again.
            if (oneTrack != null) {
                Map<String, Object> params = new HashMap<>();
                params.put(PerfConstants.OneTrackParams.ARG_NATIVE_TIME, sNativeLaunchTime);
                params.put(PerfConstants.OneTrackParams.ARG_JS_TIME, sJsLaunchTime);
                params.put(PerfConstants.OneTrackParams.ARG_START_TIME, sTotalLaunchTime);

                oneTrack.track(PerfConstants.OneTrackEvent.APP_STARTUP_TIME, params);
                sIsRecord = true;
                Log.i(TAG, "update: 成功上报启动耗时，total time = " + sTotalLaunchTime);
            }
        }
    }
}
