/*
 * Binds the QR-scan layout to typed view references. inflate builds the layout and hands its root
 * to bind. bind looks up the back and flash buttons, the result image, the layer container and the
 * camera preview by id, in that order, and keeps them in final fields. The layer container is
 * wrapped in its own CameraLayerViewBinding, so its four children are required too. The first view
 * not found ends binding with a NullPointerException naming its resource.
 */
package com.xiaomi.smartservice.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.xiaomi.smartservice.camera.R;
import com.xiaomi.smartservice.camera.widget.ScanResultImageView;

public final class ActivityQrScanBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView mBackBtn;

    @NonNull
    public final ImageView mFlashBtn;

    @NonNull
    public final ScanResultImageView mImageView;

    /**
     * Holds the nested binding, whose getRoot is the view found under R.id.mLayerView.
     */
    @NonNull
    public final CameraLayerViewBinding mLayerView;

    @NonNull
    public final PreviewView mPreviewView;

    private ActivityQrScanBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView mBackBtn,
            @NonNull ImageView mFlashBtn, @NonNull ScanResultImageView mImageView,
            @NonNull CameraLayerViewBinding mLayerView, @NonNull PreviewView mPreviewView) {
        this.rootView = rootView;
        this.mBackBtn = mBackBtn;
        this.mFlashBtn = mFlashBtn;
        this.mImageView = mImageView;
        this.mLayerView = mLayerView;
        this.mPreviewView = mPreviewView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build the root's layout params; attaching
        // is done by hand below, and with attachToParent true a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_qr_scan, parent, false);
        if (attachToParent) {
          parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityQrScanBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.mBackBtn;
            ImageView mBackBtn = rootView.findViewById(id);
            if (mBackBtn == null) {
                break missingId;
            }

            id = R.id.mFlashBtn;
            ImageView mFlashBtn = rootView.findViewById(id);
            if (mFlashBtn == null) {
                break missingId;
            }

            id = R.id.mImageView;
            ScanResultImageView mImageView = rootView.findViewById(id);
            if (mImageView == null) {
                break missingId;
            }

            id = R.id.mLayerView;
            View mLayerView = rootView.findViewById(id);
            if (mLayerView == null) {
                break missingId;
            }
            // Because the layer is bound before the preview lookup, a layer lacking one of its
            // children throws from the nested bind, naming that child, even if mPreviewView is
            // missing too.
            CameraLayerViewBinding binding_mLayerView = CameraLayerViewBinding.bind(mLayerView);

            id = R.id.mPreviewView;
            PreviewView mPreviewView = rootView.findViewById(id);
            if (mPreviewView == null) {
                break missingId;
            }

            return new ActivityQrScanBinding((ConstraintLayout) rootView, mBackBtn, mFlashBtn,
                    mImageView, binding_mLayerView, mPreviewView);
        }
        // The name has the package:id/entry form, so a missing flash button gives a message ending
        // in :id/mFlashBtn.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
