/*
 * Draws a white disk holding a red disk when idle and a red square while recording.
 * toggleRecording flips the only state flag, so the caller must keep it in step with real
 * recording.
 */
package com.xiaomi.smartservice.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 *@description 录像按钮：未录制时为红色圆点，录制中为红色方块
 */
class VideoRecordButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mIsRecording = false

    init {
        isClickable = true
    }

    /**
     * 切换录制/未录制的显示状态
     */
    fun toggleRecording() {
        // Flips instead of setting, so every start and stop needs exactly one call; an extra call
        // inverts the display.
        mIsRecording = !mIsRecording
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Half the shorter side; for example, a 100 by 120 view gives c 50, an idle inner radius
        // of 40 and a 40 px square.
        val c = minOf(width, height) / 2f
        mPaint.color = Color.WHITE
        canvas.drawCircle(width / 2f, height / 2f, c, mPaint)
        mPaint.color = Color.RED
        if (mIsRecording) {
            val half = c * 0.4f
            canvas.drawRect(width / 2f - half, height / 2f - half, width / 2f + half, height / 2f + half, mPaint)
        } else {
            canvas.drawCircle(width / 2f, height / 2f, c * 0.8f, mPaint)
        }
    }
}
