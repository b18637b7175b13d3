/*
 * Circular capture button that tells a tap from a long press with its own touch handling and shows
 * recording progress as an arc. A press posts a delayed runnable; if it runs before release, the
 * press is long and release ends it, otherwise release counts as a short click. startLoading runs
 * a 15 s countdown that ticks every 100 ms, updating mProgress and sending per-second callbacks.
 * stopLoading cancels it. onDraw reads a non-null mTimer as recording.
 */
package com.xiaomi.smartservice.camera.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 *@description 拍摄按钮：轻触拍照，长按摄像（录制中外圈显示进度，每秒回调一次，到最长时间后结束）
 */
class RecordButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Both callbacks come from the timer that startLoading creates.
     */
    interface OnTickListener {
        fun onTickOneSecond(timeStr: String)
        fun onFinish()
    }

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mArcRect = RectF()
    private var mOnShortClickListener: ((View) -> Unit)? = null
    private var mOnLongClickStartListener: (() -> Unit)? = null
    private var mOnLongClickEndListener: (() -> Unit)? = null
    private var mOnTickListener: OnTickListener? = null
    /**
     * Set only by mLongPressRunnable; on release it chooses between the long-press end and a short
     * click.
     */
    private var mIsLongPress = false
    private var mTimer: CountDownTimer? = null

    /**
     * setProgress uses postInvalidate and may be called off the UI thread; the field is volatile
     * to match.
     */
    @Volatile
    private var mProgress = 0 // 0 - 100

    /**
     * Runs after the long-press timeout unless a release removes it first.
     */
    private val mLongPressRunnable = Runnable {
        mIsLongPress = true
        mOnLongClickStartListener?.invoke()
    }

    fun setOnShortClickListener(listener: (View) -> Unit) {
        mOnShortClickListener = listener
    }

    fun setOnLongClickStartListener(listener: () -> Unit) {
        mOnLongClickStartListener = listener
    }

    fun setOnLongClickEndListener(listener: () -> Unit) {
        mOnLongClickEndListener = listener
    }

    fun setOnTickListener(listener: OnTickListener) {
        mOnTickListener = listener
    }

    /**
     * Not clamped; onDraw multiplies it by 3.6 to get degrees of arc.
     */
    fun setProgress(progress: Int) {
        mProgress = progress
        postInvalidate()
    }

    /**
     * 开始录制的进度，最长 MAX_RECORD_TIME 毫秒
     */
    fun startLoading() {
        // Cancelling first means a repeated call leaves only one timer running.
        mTimer?.cancel()
        mTimer = object : CountDownTimer(MAX_RECORD_TIME, 100L) {
            // Last whole second reported, so each second is announced once.
            var seconds = 0L
            override fun onTick(millisUntilFinished: Long) {
                val elapsed = MAX_RECORD_TIME - millisUntilFinished
                // For example, 3,250 ms left gives elapsed 11,750 and progress 11,750 * 100 /
                // 15,000 = 78.
                setProgress((elapsed * 100 / MAX_RECORD_TIME).toInt())
                // With 11,750 ms elapsed and seconds at 10, 11 > 10 sends "11s"; later ticks in
                // that second skip. Because ticks are 100 ms apart, a boundary is reported on the
                // first tick after it.
                if (elapsed / 1000 > seconds) {
                    seconds = elapsed / 1000
                    mOnTickListener?.onTickOneSecond("${seconds}s")
                }
            }

            override fun onFinish() {
                // The last tick can land below 100, so onFinish sets it to full. mTimer is left
                // set, so onDraw shows recording until stopLoading.
                setProgress(100)
                mOnTickListener?.onFinish()
            }
        }.start()
    }

    fun stopLoading() {
        mTimer?.cancel()
        // onDraw reads null as not recording; mProgress is not reset, so the arc keeps its last
        // value.
        mTimer = null
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled button returns false and handles no part of the gesture.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mIsLongPress = false
                // Uses the platform long-press timeout, so timing matches other views.
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Removed first, so a release before the timeout can never turn into a long press.
                removeCallbacks(mLongPressRunnable)
                if (mIsLongPress) {
                    mIsLongPress = false
                    mOnLongClickEndListener?.invoke()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    mOnShortClickListener?.invoke(this)
                }
            }
        }
        // Returning true from DOWN keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // For example, an 80 px square view gives radius 40 and stroke 5.
        val radius = minOf(width, height) / 2f
        val stroke = radius / 8
        val recording = mTimer != null
        mPaint.style = Paint.Style.FILL
        mPaint.color = Color.parseColor("#99FFFFFF")
        canvas.drawCircle(cx, cy, radius, mPaint)
        // 录制中内圈变小变红
        mPaint.color = if (recording) Color.RED else Color.WHITE
        canvas.drawCircle(cx, cy, if (recording) radius * 0.5f else radius * 0.75f, mPaint)
        if (mProgress > 0) {
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = stroke
            mPaint.color = Color.parseColor("#FF1AAD19")
            // Inset by half the stroke so the stroked arc stays inside the view.
            mArcRect.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
            // -90 starts at the top; 3.6 degrees per percent, so 50 gives a half circle.
            canvas.drawArc(mArcRect, -90f, mProgress * 3.6f, false, mPaint)
        }
    }

    companion object {
        private const val MAX_RECORD_TIME = 15 * 1000L // 最长录制时间
    }
}
