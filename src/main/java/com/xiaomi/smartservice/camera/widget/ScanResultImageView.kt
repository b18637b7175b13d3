/*
 * Displays a captured bitmap center-cropped to the screen and overlays a clickable dot at the
 * center of each decoded barcode; tapping a dot passes that barcode's text to the registered
 * listener. Call setResultPoints before show, because show computes the crop scale and offsets and
 * then places dots from the stored points.
 */
package com.xiaomi.smartservice.camera.widget

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.AttributeSet
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.zxing.Result

/**
 *@description 扫描结果显示控件
 */
class ScanResultImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val mImageView: ImageView
    /**
     * Keyed by center point, so two results with an equal center keep only the later text.
     */
    private val mPointList = HashMap<PointF, String>()
    private var scaleRateX = 0f
    private var scaleRateY = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var mOnResultSelectedListener: ((text: String) -> Unit)? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        mImageView = ImageView(context)
        mImageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // This scale type must stay CENTER_CROP, since show repeats exactly that crop when it maps
        // points onto the screen.
        mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    fun setResultPoints(resultList: Array<Result>, isRotate: Boolean, bitmapHeight: Int) {
        mPointList.clear()
        //计算每个扫码结果位置的中心点
        resultList.forEach { item ->
            val textX = (item.resultPoints.map { it.x }.average()).toFloat()
            // An empty resultPoints array averages to NaN.
            val textY = (item.resultPoints.map { it.y }.average()).toFloat()
            // When rotated, the points are turned back a quarter to match the displayed bitmap,
            // whose height is the rotated image's width.
            val textPoint = if (isRotate) PointF(textY, bitmapHeight - textX)
            else PointF(textX, textY)
            val text = item.text
            mPointList[textPoint] = text
        }
    }

    fun show(bitmap: Bitmap) {
        // These are the full screen's pixel sizes, so the mapping is correct only while this view
        // fills the screen.
        val realSize = Resources.getSystem().displayMetrics
        //计算图片与屏幕的比例
        // The image is center-cropped: one scale for both axes, and the overflowing axis is cut
        // evenly on both sides.
        scaleRateX = minOf(bitmap.width * 1f / realSize.widthPixels, bitmap.height * 1f / realSize.heightPixels)
        scaleRateY = scaleRateX
        offsetX = (bitmap.width - realSize.widthPixels * scaleRateX) / 2
        // For a 1080x2400 bitmap on a 1080x2340 screen, the scale is min(1, 1.026) = 1, offsetX is
        // 0 and offsetY is 30, so a point at y 1000 lands at 970.
        offsetY = (bitmap.height - realSize.heightPixels * scaleRateY) / 2
        // Call show only once per view, because adding mImageView again fails while it already has
        // this view as its parent.
        Glide.with(this).load(bitmap).into(mImageView)
        //添加图片
        addView(mImageView)
        //添加结果点的显示
        addResultPoints()
    }

    /**
     * 添加结果点
     */
    private fun addResultPoints() {
        mPointList.keys.forEach { point ->
            val dotView = DotView(context)
            // The mapped point sets the dot's top-left corner, not its center.
            dotView.x = ((point.x - offsetX) / scaleRateX)
            dotView.y = ((point.y - offsetY) / scaleRateY)
            dotView.setOnClickListener {
                //回调显示选择的结果
                mPointList[point]?.let {
                    text -> mOnResultSelectedListener?.invoke(text)
                }
            }
            addView(dotView)
        }
    }

    /**
     * 设置扫码结果点击事件
     */
    fun setOnResultSelectedListener(listener: (text: String) -> Unit) {
        mOnResultSelectedListener = listener
    }
}
