/*
 * Gives React Native JavaScript two ways to watermark content. addWaterMarkView posts a
 * WaterMarkEvent carrying a user id on the default EventBus, and addWaterMarkToImage draws text
 * onto a local image file. The path is checked on the calling thread. An io thread then loads the
 * image with Glide, draws with a lazily built shared Paint and saves a JPEG copy in the activity
 * cache directory. The promise resolves with the new path, or with the original path when nothing
 * was drawn.
 */
package com.xiaomi.smartservice.modules;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.xiaomi.smartservice.events.WaterMarkEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;

public class WaterMarkModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "WaterMarkModule";

    private static final String PARAM_KEY_WATER_MARK_TEXT = "waterMarkText";
    private static final String PARAM_KEY_IMAGE_URI = "imageUri";

    /**
     * Static and shared by every instance; built by initPainter the first time an image is drawn.
     */
    private static Paint mPainter;

    public WaterMarkModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void addWaterMarkView(String userId) {
        // Only posts the event; subscribers to WaterMarkEvent do the drawing, and nothing is
        // returned to JavaScript.
        EventBus.getDefault().post(new WaterMarkEvent(userId));
    }

    @ReactMethod
    public void addWaterMarkToImage(ReadableMap params, Promise promise) {
        // Each failed check rejects with code "error" and returns before any background work
        // starts.
        if (!params.hasKey(PARAM_KEY_IMAGE_URI) || !params.hasKey(PARAM_KEY_WATER_MARK_TEXT)) {
            reject(promise, "缺少imageUri或waterMarkText参数！");
            return;
        }

        String imageUriStr = params.getString(PARAM_KEY_IMAGE_URI);
        String waterMarkText = params.getString(PARAM_KEY_WATER_MARK_TEXT);
        if (TextUtils.isEmpty(imageUriStr) || TextUtils.isEmpty(waterMarkText)) {
            reject(promise, "imageUri或waterMarkText参数不能为空！");
            return;
        }

        // 去掉file://前缀，File无法识别这种路径
        if (imageUriStr.startsWith("file://")) {
            imageUriStr = imageUriStr.replaceFirst("file://", "");
        }
        // 检查是否为存在的文件
        File file = new File(imageUriStr);
        if (!file.exists()) {
            reject(promise, "图片文件不存: " + imageUriStr);
            return;
        }
        if (!file.isFile()) {
            reject(promise, "imageUri不合法: " + imageUriStr);
            return;
        }

        // Needed because imageUriStr is reassigned above, and the lambda can only capture
        // effectively final variables.
        final String finalImageUriStr = imageUriStr;
        Observable.just(imageUriStr)
                .map(it -> {
                    Activity activity = getCurrentActivity();
                    if (activity != null && !activity.isDestroyed()) {
                        Bitmap bitmap = Glide.with(activity)
                                .asBitmap()
                                .load(it)
                                .submit()
                                .get();
                        if (bitmap != null) {
                            Bitmap.Config config = bitmap.getConfig();
                            if (config == null) {
                                config = Bitmap.Config.ARGB_8888;
                            }
                            // Canvas needs a mutable bitmap, so the text is drawn on a mutable
                            // copy; the fallback covers a null config.
                            Bitmap newBitmap = bitmap.copy(config, true);
                            Canvas canvas = new Canvas(newBitmap);
                            initPainter();
                            // The baseline is at y=40, so 30-pixel text lands near the top-left
                            // corner, 10 pixels in from the left edge.
                            canvas.drawText(waterMarkText, 10, 40, mPainter);

                            File cacheFile = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
                            FileOutputStream outputStream = new FileOutputStream(cacheFile);
                            try {
                                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.flush();
                            } finally {
                                outputStream.close();
                            }
                            return cacheFile;

                        }
                    }
                    // RxJava 2 does not pass null on, so the original file marks "not drawn".
                    return file;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File imgFile) {
                        // Compares references: only the exact File object returned as the
                        // not-drawn marker matches.
                        if (imgFile == file) {
                            // 没有成功，则返回原图片地址
                            promise.resolve(finalImageUriStr);
                        } else {
                            // 返回新图地址
                            promise.resolve(imgFile.getAbsolutePath());
                        }
                    }
                }, throwable -> reject(promise, throwable.getLocalizedMessage()));
    }

    private void reject(Promise promise, String msg) {
        promise.reject("error", msg);
    }

    /**
     * Synchronized because io threads may draw concurrently; the null check keeps one white
     * 30-pixel Paint.
     */
    private static synchronized void initPainter() {
        if (mPainter == null) {
            mPainter = new Paint();
            mPainter.setTextSize(30);
            mPainter.setDither(true);
            mPainter.setFilterBitmap(true);
            mPainter.setColor(Color.WHITE);
        }
    }
}
