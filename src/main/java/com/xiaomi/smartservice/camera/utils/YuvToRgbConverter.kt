package com.xiaomi.smartservice.camera.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.Image

/**
 * Converts a YUV_420_888 camera frame into the ARGB pixels of a bitmap of the same size
 * (BT.601 full range, as camera frames are).
 */
class YuvToRgbConverter(context: Context) {

    private var mPixels = IntArray(0)

    @Synchronized
    fun yuvToRgb(image: Image, output: Bitmap) {
        val width = image.width
        val height = image.height
        if (mPixels.size != width * height) {
            mPixels = IntArray(width * height)
        }
        val (yPlane, uPlane, vPlane) = image.planes
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        // U and V share their row and pixel strides, and each covers a 2x2 block of Y.
        for (row in 0 until height) {
            val yRow = row * yPlane.rowStride
            val uvRow = (row shr 1) * uPlane.rowStride
            for (col in 0 until width) {
                val y = yBuffer.get(yRow + col * yPlane.pixelStride).toInt() and 0xFF
                val uvIndex = uvRow + (col shr 1) * uPlane.pixelStride
                val u = (uBuffer.get(uvIndex).toInt() and 0xFF) - 128
                val v = (vBuffer.get(uvIndex).toInt() and 0xFF) - 128
                val r = (y + (1436 * v shr 10)).coerceIn(0, 255)
                val g = (y - (352 * u + 731 * v shr 10)).coerceIn(0, 255)
                val b = (y + (1815 * u shr 10)).coerceIn(0, 255)
                mPixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        output.setPixels(mPixels, 0, width, 0, 0, width, height)
    }
}
