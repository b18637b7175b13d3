/*
 * Holds the event name and parameter keys that StartupMarker uses when it sends startup timings
 * through OneTrack.
 */
package com.xiaomi.smartservice.perf;

public class PerfConstants {

    public static class OneTrackEvent {
        public static final String APP_STARTUP_TIME = "perf_app_start_time";
    }

    public static class OneTrackParams {
        public static final String ARG_NATIVE_TIME = "native_time";
        public static final String ARG_JS_TIME = "js_time";
        public static final String ARG_START_TIME = "start_time";
    }
}
