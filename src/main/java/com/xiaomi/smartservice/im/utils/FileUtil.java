/*
 * Gathers local file facts and media metadata, and runs image and video compression off the main
 * thread. getFileName, getFileSize, getImageSize and getFileFormat read the local file
 * synchronously and fall back to null, 0, a 0×0 size or an empty string when the file is missing
 * or unreadable. getVideoInformation, compressImage and compressVideo each push one path through
 * an RxJava chain: the work runs on the io scheduler and the result reaches a listener on the main
 * thread. getVideoInformation also hands the extracted cover frame to the given FileUploader and
 * reports the uploaded URL in place of the local path.
 */
package com.xiaomi.smartservice.im.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Size;

import com.xiaomi.smartservice.compressor.ImageVideoCompressor;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileUtil {

    /**
     * Keys of the map passed to GetVideoInformationListener.onVideoInfo: the duration in seconds
     * and the width and height are Integers, and the cover is a String holding either a local path
     * or a remote URL.
     */
    public static final String KEY_VIDEO_COVER = "videoCover";
    public static final String KEY_VIDEO_DURATION = "videoDuration";
    public static final String KEY_VIDEO_WIDTH = "videoWidth";
    public static final String KEY_VIDEO_HEIGHT = "videoHeight";

    /**
     * Returns null, not an empty string, when no file exists at the path; MessageCreator passes
     * that value straight into message bodies.
     */
    public static String getFileName(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.getName();
        } else {
            return null;
        }
    }

    /**
     * A missing path gives 0, the same as an empty file.
     */
    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.length();
        } else {
            return 0;
        }
    }

    /**
     * Extracts the duration, the display size and a first-frame cover, writes the cover as a JPEG
     * into the cache directory, uploads it, then calls the listener with the map. Any failure
     * before the cover is written leaves the map without KEY_VIDEO_COVER and ends in a single
     * onError.
     */
    public static void getVideoInformation(Context context, FileUploader fileUploader, String videoPath, GetVideoInformationListener listener) {
        Observable.just(videoPath).map((Function<String, Map<String, Object>>) path -> {
            Map<String, Object> map = new HashMap<>();
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                // Duration is stored in whole seconds by integer division, so 12,345 ms gives 12.
                // A missing metadata value makes parseInt throw, and the catch below absorbs it.
                media.setDataSource(path);

                //视频第一帧封面
                Bitmap bitmap = media.getFrameAtTime();
                //视频时长（转换为s）
                map.put(KEY_VIDEO_DURATION, Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                //视频尺寸宽度
                int width = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                //视频尺寸高度
                int height = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                //视频方向 角度
                int degrees = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                //90 或 270，宽高要处理下
                if (degrees == 90 || degrees == 270) {
                    // Swaps the two values in one expression. The right side reads the old height
                    // first, then the embedded assignment stores the old width into height, and
                    // the * 0 cancels it out. A 1920×1080 clip with rotation 90 is reported as
                    // 1080 wide and 1920 high.
                    width = height + (height = width) * 0;
                    map.put(KEY_VIDEO_WIDTH, width);
                    map.put(KEY_VIDEO_HEIGHT, height);
                } else {
                    map.put(KEY_VIDEO_WIDTH, width);
                    map.put(KEY_VIDEO_HEIGHT, height);
                }
                // The cover file is named from the current millisecond time, kept in the app cache
                // directory and written at JPEG quality 75.
                String coverName = System.currentTimeMillis() + ".jpeg";
                String newFilePath = context.getCacheDir() + File.separator + coverName;
                FileOutputStream out = new FileOutputStream(newFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                out.close();
                // This key is put last, so its presence means every earlier step succeeded; the
                // subscriber relies on that.
                map.put(KEY_VIDEO_COVER, newFilePath);
            } catch (Exception e) {
                // Reported once, by the subscriber below, as the map then lacks the cover key.
                e.printStackTrace();
            } finally {
                media.release();
            }
            // The map is returned even after a failure, so for failures inside the try the chain
            // emits one value rather than an error.
            return map;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> {
                    // The step above never returns null, so the cover key alone decides between
                    // uploading and reporting an error.
                    if (map != null && map.containsKey(KEY_VIDEO_COVER)) {
                        fileUploader.uploadFile((String) map.get(KEY_VIDEO_COVER), new FileUploader.FileUploadListener() {
                            @Override
                            public void onSuccess(String url, String filePath) {
                                // When the uploader gives an empty URL, the cover stays the local
                                // cache path instead of a remote URL.
                                if (!TextUtils.isEmpty(url)) {
                                    map.put(KEY_VIDEO_COVER, url);
                                }
                                // This runs from the uploader's callback, so it arrives on
                                // whatever thread FileUploader uses, not necessarily the main
                                // thread.
                                listener.onVideoInfo(map);
                            }

                            @Override
                            public void onError(Exception e) {
                                listener.onError(e);
                            }

                            @Override
                            public void onProgress(float progress) {
                            }
                        });
                    } else {
                        listener.onError(new Exception("获取视频信息出错"));
                    }
                }, throwable -> listener.onError(new Exception(throwable)));
    }

    /**
     * Reads the size from EXIF tags only, without decoding the image, and an absent tag gives 0
     * for that side. Orientations 90 and 270 swap the sides, so a 4000×3000 photo stored rotated
     * is reported as 3000×4000. An unreadable file gives 0×0, never null.
     */
    public static Size getImageSize(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Read orientation, width and height
            int originalRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            if (originalRotation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    originalRotation == ExifInterface.ORIENTATION_ROTATE_270) {
                return new Size(height, width);
            } else {
                return new Size(width, height);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new Size(0, 0);
        }
    }

    /**
     * Returns the text after the last dot, so "/sdcard/clip.mp4" gives "mp4". A path with no dot
     * gives the whole path, because lastIndexOf returns -1. An empty or missing path gives an
     * empty string.
     */
    public static String getFileFormat(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) return "";
        return filePath.substring(filePath.lastIndexOf(".") + 1);
    }

    /**
     * Appends an x-fds-process resize query to the remote URL, using half the local width capped
     * at 300: a width of 1080 gives 300, and 400 gives 200. An unknown (0) width gives the URL
     * unchanged.
     */
    public static String getImageThumbnailUrl(String imagePath, String imageUrl) {
        Size size = getImageSize(imagePath);
        if (size != null && size.getWidth() > 0) {
            int thumbnailWidth = Math.min(300, size.getWidth() / 2);
            return String.format(Locale.getDefault(), "%s?x-fds-process=image/resize,w_%d,m_lfit", imageUrl, thumbnailWidth);
        }
        return imageUrl;
    }

    /**
     * The size logged here is read before the existence check, so a missing file logs 0×0. A
     * missing file calls onError at once on the caller's thread. Otherwise the image is compressed
     * at quality 75 on the io scheduler, and the result or error arrives on the main thread.
     */
    public static void compressImage(Context context, String oriImagePath, ImageCompressListener listener) {
        LogUtil.i("压缩图片前的图片路径：" + oriImagePath + ", 图片尺寸：" + getImageSize(oriImagePath));
        if (!new File(oriImagePath).exists()) {
            listener.onError(new Exception("file not exists: " + oriImagePath));
            return;
        }
        Observable.just(oriImagePath).map((Function<String, String>) s -> ImageVideoCompressor.compressImage(context, s, 75))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(compressPath -> {
                    LogUtil.i("图片压缩成功，压缩文件路径：" + compressPath + ", 图片尺寸：" + getImageSize(compressPath));
                    listener.onImageCompressed(compressPath);
                }, throwable -> {
                    LogUtil.e("图片压缩失败：" + throwable.getMessage());
                    listener.onError(new Exception(throwable));
                });
    }

    /**
     * Follows the same flow as compressImage but passes no quality argument. The mapping step uses
     * the captured videoPath, which is the same value that just() emits.
     */
    public static void compressVideo(Context context, String videoPath, VideoCompressListener listener) {
        if (!new File(videoPath).exists()) {
            listener.onError(new Exception("video file not exists: " + videoPath));
            return;
        }
        LogUtil.i("开始压缩视频：" + videoPath);
        Observable.just(videoPath).map((Function<String, String>) s -> ImageVideoCompressor.compressVideo(context, videoPath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(compressPath -> {
                    LogUtil.i("视频压缩成功，压缩文件路径：" + compressPath);
                    listener.onVideoCompressed(compressPath);
                }, throwable -> {
                    LogUtil.e("视频压缩失败：" + throwable.getMessage());
                    listener.onError(new Exception(throwable));
                });
    }

    /**
     * Callback for getVideoInformation; onVideoInfo receives the map keyed by the KEY_VIDEO_
     * constants.
     */
    public interface GetVideoInformationListener {
        void onVideoInfo(Map<String, Object> videoInfo);

        void onError(Exception e);
    }

    /**
     * Compress results arrive on the main thread, except the missing-file error, which is raised
     * on the caller's thread.
     */
    public interface ImageCompressListener {
        void onImageCompressed(String compressPath);

        void onError(Exception e);
    }

    public interface VideoCompressListener {
        void onVideoCompressed(String compressPath);

        void onError(Exception e);
    }

}
