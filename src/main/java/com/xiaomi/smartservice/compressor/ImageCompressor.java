/*
 * Re-encodes an image file as a JPEG at the set quality into a "compressed" folder in the app
 * cache. The output name is the base name plus the quality.
 */
package com.xiaomi.smartservice.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把图片重新编码为指定质量的JPEG，输出到缓存目录
 */
public class ImageCompressor {
    private final File destDir;
    /**
     * Passed straight to Bitmap.compress, which takes 0 to 100; no range check here.
     */
    private int quality = 80;

    public ImageCompressor(Context context) {
        destDir = new File(context.getCacheDir(), "compressed");
    }

    public ImageCompressor setQuality(int quality) {
        this.quality = quality;
        // Returns this so calls can chain.
        return this;
    }

    public File compressToFile(File imageFile) throws IOException {
        // Decodes the whole image at full size, without sampling.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("cannot decode image: " + imageFile);
        }
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        String name = imageFile.getName();
        int dot = name.lastIndexOf('.');
        // "photo.png" at 80 gives "photo_80.jpg"; with the dot at index 0 the name stays whole, as
        // in ".nomedia_80.jpg". A file already at that path is overwritten.
        File outFile = new File(destDir, (dot > 0 ? name.substring(0, dot) : name) + "_" + quality + ".jpg");
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            // In finally, so the bitmap's pixels are freed even when writing throws.
            bitmap.recycle();
        }
        return outFile;
    }
}
