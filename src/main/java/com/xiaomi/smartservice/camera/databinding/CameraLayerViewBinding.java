/*
 * Binds the camera overlay layout. bind finds the left and right centre views, the scan area view
 * and the top view by id, in that fixed order, and keeps them in final fields beside the
 * ConstraintLayout root. The QR-scan binding passes its layer container straight to bind, so the
 * same checks apply when this layout is nested. The first view not found stops binding with a
 * NullPointerException naming its resource.
 */
package com.xiaomi.smartservice.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.xiaomi.smartservice.camera.R;
import com.xiaomi.smartservice.camera.widget.ScanAreaView;

public final class CameraLayerViewBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View centerLeftView;

    @NonNull
    public final View centerRightView;

    @NonNull
    public final ScanAreaView scanAreaView;

    @NonNull
    public final View topView;

    private CameraLayerViewBinding(@NonNull ConstraintLayout rootView,
            @NonNull View centerLeftView, @NonNull View centerRightView,
            @NonNull ScanAreaView scanAreaView, @NonNull View topView) {
        this.rootView = rootView;
        this.centerLeftView = centerLeftView;
        this.centerRightView = centerRightView;
        this.scanAreaView = scanAreaView;
        this.topView = topView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CameraLayerViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root is inflated without container layout params and left detached;
        // the caller must add getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CameraLayerViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.camera_layer_view, parent, false);
        if (attachToParent) {
          parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CameraLayerViewBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.center_left_view;
            // findViewById searches the root and all its descendants, so these views may sit at
            // any depth under it.
            View centerLeftView = rootView.findViewById(id);
            if (centerLeftView == null) {
                break missingId;
            }

            id = R.id.center_right_view;
            View centerRightView = rootView.findViewById(id);
            if (centerRightView == null) {
                break missingId;
            }

            id = R.id.scan_area_view;
            ScanAreaView scanAreaView = rootView.findViewById(id);
            if (scanAreaView == null) {
                break missingId;
            }

            id = R.id.top_view;
            View topView = rootView.findViewById(id);
            if (topView == null) {
                break missingId;
            }

            // Reached only when all four lookups succeeded; the cast throws ClassCastException if
            // the root of the layout, or of a nested layer container, is not a ConstraintLayout.
            return new CameraLayerViewBinding((ConstraintLayout) rootView, centerLeftView,
                    centerRightView, scanAreaView, topView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
