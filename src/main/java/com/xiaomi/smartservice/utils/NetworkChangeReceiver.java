/*
 * Forwards network-change broadcasts to React Native JavaScript as the event
 * event_network_status_changed with no payload. It does so only when
 * NetworkUtil.isNetworkSwitchTurnOn returns true for the receiving context.
 */
package com.xiaomi.smartservice.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String EVENT_NETWORK_STATUS_CHANGED = "event_network_status_changed";

    private ReactContext mContext;

    public NetworkChangeReceiver(ReactContext context) {
        super();
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a ReactContext there is no JS module to emit to, so the broadcast is dropped.
        if (mContext != null && NetworkUtil.isNetworkSwitchTurnOn(context)) {
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_NETWORK_STATUS_CHANGED, null);
        }
    }
}
