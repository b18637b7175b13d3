/*
 * Holds one process-wide OneTrack analytics client for JavaScript and native callers. Either init
 * builds the client from a ReadableMap of options through initInner and stores it in a static
 * field. The tracking and common-property methods read that field and do nothing until it is set.
 * A later successful init replaces the stored client.
 */
package com.xiaomi.rn.lib.onetrack;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

public class RNOneTrackModule extends ReactContextBaseJavaModule {

    /**
     * Null until initInner gets past both required keys; every bridge method checks it before use.
     */
    private static OneTrack oneTrack;
    private static final String ERROR_ILLEGAL_PARAMS = "-1";
    private static final String KEY_IS_RELEASE_ENV = "isReleaseEnv";

    public RNOneTrackModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Entry point for native callers; the promise is built with null callbacks rather than wired
     * to JavaScript.
     */
    public static void init(ReadableMap options, Context context) {
        initInner(options, context, new PromiseImpl(null, null));
    }

    public static OneTrack getOneTrack() {
        return oneTrack;
    }

    /**
     * Both appId and channel are required; if either is null the promise is rejected with
     * ERROR_ILLEGAL_PARAMS and any client from an earlier init stays in place.
     */
    private static void initInner(ReadableMap config, Context context, Promise promise) {
        String appId = config.getString("appId");
        if (appId == null) {
            promise.reject(ERROR_ILLEGAL_PARAMS, "appId must not be null");
            return;
        }
        String channel = config.getString("channel");
        if (channel == null) {
            promise.reject(ERROR_ILLEGAL_PARAMS, "channel(渠道名称) must not be null");
            return;
        }
        Configuration.Builder builder = new Configuration.Builder();
        // Each optional key falls back to the default beside it, e.g. a map without "Mode" gives
        // OneTrack.Mode.valueOf("APP"), while a name matching no constant makes valueOf throw
        // IllegalArgumentException; the custom privacy policy is always on.
        builder.setAppId(appId).setChannel(channel).setUseCustomPrivacyPolicy(true)
                .setInternational(get(config, "international", false))
                .setMode(OneTrack.Mode.valueOf(get(config, "Mode", "APP")))
                .setPluginId(get(config, "pluginId", ""))
                .setOverrideMiuiRegionSetting(get(config, "overrideMiuiRegionSetting", false))
                .setGAIDEnable(get(config, "GAIDEnable", false))
                .setExceptionCatcherEnable(get(config, "ExceptionCatcherEnable", true))
                .setAutoTrackActivityAction(get(config, "autoTrackActivityAction", true));
        Configuration configuration = builder.build();
        oneTrack = OneTrack.createInstance(context, configuration);
        // Accepted on the new instance right after creation, so tracking is not held back waiting
        // for consent.
        oneTrack.setCustomPrivacyPolicyAccepted(true);
        // Test mode is the inverse of isReleaseEnv: true turns it off, false turns it on, and an
        // absent key leaves it as it was.
        if (config.hasKey(KEY_IS_RELEASE_ENV)) {
            OneTrack.setTestMode(!config.getBoolean(KEY_IS_RELEASE_ENV));
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void init(ReadableMap config, Promise promise) {
        initInner(config, getReactApplicationContext(), promise);
    }

    /**
     * Returns the value as converted by toHashMap, cast to the default's type, or the default when
     * the key is absent.
     */
    private static <T> T get(ReadableMap config, String key, T defaultValue) {
        if (config.hasKey(key)) {
            return (T) config.toHashMap().get(key);
        }
        return defaultValue;
    }

    /**
     * Events sent before init are dropped; null properties are passed on as null.
     */
    @ReactMethod
    public void track(String event, ReadableMap properties) {
        if (oneTrack != null) {
            oneTrack.track(event, properties == null ? null : properties.toHashMap());
        }
    }

    @ReactMethod
    public void setCommonProperty(ReadableMap properties) {
        // Unlike track, a null map is ignored here.
        if (oneTrack != null && properties != null) {
            oneTrack.setCommonProperty(properties.toHashMap());
        }
    }

    @ReactMethod
    public void clearCommonProperty() {
        if (oneTrack != null) {
            oneTrack.clearCommonProperty();
        }
    }

    @ReactMethod
    public void removeCommonProperty(String key) {
        if (oneTrack != null) {
            oneTrack.removeCommonProperty(key);
        }
    }

    @ReactMethod
    public void setInstanceId(String id) {
        if (oneTrack != null) {
            oneTrack.setInstanceId(id);
        }
    }

    @Override
    public String getName() {
        return "OneTrackModule";
    }

}
