/*
 * Handles taps on notifications that MessageReceiver builds: the push message from the "message"
 * extra is both queued for MiPushModule's click loop and emitted to JavaScript at once.
 */
package com.xiaomi.rn.mipush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;

public class LocalMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("message");
            MiPushModule.addMessage(message);
            MiPushModule.onNotificationMessageClicked(message);
        }
    }
}
