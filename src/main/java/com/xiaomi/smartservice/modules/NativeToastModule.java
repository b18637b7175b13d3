/*
 * Shows toasts to JavaScript callers. getConstants exports the type, duration and gravity codes,
 * and show reads them from a config map, with defaults. getCustomToastView inflates the
 * icon-and-text view on the current activity's UI thread. The promise resolves right away whether
 * or not a toast is shown.
 */
package com.xiaomi.smartservice.modules;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.xiaomi.smartservice.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a custom-layout toast with an icon per type. show() stores type, duration and gravity in
 * fields and hands the UI-thread task its own copies, so a later call cannot change them.
 */
public class NativeToastModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "NativeToastModule";

    private static final int TYPE_NORMAL = 0; // 普通
    private static final int TYPE_IMPORTANT = 1; // 重要
    private static final int TYPE_ERROR = 2; // 错误
    private static final int TYPE_SUCCESS = 3; // 成功
    private static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    private static final int LENGTH_LONG = Toast.LENGTH_LONG;
    private static final int GRAVITY_CENTER = Gravity.CENTER;
    /**
     * The top and bottom variants are combined with CENTER_HORIZONTAL. Only these two get the
     * vertical toastYOffset; GRAVITY_CENTER gets none.
     */
    private static final int GRAVITY_TOP_CENTER = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private static final int GRAVITY_BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    private int type;
    private int duration;
    private int gravity;

    /**
     * Maps each TYPE_* code to its drawable and is filled once in the constructor.
     */
    private final SparseIntArray iconMap = new SparseIntArray();
    private final ReactApplicationContext mContext;
    private int toastYOffset;

    public NativeToastModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        iconMap.put(TYPE_NORMAL, R.drawable.ic_toast_normal);
        iconMap.put(TYPE_IMPORTANT, R.drawable.ic_toast_important);
        iconMap.put(TYPE_ERROR, R.drawable.ic_toast_error);
        iconMap.put(TYPE_SUCCESS, R.drawable.ic_toast_success);
        // Taken from the system display metrics at construction, so a 2400-pixel-high screen gives
        // 400. The value is computed only once.
        toastYOffset = Resources.getSystem().getDisplayMetrics().heightPixels / 6; // 屏幕的1/6
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> map = new HashMap<>();
        map.put("TYPE_NORMAL", TYPE_NORMAL);
        map.put("TYPE_IMPORTANT", TYPE_IMPORTANT);
        map.put("TYPE_ERROR", TYPE_ERROR);
        map.put("TYPE_SUCCESS", TYPE_SUCCESS);
        map.put("LENGTH_SHORT", LENGTH_SHORT);
        map.put("LENGTH_LONG", LENGTH_LONG);
        map.put("GRAVITY_CENTER", GRAVITY_CENTER);
        map.put("GRAVITY_TOP_CENTER", GRAVITY_TOP_CENTER);
        map.put("GRAVITY_BOTTOM_CENTER", GRAVITY_BOTTOM_CENTER);
        return map;
    }

    private View getCustomToastView(int type, String msg) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.toast_view, null);
        final ImageView icon = layout.findViewById(R.id.toast_icon);
        final TextView content = layout.findViewById(R.id.toast_content);
        // SparseIntArray returns 0 for a type with no mapping, such as 7, so an unknown type
        // passes resource id 0 here.
        icon.setImageResource(iconMap.get(type)); // 设置图标
        content.setText(msg); // 设置文本内容
        // Length counts UTF-16 chars. A four-character message is centered, while one of five or
        // more is top-aligned.
        if (msg.length() < 5) {
            // 文字较少，居中显示
            layout.setGravity(Gravity.CENTER);
        } else {
            layout.setGravity(Gravity.TOP);
        }
        return layout;
    }

    @ReactMethod
    public void show(ReadableMap config, Promise callback) {
        // Each optional key falls back to a default: TYPE_NORMAL, LENGTH_SHORT or GRAVITY_CENTER.
        // Values outside the exported constants are passed through unchecked.
        type = TYPE_NORMAL;
        if (config.hasKey("type")) {
            type = config.getInt("type");
        }
        final String text = config.getString("text");
        duration = LENGTH_SHORT;
        if (config.hasKey("duration")) {
            duration = config.getInt("duration");
        }
        gravity = GRAVITY_CENTER;
        if (config.hasKey("gravity")) {
            gravity = config.getInt("gravity");
        }
        final Activity activity = getCurrentActivity();
        // With no live activity, or with null or empty text, nothing is shown, yet the promise
        // still resolves.
        if (activity != null && !activity.isDestroyed() && !TextUtils.isEmpty(text)) {
           final int type = this.type, duration = this.duration, gravity = this.gravity;
           activity.runOnUiThread(() -> {
               final View customToastView = getCustomToastView(type, text);
               Toast toast = new Toast(mContext);
               toast.setView(customToastView);
               // With GRAVITY_TOP_CENTER on that 2400-pixel screen, the toast sits 400 px below
               // the top edge.
               toast.setGravity(gravity, 0, gravity == GRAVITY_CENTER ? 0 : toastYOffset);
               toast.setDuration(duration);
               toast.show();
            });
        }
        // This resolves before the UI-thread task runs, so JS cannot learn whether the toast
        // appeared.
        callback.resolve(null);
    }
}
