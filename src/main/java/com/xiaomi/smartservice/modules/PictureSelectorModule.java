/*
 * Exposes a React Native bridge module whose three promise-based methods open the PictureSelector
 * library on the current activity: camera capture, an image-only gallery and a mixed image/video
 * gallery. Options come from the JS parameter map through small validating readers that fall back
 * to defaults. Picker results are converted per method into a single path string, an array of path
 * strings, or an array of string-valued metadata maps. A cancel resolves null, a missing or
 * destroyed activity rejects, and both galleries share the style built by getPictureSelectorStyle.
 */
package com.xiaomi.smartservice.modules;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.xiaomi.smartservice.R;
import com.xiaomi.smartservice.compressor.ImageVideoCompressor;
import com.xiaomi.smartservice.utils.GlideEngine;
import com.xiaomi.smartservice.utils.VideoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state; each bridge call captures its own promise and parsed options in the
 * anonymous callback, so concurrent calls do not share results.
 */
public class PictureSelectorModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "PictureSelectorModule";
    private static final String TAG = "PictureSelectorModule";
    /**
     * Error code used by every method's reject branch, so JS can tell "no activity" apart from a
     * cancel, which resolves null instead.
     */
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";

    // param key in js
    private static final String KEY_COMPRESS_QUALITY = "compressQuality";
    /**
     * Read by getImageMaxSelectCount and used by both gallery methods, not by openCamera.
     */
    private static final String KEY_MAX_SELECT_COUNT = "maxSelectCount";
    /**
     * Read by getVideoMaxSize; the value is multiplied by 1024 before being handed to
     * setSelectMaxFileSize in chooseImageAndVideo.
     */
    private static final String KEY_VIDEO_MAX_SIZE = "videoFileMaxLength";

    /**
     * Fallback for a missing or non-positive size; it becomes 50 * 1024 = 51200 at the
     * setSelectMaxFileSize call.
     */
    private static final int VIDEO_DEFAULT_MAX_SIZE = 50;

    public PictureSelectorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    //获取图片压缩质量
    private int getCompressQuality(ReadableMap params) {
        // Valid range is (0, 100]: 80 returns 80, while 0 or 150 logs an error and falls through
        // to 0, which callers treat as "skip compression".
        if(params != null && params.hasKey(KEY_COMPRESS_QUALITY)) {
            int quality = params.getInt(KEY_COMPRESS_QUALITY);
            if(quality > 0 && quality <= 100) {
                return quality;
            } else {
                Log.e(TAG, "Image " + KEY_COMPRESS_QUALITY + " parameter is invalid! must between (0, 100]");
            }
        }

        //如果未设置参数或者参数无效，则默认为压缩质量为0，即：不对图片进行压缩
        return 0;
    }

    //获得图片最大选择数
    private int getImageMaxSelectCount(ReadableMap params) {
        if(params != null && params.hasKey(KEY_MAX_SELECT_COUNT)) {
            int maxCount = params.getInt(KEY_MAX_SELECT_COUNT);
            // Valid range is [1, 9]: 4 returns 4, while 12 or 0 logs an error and falls back to 1,
            // a single-select picker.
            if(maxCount <= 9 && maxCount > 0) {
                return maxCount;
            } else {
                Log.e(TAG, "Image " + KEY_MAX_SELECT_COUNT + " parameter is invalid! must between [1, 9]");
            }
        }
        //如果未设置参数，则默认为单选
        return 1;
    }

    //获得视频最大尺寸限制
    private int getVideoMaxSize(ReadableMap params) {
        if(params != null && params.hasKey(KEY_VIDEO_MAX_SIZE)) {
            int maxSize = params.getInt(KEY_VIDEO_MAX_SIZE);
            // Any positive value is accepted with no upper bound; unlike the other readers an
            // invalid value such as -5 is not logged and just yields 50.
            if(maxSize > 0) {
                return maxSize;
            }
        }
        //如果未设置参数或者参数无效，则使用默认值50
        return VIDEO_DEFAULT_MAX_SIZE;
    }

    /**
     * 打开相机拍摄照片
     * @param params
     * @param promise
     */
    @ReactMethod
    public void openCamera(ReadableMap params, Promise promise) {
        //获得压缩质量
        final int quality = getCompressQuality(params);

        // getCurrentActivity is null when no activity is attached to the React context, which
        // sends the call to the reject branch.
        Activity currentActivity = getCurrentActivity();
        // The selector is launched only on a live activity; a destroyed one cannot host the picker
        // screen, so the promise rejects.
        if (currentActivity != null && !currentActivity.isDestroyed()) {
            PictureSelector.create(currentActivity)
                    .openCamera(SelectMimeType.ofImage())
                    .forResultActivity(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            // Only a result with exactly one item resolves the promise; the
                            // captured quality then decides whether the raw path or a compressed
                            // copy's path is returned.
                            if(result != null && result.size() == 1) {
                                // The real file path of the captured photo is what is returned or
                                // fed to the compressor.
                                String imagePath = result.get(0).getRealPath();
                                if(quality == 0) {
                                    //不需对图片进行压缩
                                    promise.resolve(imagePath);
                                } else {
                                    //对图片进行压缩
                                    String resultPath = ImageVideoCompressor.compressImage(currentActivity, imagePath, quality);
                                    // quality was fixed before the picker opened, so a quality of
                                    // 80 always leads here with compressImage(activity, path, 80).
                                    promise.resolve(resultPath);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            //用户取消时返回null
                            promise.resolve(null);
                        }
                    });
        } else {
            // Same code and message as the gallery methods' reject branches.
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
        }
    }


    /**
     * 从相册选择照片，支持单选和多选数
     * @param params 传递的参数
     * @param promise promise，用于向客户端传递值
     */
    @ReactMethod
    public void chooseImage(ReadableMap params, Promise promise) {
        //获得压缩质量
        final int compressQuality = getCompressQuality(params);
        //获得图片最大选择数
        int imageMaxSelectCount = getImageMaxSelectCount(params);

        Activity currentActivity = getCurrentActivity();
        // Same live-activity guard as openCamera; a destroyed activity cannot host the picker
        // screen.
        if (currentActivity != null && !currentActivity.isDestroyed()) {
            PictureSelector.create(currentActivity)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setMaxSelectNum(imageMaxSelectCount)
                    .setSelectorUIStyle(getPictureSelectorStyle(imageMaxSelectCount > 1))
                    .isDisplayCamera(false)
                    .forResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            // An empty selection resolves null just like a cancel, so JS sees the
                            // same value for "nothing chosen".
                            if(result != null && !result.isEmpty()) {
                                //执行图片压缩
                                List<String> imagePaths = new ArrayList<>();
                                // The compression choice is made once for the whole batch; each
                                // image is then either passed through or compressed separately.
                                if(compressQuality == 0) {
                                    //不对图片进行压缩
                                    for(LocalMedia media : result) {
                                        String imagePath = media.getRealPath();
                                        imagePaths.add(imagePath);
                                    }
                                } else {
                                    //需要对图片进行压缩
                                    for(LocalMedia media : result) {
                                        String imagePath = media.getRealPath();
                                        // Compression runs one image at a time inside the
                                        // callback, and the output keeps the selection order.
                                        String compressPath = ImageVideoCompressor.compressImage(currentActivity, imagePath, compressQuality);
                                        imagePaths.add(compressPath);
                                    }
                                }

                                // Copies the Java list into a bridge array; picking two images
                                // yields a two-element array of path strings in selection order.
                                WritableArray images = new WritableNativeArray();
                                for(String imagePath : imagePaths) {
                                    images.pushString(imagePath);
                                }
                                promise.resolve(images);
                            } else {
                                // Null rather than an empty array, matching the cancel branch.
                                promise.resolve(null);
                            }
                        }

                        @Override
                        public void onCancel() {
                            //用户取消时返回null
                            promise.resolve(null);
                        }
                    });
        } else {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
        }
    }

    /**
     * 从相册选择照片、视频，支持单选和多选数
     * @param params 传递的参数
     * @param promise promise，用于向客户端传递值
     */
    @ReactMethod
    public void chooseImageAndVideo(ReadableMap params, Promise promise) {
        //获得图片最大选择数
        int imageMaxSelectCount = getImageMaxSelectCount(params);
        //获得视频的最大尺寸限制
        int videoMaxSize = getVideoMaxSize(params);

        Activity currentActivity = getCurrentActivity();
        // Same live-activity guard as the other two methods.
        if (currentActivity != null && !currentActivity.isDestroyed()) {
            PictureSelector.create(currentActivity)
                    .openGallery(SelectMimeType.ofAll())
                    .isWithSelectVideoImage(true)
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setMaxSelectNum(imageMaxSelectCount)
                    .setMaxVideoSelectNum(9)
                    .setSelectMaxFileSize(videoMaxSize * 1024L)
                    .setSelectorUIStyle(getPictureSelectorStyle(imageMaxSelectCount > 1))
                    .isDisplayCamera(false)
                    .forResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            if(result != null && !result.isEmpty()) {
                                WritableArray images = new WritableNativeArray();
                                //构造出返回给js端的参数
                                for(LocalMedia media : result) {
                                    // Every value in the map is a string, e.g. a size of 2048 is
                                    // sent as "2048", so JS must parse numbers itself.
                                    WritableMap imageMap = Arguments.createMap();
                                    String mimeType = media.getMimeType();
                                    imageMap.putString("mimeType", mimeType);
                                    imageMap.putString("path", media.getRealPath());
                                    imageMap.putString("size", String.valueOf(media.getSize()));
                                    // With an empty MIME type the entry carries only mimeType,
                                    // path and size, with no dimensions.
                                    if(!TextUtils.isEmpty(mimeType)) {
                                        if(mimeType.startsWith("video")) {
                                            // Video entries also carry a thumbnail path and the
                                            // duration as a string, taken from the LocalMedia.
                                            imageMap.putString("thumbnailPath", media.getVideoThumbnailPath());
                                            imageMap.putString("duration", String.valueOf(media.getDuration()));

                                            // Video dimensions are read from the file through
                                            // VideoUtil rather than from the LocalMedia; if it
                                            // returns null, width and height are left out of the
                                            // map.
                                            Map<String, Object> videoInfo = VideoUtil.getVideoInfo(currentActivity, media.getRealPath());
                                            if(videoInfo != null) {
                                                // String.valueOf on a map entry turns a missing
                                                // "width" key into the string "null" rather than
                                                // dropping the field.
                                                imageMap.putString("width", String.valueOf(videoInfo.get("width")));
                                                imageMap.putString("height", String.valueOf(videoInfo.get("height")));
                                            }
                                        } else if(mimeType.startsWith("image")){
                                            // Image dimensions come straight from the LocalMedia;
                                            // MIME types that start with neither "video" nor
                                            // "image" get no width or height.
                                            imageMap.putString("width", String.valueOf(media.getWidth()));
                                            imageMap.putString("height", String.valueOf(media.getHeight()));
                                        }
                                    }
                                    // Entries are pushed in the order the picker returned them.
                                    images.pushMap(imageMap);
                                }

                                //通知客户端
                                promise.resolve(images);
                            } else {
                                promise.resolve(null);
                            }
                        }

                        @Override
                        public void onCancel() {
                            //用户取消时返回null
                            promise.resolve(null);
                        }
                    });
        } else {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
        }
    }


    /**
     * Builds a fresh style object on each call; only the selection checkbox look depends on
     * multiSelect, and every other setting is the same for both galleries.
     */
    private PictureSelectorStyle getPictureSelectorStyle(boolean multiSelect) {
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();

        // 标题UI样式
        TitleBarStyle titleBarStyle = new TitleBarStyle();
        // Title bar and bottom bar share height 160 and text size 18; the cancel button is hidden.
        titleBarStyle.setTitleBarHeight(160);
        titleBarStyle.setTitleCancelTextSize(18);
        titleBarStyle.setHideCancelButton(true);
        selectorStyle.setTitleBarStyle(titleBarStyle);

        // 底部UI样式
        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomNarBarHeight(160);
        bottomNavBarStyle.setBottomPreviewNormalTextSize(18);
        bottomNavBarStyle.setBottomEditorTextSize(18);
        bottomNavBarStyle.setBottomPreviewNormalTextColor(Color.WHITE);
        bottomNavBarStyle.setBottomPreviewSelectTextColor(Color.WHITE);
        bottomNavBarStyle.setBottomSelectNumTextColor(Color.BLACK);
        bottomNavBarStyle.setBottomSelectNumTextSize(18);
        // Turns off the count tip on the complete button, leaving the count to the numbered
        // checkboxes in multi-select mode.
        bottomNavBarStyle.setCompleteCountTips(false);
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);

        // 主体UI样式
        SelectMainStyle mainStyle = new SelectMainStyle();
        // Label shown on the confirm button ("Done").
        mainStyle.setSelectText("完成");
        mainStyle.setSelectTextSize(18);
        mainStyle.setSelectTextColor(Color.WHITE);
        mainStyle.setSelectNormalTextSize(18);
        // Places the confirm control in the top bar and the preview selector in the bottom bar.
        mainStyle.setCompleteSelectRelativeTop(true);
        mainStyle.setPreviewSelectRelativeBottom(true);
        // Multi-select gets numbered checkboxes with the pic_selector_cb_bg drawable, while single
        // select uses the plain pic_selector_checkbox drawable.
        if(multiSelect) {
            mainStyle.setSelectNumberStyle(true);
            mainStyle.setSelectBackground(R.drawable.pic_selector_cb_bg);
        } else {
            mainStyle.setSelectBackground(R.drawable.pic_selector_checkbox);
        }
        // The preview screen uses the plain checkbox drawable whatever the selection mode.
        mainStyle.setPreviewSelectBackground(R.drawable.pic_selector_checkbox);
        selectorStyle.setSelectMainStyle(mainStyle);

        return selectorStyle;
    }

    /**
     * JS reaches this module through the name returned here, which must match the name the JS side
     * looks up.
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
