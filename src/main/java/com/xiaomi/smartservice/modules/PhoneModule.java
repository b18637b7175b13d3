/*
 * Answers two device questions for JavaScript: whether the navigation bar is showing, via
 * NavBarUtil on the current activity, and whether a path names an existing regular file. Both
 * resolve a boolean and turn errors or missing input into false.
 */
package com.xiaomi.smartservice.modules;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.xiaomi.smartservice.utils.NavBarUtil;

import java.io.File;

public class PhoneModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "PhoneModule";

    public PhoneModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void isNavigationBarVisible(Promise promise) {
        try {
            final Activity activity = getCurrentActivity();
            // Without a live activity the answer is false rather than an error.
            if (activity != null && !activity.isDestroyed()) {
                // 判断虚拟导航键是否显示
                promise.resolve(NavBarUtil.isNavBarShown(activity));
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isFileExists(String filePath, Promise promise) {
        if (TextUtils.isEmpty(filePath)) {
            promise.resolve(false);
            return;
        }
        if (filePath.startsWith("file:///")) {
            filePath = filePath.replaceFirst("file://", "");
        }
        final File file = new File(filePath);
        // Directories yield false, because the path must exist and be a regular file.
        promise.resolve(file.exists() && file.isFile());
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
