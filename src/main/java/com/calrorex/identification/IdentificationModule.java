/*
 * Connects a JavaScript call to a face liveness check and returns the captured images.
 * startMegLive registers a result listener and hands off to enterNextPage. That method fetches a
 * license using a device UUID, raises the screen to full brightness and starts LivenessActivity
 * for a result. When the activity returns, the listener restores the saved brightness and parses
 * the JSON result. On success it saves three captured images as JPG files and resolves the stored
 * promise with their paths and the delta string. The pending promise and the saved brightness are
 * static or instance state that the launch path and the result path share.
 */
package com.calrorex.identification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.megvii.licensemanager.Manager;
import com.megvii.livenessdetection.LivenessLicenseManager;
import com.megvii.livenesslib.LivenessActivity;
import com.megvii.livenesslib.util.ConUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentificationModule extends ReactContextBaseJavaModule {

    /**
     * Static, so it holds the context of the most recently constructed module; both methods use it
     * to add and remove the result listener.
     */
    private static ReactApplicationContext mReactApplicationContext;

    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_FAILED_TO_SHOW_PICKER = "E_FAILED_TO_SHOW_PICKER";
    private static final String E_NO_IMAGE_DATA_FOUND = "E_NO_IMAGE_DATA_FOUND";
    private static final String E_PICKER_CANCELLED = "E_PICKER_CANCELLED";

    private static final int IMAGE_PICKER_REQUEST = 467081;
    /**
     * Request code for the liveness screen; the listener ignores results that carry any other
     * code.
     */
    private static final int PAGE_INTO_LIVENESS = 100;

    public IdentificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactApplicationContext = reactContext;
    }

    private void checkID(int id) {
        int reId = R.string.verify_success;
        if (id == R.string.verify_success) {
            reId = R.string.verify_success;
        } else if (id == R.string.liveness_detection_failed_not_video) {
            reId = R.string.liveness_detection_failed_not_video;
        } else if (id == R.string.liveness_detection_failed_timeout) {
            reId = R.string.liveness_detection_failed_timeout;
        } else {
            reId = R.string.liveness_detection_failed;
        }
    }

    /**
     * Brightness read before it is raised to 255, so it can be written back later. If that read
     * throws, the value from an earlier call is kept, or 50 on the first call.
     */
    private static int screenBrightness = 50;

    /**
     * Promise of the call in progress. enterNextPage sets it and the listener settles it. A second
     * call made before the result arrives overwrites it, so the first promise is never settled.
     */
    private Promise mPickerPromise;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode != PAGE_INTO_LIVENESS) return;
            // Writing system settings can throw, for example without permission to change them.
            // The error is swallowed so that the result is still delivered.
            try {
                //恢复主页面屏幕亮度
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenBrightness);
            } catch (Exception e) {
            }

            // Outcomes that are not successful but not cancelled resolve with this empty map, so
            // JavaScript sees failure as missing keys rather than a rejection.
            WritableMap resMap = new WritableNativeMap();
            if (mPickerPromise != null) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    mPickerPromise.reject(E_PICKER_CANCELLED, "Image picker was cancelled");
                } else if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        mPickerPromise.reject(E_PICKER_CANCELLED, "Intent is null");
                        return;
                    }
                    Bundle extras = data.getExtras();
                    String delta = null;
                    String jsonStr = extras.getString("result");
                    boolean verify_success = false;
                    Map<String, byte[]> map;
                    byte[] img_best = null;
                    byte[] img_env = null;
                    byte[] imageAction1 = null;
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        String validateErrorMsg = jsonObj.getString("result");
                        // Success means only that the "result" text contains the fixed success
                        // phrase. Any other message goes to the else branch and resolves an empty
                        // map.
                        if (!"".equals(validateErrorMsg) && validateErrorMsg.contains("验证成功")) {
                            verify_success = true;
                        }
                        Log.e("ERROR", jsonObj.toString());
                        if (verify_success) {
                            delta = extras.getString("delta");
                            // The images bundle is cast unchecked to a map of byte arrays keyed by
                            // image name.
                            map = (Map<String, byte[]>) extras.getSerializable("images");
                            img_best = map.get("image_best");
                            img_env = map.get("image_env");
                            imageAction1 = map.get("image_action1");
                        } else {
                            mPickerPromise.resolve(resMap);
                            return;
                        }
                        // A success without the action image is treated like a failure and
                        // resolves an empty map.
                        if (imageAction1 == null || imageAction1.length <= 0) {
                            mPickerPromise.resolve(resMap);
                            return;

                        }
                        // Each saved file's returned path string is passed to JavaScript, so the
                        // caller reads the images from disk rather than receiving their bytes.
                        String bestPath = ConUtil.saveJPGFile(activity, img_best, "image_best");
                        String envPath = ConUtil.saveJPGFile(activity, img_env, "image_env");
                        String imageAction1Path = ConUtil.saveJPGFile(activity, imageAction1, "image_action1");

                        resMap.putString("bestPath", bestPath);
                        resMap.putString("envPath", envPath);
                        resMap.putString("imageAction1Path", imageAction1Path);
                        resMap.putString("delta", delta);
                        mPickerPromise.resolve(resMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mPickerPromise.resolve(resMap);
                    }
                } else {
                    // Result codes other than OK and CANCELED, such as custom codes, also resolve
                    // an empty map.
                    mPickerPromise.resolve(resMap);
                }
            }
            // Unregistering here stops the listener from reacting to later activity results;
            // startMegLive adds it again on each call.
            mReactApplicationContext.removeActivityEventListener(mActivityEventListener);
        }
    };

    @ReactMethod
    public void startMegLive(Promise promise) {
        // Registered before launching, so the activity result cannot arrive while no listener is
        // in place.
        mReactApplicationContext.addActivityEventListener(mActivityEventListener);
        WritableMap resMap = new WritableNativeMap();
        resMap.putString("startMegLive: ", "121231312startMegLive");
        enterNextPage(promise);
    }

    private void enterNextPage(Promise promise) {
        // Null when no activity is in the foreground; the call then rejects and undoes the
        // registration made in startMegLive.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            mReactApplicationContext.removeActivityEventListener(mActivityEventListener);
            return;
        }
        // Stored before launching so the listener can settle it. The catch below also relies on it
        // being set.
        mPickerPromise = promise;
        try {
            String uuid = ConUtil.getUUIDString(currentActivity);
            Manager manager = new Manager(currentActivity);
            LivenessLicenseManager licenseManager = new LivenessLicenseManager(currentActivity);
            manager.registerLicenseManager(licenseManager);
            // The license is requested before the liveness screen starts.
            manager.takeLicenseFromNetwork(uuid);
            //提亮屏幕，以便取图正常
            try {
                // Brightness is raised to 255, the top of this setting's 0–255 range, after the
                // current value is saved for restoring.
                screenBrightness = Settings.System.getInt(currentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                Settings.System.putInt(currentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
            } catch (Exception e) {
            }
            Intent intent = new Intent(currentActivity, LivenessActivity.class);
            currentActivity.startActivityForResult(intent, PAGE_INTO_LIVENESS);
        } catch (Exception e) {
            // 恢复主页面屏幕亮度
            try {
                Settings.System.putInt(currentActivity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        screenBrightness);
            } catch (Exception ignored) {
            }
            // Any failure from the license step or the launch restores brightness, rejects with
            // the exception and clears the pending promise.
            mPickerPromise.reject(E_FAILED_TO_SHOW_PICKER, e);
            mPickerPromise = null;
            Log.d("Error", "======55555=======");
            Log.e("Error", "an error occured when collect crash info", e);
            mReactApplicationContext.removeActivityEventListener(mActivityEventListener);
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.Identification.
        return "Identification";
    }

}
