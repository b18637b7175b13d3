/*
 * Exposes camera, video recording and QR scanning to React Native, each answered through a
 * promise. Every JS call builds a new Delegate around the current activity and the promise, stores
 * it in the static cameraModuleDelegate, and then starts the capture or scan screen for a result.
 * The promise is only settled once outside code passes the activity result to that delegate's
 * onActivityResult. That method tells the two screens apart by request code and resolves with
 * null, the scanned text or a map describing the captured file.
 */
package com.xiaomi.smartservice.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.xiaomi.smartservice.camera.ImageVideoCaptureActivity;
import com.xiaomi.smartservice.camera.QrScanActivity;
import com.xiaomi.smartservice.im.utils.FileUtil;
import com.xiaomi.smartservice.utils.VideoUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class CameraModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "XMCameraModule";

    /**
     * 拍照的回调码
     */
    public static final int REQ_CAPTURE_CODE = 5000;

    /**
     * 扫码的回调码
     */
    public static final int REQ_SCAN_QR_CODE = 5001;

    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";

    /**
     * Holds only the delegate of the latest call. A new call replaces it, so a later result
     * settles the newest promise.
     */
    public static Delegate cameraModuleDelegate;

    public CameraModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void launchCamera(Promise promise) {
        // getCurrentActivity may return null; then nothing launches and the promise rejects.
        cameraModuleDelegate = new Delegate(getCurrentActivity(), promise);
        cameraModuleDelegate.launchCamera(false);
    }

    @ReactMethod
    public void scanQrCode(Promise promise) {
        cameraModuleDelegate = new Delegate(getCurrentActivity(), promise);
        cameraModuleDelegate.scanQrCode();
    }

    @ReactMethod
    public void recordVideo(Promise promise) {
        cameraModuleDelegate = new Delegate(getCurrentActivity(), promise);
        cameraModuleDelegate.launchCamera(true);
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    public static class Delegate {
        private final WeakReference<Activity> weakRef;
        private final Promise promise;

        /**
         * The activity is held weakly so a pending delegate does not keep a finished activity
         * alive. Each use checks that the activity is still there and not destroyed.
         */
        public Delegate(Activity activity, Promise promise) {
            this.weakRef = new WeakReference<>(activity);
            this.promise = promise;
        }

        public void launchCamera(boolean onlyRecordVideo) {
            Activity activity = weakRef.get();
            if (activity != null && !activity.isDestroyed()) {
                Intent intent = new Intent(activity, ImageVideoCaptureActivity.class);
                // The extra is only put when true, so a plain launchCamera call sends none.
                if (onlyRecordVideo) {
                    intent.putExtra("onlyRecordVideo", true);
                }
                activity.startActivityForResult(intent, CameraModule.REQ_CAPTURE_CODE);
            } else {
                promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            }
        }

        public void scanQrCode() {
            Activity activity = weakRef.get();
            if (activity != null && !activity.isDestroyed()) {
                Intent intent = new Intent(activity, QrScanActivity.class);
                activity.startActivityForResult(intent, CameraModule.REQ_SCAN_QR_CODE);
            } else {
                promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            }
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled or empty result of this module's screens resolves with null.
            if (data == null || resultCode != Activity.RESULT_OK) {
                if (promise != null && (requestCode == CameraModule.REQ_CAPTURE_CODE
                        || requestCode == CameraModule.REQ_SCAN_QR_CODE)) {
                    promise.resolve(null);
                }
                return;
            }
            // Only OK results with data reach here. Other request codes are ignored and leave the
            // promise as it is.
            switch (requestCode) {
                case CameraModule.REQ_CAPTURE_CODE:
                    onTakePicOrRecordVideo(data);
                    break;
                case CameraModule.REQ_SCAN_QR_CODE:
                    onScanResult(data);
                    break;
                default:
                    break;
            }
        }

        private void onScanResult(Intent data) {
            // Resolves with whatever string the scan screen put under "data", which is null if it
            // put none.
            String qrCodeContent = data.getStringExtra("data");
            if (promise != null) {
                promise.resolve(qrCodeContent);
            }
        }

        @SuppressLint("CheckResult")
        private void onTakePicOrRecordVideo(Intent data) {
            // The capture screen reports the file path under "path" and its kind under "type". The
            // type decides which fields the result map gets.
            String photoPath = data.getStringExtra("path");
            String type = data.getStringExtra("type");
            File photo = new File(photoPath);
            Activity activity = weakRef.get();
            // Nothing is resolved here when the activity has gone or the file does not exist.
            if (promise != null && activity != null && photo.exists() && !activity.isDestroyed()) {
                // The emitted item is ignored and only starts the chain. The file inspection in
                // map runs on the io scheduler, and the promise is resolved on the main thread.
                Observable.just("")
                    .map(s -> {
                        // All values are strings, size included: a 2048-byte file gives "2048". An
                        // image adds mimeType, width and height. A video adds mimeType and, when
                        // VideoUtil returns info, width, height, duration and thumbnailPath. Any
                        // other type leaves only path and size.
                        WritableMap map = new WritableNativeMap();
                        map.putString("path", photoPath);
                        map.putString("size", String.valueOf(photo.length()));
                        if ("image".equals(type)) {
                            map.putString("mimeType", "image/jpeg");
                            Size size = FileUtil.getImageSize(photoPath);
                            map.putString("width", String.valueOf(size.getWidth()));
                            map.putString("height", String.valueOf(size.getHeight()));
                        } else if ("video".equals(type)) {
                            map.putString("mimeType", "video/mp4");
                            Map<String, Object> videoInfo = VideoUtil.getVideoInfo(activity, photoPath);
                            if (videoInfo != null) {
                                map.putString("width", String.valueOf(videoInfo.get("width")));
                                map.putString("height", String.valueOf(videoInfo.get("height")));
                                map.putString("duration", String.valueOf(videoInfo.get("duration")));
                                map.putString("thumbnailPath", (String) videoInfo.get("thumbnail"));
                            }
                        }
                        return map;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(promise::resolve);
            }
        }
    }
}
