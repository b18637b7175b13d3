/*
 * Draws a grid of faint, rotated copies of the static TEXT string across the whole area of its
 * parent. Setup configures the paint and forces match-parent layout params. onLayout turns the
 * measured size into a row count and a column spacing, and onDraw reads those fields plus TEXT at
 * draw time. TEXT is shared by every instance.
 */
package com.xiaomi.smartservice.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Watermark view.
 */
public class WaterMarkView extends View {
    // 水印文字
    public static String TEXT = "";

    // 文字大小
    private static final int TEXT_SIZE = 14;

    // 文字颜色
    private static final int PAINT_COLOR = Color.parseColor("#1B2035");

    // 换行行高
    private static final int LINE_HEIGHT = 220;

    // 倾斜角度
    private static final float DEGREE = -30f;

    // 水印列数
    private final int mColCount = 4;

    // 水印行数
    private int mRowCount;

    // 水印X轴的起始偏移量
    private int mXOffset;

    // 画笔
    private final Paint mPaint = new Paint();

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public WaterMarkView(final Context context) {
        super(context);
        init();
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param attrs   属性
     */
    public WaterMarkView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param attrs    属性
     * @param defStyle 样式编号
     */
    public WaterMarkView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化函数
     */
    private void init() {
        // View alpha fades everything the view draws, so the paint colour shows at only 6%
        // opacity.
        setAlpha(0.06f);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(PAINT_COLOR);
        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // TEXT_SIZE is read as sp, so the glyph size follows screen density and the user's font
        // scale.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, displayMetrics));
        mPaint.setStyle(Paint.Style.FILL);
        // If there are no params yet, fresh match-parent ones are made; otherwise the existing
        // ones are widened. Either way the view asks to fill its parent.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(layoutParams);
    }

    /**
     * 排版函数
     *
     * @param changed 是否改变
     * @param l       变换区域左侧的X坐标
     * @param t       变换区域上侧的Y坐标
     * @param r       变换区域右侧的X坐标
     * @param b       变换区域下侧的Y坐标
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // Integer division: height 1000 gives 1000 / 220 = 4 rows, and a height below 220 gives 0
        // rows, so nothing is drawn. Width 1080 gives a column step of 270.
        mRowCount = getMeasuredHeight() / LINE_HEIGHT;
        mXOffset = getMeasuredWidth() / mColCount;
    }

    /**
     * 绘制文字
     *
     * @param canvas 画布
     * @param x      X轴坐标
     * @param y      Y轴坐标
     */
    private void drawText(final Canvas canvas, final float x, final float y) {
        // Rotates -30 degrees around the text anchor, then undoes it, so later draws start
        // unrotated.
        canvas.rotate(DEGREE, x, y);
        canvas.drawText(TEXT, x, y, mPaint);
        canvas.rotate(-DEGREE, x, y);
    }

    /**
     * 绘制方法
     *
     * @param canvas 画布
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Null or empty TEXT skips all drawing.
        if (TextUtils.isEmpty(TEXT)) {
            return;
        }
        for (int col = 0; col < mColCount; col++) {
            for (int row = 0; row < mRowCount; row++) {
                // Columns start 30 px in, e.g. col 2 with step 270 gives x = 570. Baselines fall
                // at 220, 440, and so on, and the last one never passes the measured height.
                int x = col * mXOffset + 30;
                drawText(canvas, x, (row + 1) * LINE_HEIGHT);
            }
        }
    }
}
