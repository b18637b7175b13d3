/*
 * Renders an order's map marker, made of a status circle and a time label. setData looks up the
 * order's service type in a static table and picks colors by state, in priority order: in process,
 * then overtime, then normal. Selection turns the circle blue with white text. The time text comes
 * from getTime and goes on the top label, or on the bottom label for in-process orders. Overriding
 * setSelected re-runs setData, so selecting by either route restyles the marker.
 */
package com.xiaomi.smartservice.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.xiaomi.smartservice.R;
import com.xiaomi.smartservice.models.OrderListItemModel;
import com.xiaomi.smartservice.utils.TimeUtil;

import java.util.HashMap;
import java.util.Map;

public class OrderMarkView extends ConstraintLayout {

    /**
     * Compared with the order's serviceStatus to detect the in-process state, which outranks
     * overtime.
     */
    private static final String READY_PROCESS_KEY = "ReadyProcess";
    private static final String READY_PROCESS_TEXT = "处理中";
    private static final int COLOR_OVERTIME_RED = Color.parseColor("#ED6662");

    private static final int COLOR_PRIMARY_BLUE = Color.parseColor("#2652FF");
    /**
     * Maps a service type code to its circle label and main color. Codes missing from the table
     * make setData stop before drawing anything.
     */
    private static final Map<String, SupportedOrderType> supportedOrderTypes = new HashMap<>();

    static {
        supportedOrderTypes.put("AZ", new SupportedOrderType("安装", Color.parseColor("#5BC1CF")));
        supportedOrderTypes.put("WX", new SupportedOrderType("维修", Color.parseColor("#5B99FF")));
        supportedOrderTypes.put("SZ", new SupportedOrderType("送装", Color.parseColor("#5BC1CF")));
        supportedOrderTypes.put("PS", new SupportedOrderType("配送", Color.parseColor("#5BC1CF")));
        supportedOrderTypes.put("JC", new SupportedOrderType("检测", Color.parseColor("#F57300")));
        supportedOrderTypes.put("TH", new SupportedOrderType("退货", Color.parseColor("#F57300")));
        supportedOrderTypes.put("HH", new SupportedOrderType("换货", Color.parseColor("#F57300")));
        supportedOrderTypes.put("DWHJ", new SupportedOrderType("多维", Color.parseColor("#F57300")));
    }

    private TextView timeTopText;
    private TextView statusCircleText;
    private TextView timeBottomText;
    /**
     * Last data given to setData. It is kept so that setSelected can re-render and getServiceNo
     * can answer; it is null before the first call or after a null is passed.
     */
    private OrderListItemModel orderData;

    public OrderMarkView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public OrderMarkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View root = inflate(context, R.layout.order_mark_view, this);
        timeTopText = root.findViewById(R.id.time_top_text);
        statusCircleText = root.findViewById(R.id.status_circle_text);
        timeBottomText = root.findViewById(R.id.time_bottom_text);
        // Starts hidden, since only in-process orders use the bottom label.
        timeBottomText.setVisibility(INVISIBLE);
    }

    public String getServiceNo() {
        return orderData != null ? orderData.getServiceNo() : null;
    }

    private boolean isOrderReadyProcess() {
        return orderData != null && READY_PROCESS_KEY.equals(orderData.getServiceStatus());
    }

    public void setData(OrderListItemModel orderListItemModel, boolean isSelected) {
        orderData = orderListItemModel;
        // super.setSelected is called, not this.setSelected, because the override calls back into
        // setData and would recurse without end.
        super.setSelected(isSelected);
        // With null data or an unknown type, only the selection state changes; the child views
        // keep whatever they showed before.
        if (orderData == null) return;
        SupportedOrderType supportedOrderType = supportedOrderTypes.get(orderData.getServiceType());
        if (supportedOrderType == null) return;
        GradientDrawable bgOfQuadrangle;
        int textColor;
        GradientDrawable bgOfRound;
        int strokeColorOfRound;
        int strokeColorOfQuadrangle;
        final boolean isReadyProcess = isOrderReadyProcess();
        // A negative remindTime means overtime. Since in-process is checked first, an overdue
        // in-process order is still styled as in process.
        final boolean isOvertime = orderData.getRemindTime() < 0;
        if (isReadyProcess) {
            //处理中状态，未选中为此功能类型主题色，选中为蓝色
            //已选中 字：白色；背景：蓝色；线：蓝色
            strokeColorOfQuadrangle = isSelected() ? COLOR_PRIMARY_BLUE : supportedOrderType.mainColor;
            // getBgDrawable takes (isCircle, fill, stroke): the time label always has a white
            // fill, with an outline that turns blue only when selected in this state.
            bgOfQuadrangle = getBgDrawable(false, Color.WHITE, strokeColorOfQuadrangle);
            strokeColorOfRound = isSelected() ? COLOR_PRIMARY_BLUE : Color.WHITE;
            textColor = isSelected() ? Color.WHITE : supportedOrderType.mainColor;
            // The circle's fill is strokeColorOfRound and its outline is textColor. Unselected, it
            // is white with the type color for outline and text. Selected, it is blue with a white
            // outline and white text.
            bgOfRound = getBgDrawable(true, strokeColorOfRound, textColor);
        } else if (isOvertime) {
            //超时状态，红色主题色
            //超时 未选中：字：红色；背景：白色；线：红色
            //超时 已选中：字：白色；背景：蓝色；线：蓝色
            textColor = COLOR_OVERTIME_RED;
            strokeColorOfQuadrangle = COLOR_OVERTIME_RED;
            bgOfQuadrangle = getBgDrawable(false, Color.WHITE, strokeColorOfQuadrangle);
            strokeColorOfRound = isSelected() ? COLOR_PRIMARY_BLUE : Color.WHITE;
            // textColor is first red and then replaced by white only when selected. The time label
            // stays red with a red outline in both cases.
            textColor = isSelected() ? Color.WHITE : textColor;
            bgOfRound = getBgDrawable(true, strokeColorOfRound, textColor);
        } else {
            //正常状态，此功能类型主题色
            //默认 未选中：功能类型主题色；背景：白色；线：功能类型主题色
            //默认 已选中：字：白色；背景：蓝色；线：蓝色
            textColor = supportedOrderType.mainColor;
            strokeColorOfQuadrangle = textColor;
            bgOfQuadrangle = getBgDrawable(false, Color.WHITE, strokeColorOfQuadrangle);
            strokeColorOfRound = isSelected() ? COLOR_PRIMARY_BLUE : Color.WHITE;
            textColor = isSelected() ? Color.WHITE : supportedOrderType.mainColor;
            bgOfRound = getBgDrawable(true, strokeColorOfRound, textColor);
        }
        statusCircleText.setBackground(bgOfRound);
        statusCircleText.setTextColor(textColor);
        if (isReadyProcess) {
            // Only the in-process label is set to 12sp; the other branch leaves the text size
            // unchanged.
            statusCircleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            statusCircleText.setText(READY_PROCESS_TEXT);
        } else {
            statusCircleText.setText(supportedOrderType.nodeText);
        }
        String text = getTime();
        // With no time text, both labels keep their previous visibility and content.
        if (TextUtils.isEmpty(text)) return;
        if (isReadyProcess) {
            timeTopText.setVisibility(GONE);
            timeBottomText.setVisibility(VISIBLE);
            timeBottomText.setText(text);
            timeBottomText.setBackground(bgOfQuadrangle);
            // The label text uses the outline color, so text and border always match.
            timeBottomText.setTextColor(strokeColorOfQuadrangle);
        } else {
            timeBottomText.setVisibility(GONE);
            timeTopText.setVisibility(VISIBLE);
            timeTopText.setText(text);
            timeTopText.setBackground(bgOfQuadrangle);
            timeTopText.setTextColor(strokeColorOfQuadrangle);
        }
    }

    /**
     * Picks the time text in this order: the overtime string for an overdue order that is not in
     * process, then hopeVisitTime, then the part of appointTime after the first space, otherwise
     * null.
     */
    private String getTime() {
        if (orderData == null) return null;
        if (orderData.getRemindTime() < 0 && !isOrderReadyProcess()) {
            return TimeUtil.getOvertimeStr(orderData.getRemindTime());
        }
        final String hopeTime = orderData.getHopeVisitTime();
        if (!TextUtils.isEmpty(hopeTime)) return hopeTime;
        final String appointTime = orderData.getAppointTime();
        if (!TextUtils.isEmpty(appointTime)) {
            try {
                final String[] times = appointTime.split(" ");
                // A value such as "A B" yields "B". A value without a space gives a one-element
                // array, so times[1] throws, the exception is caught, and null is returned.
                return times[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private int dip2px(float value) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 1dp at density 2.75 is 3.25,
        // which becomes 3.
        return (int) (value * scale + 0.5f);
    }

    private GradientDrawable getBgDrawable(boolean isCircle, int fillColor, int strokeColor) {
        // The cast expects both resources to be shape drawables. A missing resource yields null,
        // which setBackground accepts.
        final GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(),
                isCircle ? R.drawable.order_mark_circle_bg : R.drawable.order_mark_time_bg);
        if (gradientDrawable != null) {
            gradientDrawable.setStroke(dip2px(1), strokeColor);
            gradientDrawable.setColor(fillColor);
        }
        return gradientDrawable;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Without data, this only updates the selection state; with data, the whole marker is
        // restyled for the new state.
        if (orderData != null) {
            setData(orderData, selected);
        }
    }

    private static final class SupportedOrderType {
        /**
         * Text shown in the circle for orders that are not in process.
         */
        private final String nodeText;
        /**
         * Type color used for the unselected circle and for the time label in the normal state.
         */
        private final int mainColor;

        public SupportedOrderType(String nodeText, int mainColor) {
            this.nodeText = nodeText;
            this.mainColor = mainColor;
        }
    }
}
