/*
 * Draws a round, clickable marker: a white disk with a green disk of 70% of its radius inside, in
 * a 28 dp square.
 */
package com.xiaomi.smartservice.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 *@description 扫码结果位置的圆点，点击选中该结果
 */
class DotView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * 28 dp in pixels; for example, density 3.0 gives 84 px.
     */
    private val mSize = (28 * resources.displayMetrics.density).toInt()

    init {
        // Only a default; a parent that adds the view with its own layout params replaces these.
        layoutParams = ViewGroup.LayoutParams(mSize, mSize)
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        // Only the width sets the radius, so a view taller than it is wide draws the circle at the
        // top.
        val radius = width / 2f
        mPaint.color = Color.WHITE
        canvas.drawCircle(radius, radius, radius, mPaint)
        mPaint.color = Color.parseColor("#FF1AAD19")
        canvas.drawCircle(radius, radius, radius * 0.7f, mPaint)
    }
}
