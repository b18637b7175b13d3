/*
 * Converts camera frames into upright RGB bitmaps, and flips, rotates and JPEG-recompresses
 * captured images into the app cache. It also supplies one shared set of ZXing decode hints.
 * getRgbBitmap converts a frame, then applies the frame's reported rotation through rotateBitmap.
 * rotateAndCompress chains the private flip and rotateBitmap before writing. getDecodeTypeHints
 * builds its table on the first call and returns that same object afterwards.
 */
package com.xiaomi.smartservice.camera.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Hashtable

object CameraImageUtil {

    private lateinit var decodeHints: Hashtable<DecodeHintType, Any>

    @SuppressLint("UnsafeOptInUsageError")
    fun getRgbBitmap(imageProxy: ImageProxy, context: Context): Bitmap? = try {
        val bitmap = Bitmap.createBitmap(imageProxy.width, imageProxy.height, Bitmap.Config.ARGB_8888)

        imageProxy.image?.let {
            val yuvToRgbConverter = YuvToRgbConverter(context)
            yuvToRgbConverter.yuvToRgb(it, bitmap)
        }

        // With rotationDegrees 90, a 640x480 frame comes back as a 480x640 bitmap; at 0 the
        // converted bitmap is returned without another copy.
        if (imageProxy.imageInfo.rotationDegrees != 0) {
            rotateBitmap(bitmap, imageProxy.imageInfo.rotationDegrees.toFloat())
        } else {
            bitmap
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * The result is a new bitmap whose width and height swap at 90 or 270 degrees; filtering is
     * on.
     */
    fun rotateBitmap(bm: Bitmap, degree: Float): Bitmap {
        val matrix = Matrix().apply { setRotate(degree) }
        return Bitmap.createBitmap(
            bm, 0, 0, bm.width, bm.height,
            matrix, true
        )
    }

    /**
     * Scales y by -1, which mirrors the image top to bottom at the same size.
     */
    private fun scaleBitmap(bm: Bitmap): Bitmap {
        val matrix = Matrix().apply {
            postScale(1f, -1f)
        }
        return Bitmap.createBitmap(
            bm, 0, 0, bm.width, bm.height,
            matrix, true
        )
    }

    @Throws(IOException::class)
    fun rotateAndCompress(ctx: Context, imageFile: File, degree: Float, quality: Int, isBackCamera: Boolean): File {
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        val compressedFile = File(
            ctx.cacheDir.absolutePath + File.separator +
                "compressed-" + System.currentTimeMillis() + ".jpg"
        )
        val stream = FileOutputStream(compressedFile)

        try {
            // 前置摄像头的图像需要垂直翻转
            val orientedBitmap = if (isBackCamera) bitmap else scaleBitmap(bitmap)
            if (degree == 0f) {
                orientedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            } else {
                rotateBitmap(orientedBitmap, degree)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream)
            }
        } catch (e: Exception) {
            // A failed decode or compression leaves no open stream or empty output file behind.
            stream.close()
            compressedFile.delete()
            throw e
        }

        stream.flush()
        stream.close()
        return compressedFile
    }

    fun getDecodeTypeHints(): Hashtable<DecodeHintType, Any> {
        if (!::decodeHints.isInitialized) {
            decodeHints = Hashtable<DecodeHintType, Any>().apply {
                // 以速度换取更高的识别率
                this[DecodeHintType.TRY_HARDER] = true
                // 设置字符集
                this[DecodeHintType.CHARACTER_SET] = "UTF-8"
                // 设置寻找解码方式
                this[DecodeHintType.POSSIBLE_FORMATS] = listOf(
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.QR_CODE,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.DATA_MATRIX,
                )
            }
        }
        return decodeHints
    }
}
