/*
 * Clickable text span that holds a context and a URL. When tapped, it fires a VIEW intent for the
 * parsed URL so that a handler such as a browser can open it.
 */
package com.xiaomi.smartservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * 协议文字链接：点击后用浏览器打开协议地址
 */
public class PolicyClickableSpan extends ClickableSpan {
    private final Context mContext;
    private final String mUrl;

    public PolicyClickableSpan(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; without
        // it Android throws when the activity is started.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }
}
