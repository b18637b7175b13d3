/*
 * Reads a local video's display width, height and duration with MediaMetadataRetriever. It also
 * saves one frame as a JPEG in the app cache directory. Everything is returned in a map keyed by
 * the four public constants, or null if any step throws. The retriever is released on both paths.
 */
package com.xiaomi.smartservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class VideoUtil {

    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_DURATION = "duration";

    /**
     * 获取视频信息
     *
     * @param context 上下文
     * @param videoPath   视频地址 (真实地址)
     * @return 包含 width, height, duration, thumbnail 的 Map，失败时返回 null
     */
    public static Map<String, Object> getVideoInfo(Context context, String videoPath) {
        // The map is only returned when every step succeeds; any exception returns null, so
        // callers never see a partly filled map.
        final Map<String, Object> map = new HashMap<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            final Bitmap bitmap = retriever.getFrameAtTime();
            // extractMetadata returns null for a missing key, and parseInt(null) throws
            // NumberFormatException, which ends in the catch block and a null result.
            final int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            final int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            final int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // For a rotation of 90 or 270, width and height are swapped to describe the displayed
            // frame: a stored 1920x1080 video rotated 90 reports width 1080 and height 1920. Any
            // other value keeps the stored order.
            switch (rotation) {
                case 90:
                case 270:
                    map.put(KEY_WIDTH, videoHeight);
                    map.put(KEY_HEIGHT, videoWidth);
                    break;
                case 0:
                case 180:
                default:
                    map.put(KEY_WIDTH, videoWidth);
                    map.put(KEY_HEIGHT, videoHeight);
                    break;
            }
            // Duration is in milliseconds and is stored as a Long, while width and height are
            // stored as Integers.
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            map.put(KEY_DURATION, duration);
            final String picName = System.currentTimeMillis() + ".jpeg";
            final String picPath = context.getCacheDir() + File.separator + picName;
            // try-with-resources closes the stream even if compress throws; 75 is the JPEG quality
            // on a 0 to 100 scale.
            try (FileOutputStream fos = new FileOutputStream(picPath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            }
            map.put(KEY_THUMBNAIL, picPath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Declared by release() from API 29 on.
                e.printStackTrace();
            }
        }
        return map;
    }
}
