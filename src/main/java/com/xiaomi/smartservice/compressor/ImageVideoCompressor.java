/*
 * Shrinks image and video files and always returns a usable path. Files below a size floor come
 * back as the original path, and so do files whose compression throws. Images go through
 * ImageCompressor; videos go through SiliCompressor, which writes into the app cache directory.
 */
package com.xiaomi.smartservice.compressor;

import android.content.Context;

import com.iceteck.silicompressorr.SiliCompressor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public class ImageVideoCompressor {
    private static final long IMAGE_MIN_SIZE = 100 * 1024; // 100k
    private static final long VIDEO_MIN_SIZE = 5 * 1024 * 1024; // 5M

    /**
     * 压缩图片
     *
     * @param originImagePath 原始图片
     */
    public static String compressImage(Context context, String originImagePath, int quality) {
        File originFile = new File(originImagePath);
        // File.length() is 0 for a missing file, so a bad path is returned unchanged. The floor is
        // 102400 bytes, so a 102399-byte file passes through.
        if (originFile.length() < IMAGE_MIN_SIZE) {
            return originImagePath;
        }

        ImageCompressor compressor = new ImageCompressor(context);
        // A quality of 0, 100 or anything out of range keeps the compressor's default.
        if (quality > 0 && quality < 100) {
            compressor.setQuality(quality);
        }
        try {
            File compressedImage = compressor.compressToFile(originFile);
            return compressedImage.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return originImagePath;
    }

    /**
     * 压缩视频
     *
     * @param originVideoPath 原始视频
     */
    public static String compressVideo(Context context, String originVideoPath) {
        File originFile = new File(originVideoPath);
        // The video floor is 5242880 bytes. Only URISyntaxException falls back to the original
        // path.
        if (originFile.length() < VIDEO_MIN_SIZE) {
            return originVideoPath;
        }

        File cacheDir = context.getCacheDir();
        SiliCompressor compressor = new SiliCompressor(context);
        try {
            return compressor.compressVideo(originVideoPath, cacheDir.getAbsolutePath());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return originVideoPath;
    }

}
