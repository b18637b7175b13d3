/*
 * Scans CameraX frames for barcodes. Each supported YUV frame becomes an RGB bitmap and is decoded
 * as it is; if nothing is found, it is decoded again after a 90 degree turn. On the first hit the
 * analyzer sets mIgnoreFrame, and it hands the bitmap, the results and the rotation flag to
 * listener. While mIgnoreFrame stays true, later frames are closed at once, until some caller sets
 * it back to false. Every path closes the ImageProxy.
 */
package com.xiaomi.smartservice.camera.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.os.Build
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.lang.ref.WeakReference

class QrCodeAnalyzer(activity: Activity, private val listener: (Bitmap, Array<Result>, Boolean) -> Unit) : ImageAnalysis.Analyzer {

    private val activityRef = WeakReference<Activity>(activity)
    /**
     * Null once the activity has been collected or destroyed, so any frame arriving after that is
     * closed without analysis.
     */
    private val context: Context?
        get() = if (activityRef.get()?.isDestroyed == false) activityRef.get() else null

    companion object {
        private const val TAG = "QrCodeAnalyzer"
        /**
         * One reader is shared by all instances and created on the first detect call.
         */
        private val mReader: GenericMultipleBarcodeReader by lazy {
            GenericMultipleBarcodeReader(MultiFormatReader())
        }
    }

    private val mYuvFormats: MutableList<Int> = mutableListOf(ImageFormat.YUV_420_888)

    init {
        // YUV_420_888 is always accepted, while the 4:2:2 and 4:4:4 formats are accepted only from
        // API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mYuvFormats.addAll(listOf(ImageFormat.YUV_422_888, ImageFormat.YUV_444_888))
        }
    }

    var mIgnoreFrame = false

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        if (mIgnoreFrame) {
            Log.i(TAG, "analyze: ignore...")
            image.close()
            return
        }
        if (mYuvFormats.contains(image.format)) {
            val context = context ?: return image.close()
            val originBitmap = CameraImageUtil.getRgbBitmap(image, context) ?: return image.close()
            // 检测扫描结果
            var bitmap = originBitmap
            var isRotated = false
            detect(bitmap).let {
                if (it.isNotEmpty()) {
                    return@let it
                }
                // 旋转 + 检测
                bitmap = CameraImageUtil.rotateBitmap(bitmap, 90f)
                isRotated = true
                return@let detect(bitmap)
            }.run {
                if (isNotEmpty()) {
                    mIgnoreFrame = true
                    bitmap.run {
                        if (isRotated) CameraImageUtil.rotateBitmap(bitmap, -90f) else bitmap
                    }.also {
                        listener(it, this, isRotated)
                    }
                }
            }
        } else {
            Log.e(TAG, "Expected YUV, now = ${image.format}")
            return image.close()
        }
        image.close()
    }

    /**
     * Reads every pixel into one int array (a 640x480 bitmap gives 307200 entries) to build
     * ZXing's luminance source. Any exception is printed and yields an empty array, so an empty
     * result simply means no code was found.
     */
    private fun detect(bitmap: Bitmap): Array<Result> {
        try {
            val intArray = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(intArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, intArray)
            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            val result = mReader.decodeMultiple(binaryBitmap, CameraImageUtil.getDecodeTypeHints())
            if (result != null && result.isNotEmpty()) {
                return result
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return arrayOf()
    }
}
