/*
 * Shows an organization's short name on a map marker, with an arrow and an info panel. setData
 * decides whether the arrow is visible and whether the panel starts open. The selection state is
 * not a field: toggleClick flips the panel's visibility, and isMarkerSelected reads that
 * visibility back. getBitmapDescriptor snapshots the current look, so it has to run after setData
 * or toggleClick for changes to show on the map.
 */
package com.xiaomi.smartservice.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.xiaomi.smartservice.R;
import com.xiaomi.smartservice.models.OrgListItemModel;

import java.util.List;

public class OrgMarkView extends ConstraintLayout {

    private View orgInfoView;
    private ImageView orgRightArrow;
    private TextView orgNameText;
    /**
     * False until setData runs; afterwards it reflects the last model given.
     */
    private boolean canDownDig = false;

    public OrgMarkView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public OrgMarkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrgMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        final View root = inflate(context, R.layout.org_mark_view, this);
        orgInfoView = root.findViewById(R.id.org_info_view);
        orgRightArrow = root.findViewById(R.id.org_arrow_right);
        orgNameText = root.findViewById(R.id.org_name_text);
    }

    public void setData(OrgListItemModel orgListItemModel, boolean isSelected) {
        // The model is dereferenced directly, so it must not be null.
        orgNameText.setText(orgListItemModel.getOrgShortName());
        final List<String> serviceWayTag = orgListItemModel.getServiceWayTag();
        // True only when the tag list exists and contains the exact string "1"; a null list gives
        // false.
        canDownDig = serviceWayTag != null && serviceWayTag.contains("1");
        orgRightArrow.setVisibility(canDownDig ? VISIBLE : GONE);
        orgInfoView.setVisibility(isSelected ? VISIBLE : GONE);
    }

    /**
     * 点击切换显示或隐藏机构信息
     */
    public void toggleClick() {
        // Any visibility other than GONE, including INVISIBLE, counts as open and is closed to
        // GONE.
        if (orgInfoView.getVisibility() == GONE) {
            orgInfoView.setVisibility(VISIBLE);
        } else {
            orgInfoView.setVisibility(GONE);
        }
    }

    public boolean isCanDownDig() {
        return canDownDig;
    }

    public BitmapDescriptor getBitmapDescriptor() {
        return BitmapDescriptorFactory.fromView(this);
    }

    public boolean isMarkerSelected() {
        // Reads the panel's visibility, so a toggleClick changes this result without calling
        // setData.
        return orgInfoView.getVisibility() == VISIBLE;
    }
}
