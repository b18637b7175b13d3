/*
 * Draws only the four corner brackets of a scan frame in green and leaves the inside undrawn. Each
 * bracket arm is one eighth of the shorter side.
 */
package com.xiaomi.smartservice.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 *@description 扫码框：四角描边，框内透明
 */
class ScanAreaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF1AAD19")
        // 4 dp wide; the lines lie on the view's edges, so half of each stroke falls outside the
        // bounds.
        strokeWidth = 4 * resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // For example, a 400 by 600 px view gives arms of 50 px.
        val len = minOf(w, h) / 8
        // 左上、右上、左下、右下四个角
        canvas.drawLines(floatArrayOf(
            0f, 0f, len, 0f, 0f, 0f, 0f, len,
            w, 0f, w - len, 0f, w, 0f, w, len,
            0f, h, len, h, 0f, h, 0f, h - len,
            w, h, w - len, h, w, h, w, h - len
        ), mPaint)
    }
}
