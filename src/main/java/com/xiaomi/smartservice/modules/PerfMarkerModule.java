/*
 * Lets JavaScript report when its launch finished, forwarding the timestamp to the StartupMarker
 * singleton.
 */
package com.xiaomi.smartservice.modules;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.xiaomi.smartservice.perf.StartupMarker;

public class PerfMarkerModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "PerfMarkerModule";

    public PerfMarkerModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void markAppLaunched(ReadableMap map, Promise callback) {
        try {
            // The ts value arrives as a decimal string, so "1234" becomes 1234L. A missing key or
            // non-numeric text is caught and only logged, and the promise resolves null either
            // way.
            final String startupTs = map.getString("ts");
            final long ts = Long.parseLong(startupTs);
            StartupMarker.getInstance().recordJsLaunched(ts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.resolve(null);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
