/*
 * Exposes the value of ChannelUtil.getChannel for the context given at construction to JavaScript
 * as the module constant CHANNEL_NAME.
 */
package com.xiaomi.smartservice.modules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.xiaomi.smartservice.utils.ChannelUtil;

import java.util.HashMap;
import java.util.Map;

public class ChannelsModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "ChannelsModule";
    private ReactApplicationContext mContext;

    public ChannelsModule(@Nullable ReactApplicationContext reactContext) {
        this.mContext = reactContext;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // A new map is built on each call, so the value is looked up again whenever React Native
        // asks for the constants.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(CHANNEL_NAME, ChannelUtil.getChannel(mContext));
        return constants;
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Key of the channel name constant
     */
    private static final String CHANNEL_NAME = "CHANNEL_NAME";
}
