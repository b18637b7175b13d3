/*
 * Binds the camera fragment layout to typed references for the back button, hint text, camera
 * preview, record button and camera toggle button. inflate builds the layout and delegates to
 * bind, which resolves each view by id in that order. bind stores the views in final fields
 * through the private constructor and returns the binding; no other path builds one. A missing
 * view aborts with a NullPointerException naming the first id not found.
 */
package com.xiaomi.smartservice.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.xiaomi.smartservice.camera.R;
import com.xiaomi.smartservice.camera.widget.RecordButton;

public final class FragmentCameraBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView mBackBtn;

    @NonNull
    public final TextView mHintText;

    @NonNull
    public final PreviewView mPreviewView;

    /**
     * Typed as the custom RecordButton, so the layout must declare that class under this id or the
     * assignment in bind fails with ClassCastException.
     */
    @NonNull
    public final RecordButton mRecordBtn;

    @NonNull
    public final ImageView mToggleBtn;

    private FragmentCameraBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView mBackBtn,
            @NonNull TextView mHintText, @NonNull PreviewView mPreviewView,
            @NonNull RecordButton mRecordBtn, @NonNull ImageView mToggleBtn) {
        this.rootView = rootView;
        this.mBackBtn = mBackBtn;
        this.mHintText = mHintText;
        this.mPreviewView = mPreviewView;
        this.mRecordBtn = mRecordBtn;
        this.mToggleBtn = mToggleBtn;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the view bind received, so two bind calls on one root give two bindings sharing
        // the same views.
        return rootView;
    }

    @NonNull
    public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_camera, parent, false);
        if (attachToParent) {
          // addView uses the root's layout params made from the parent during inflation; a null
          // parent with attachToParent true throws here.
          parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCameraBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.mBackBtn;
            ImageView mBackBtn = rootView.findViewById(id);
            if (mBackBtn == null) {
                break missingId;
            }

            id = R.id.mHintText;
            TextView mHintText = rootView.findViewById(id);
            if (mHintText == null) {
                break missingId;
            }

            id = R.id.mPreviewView;
            PreviewView mPreviewView = rootView.findViewById(id);
            if (mPreviewView == null) {
                break missingId;
            }

            id = R.id.mRecordBtn;
            // Stopping at the first null means that if both mRecordBtn and mToggleBtn are missing,
            // only mRecordBtn is named in the exception.
            RecordButton mRecordBtn = rootView.findViewById(id);
            if (mRecordBtn == null) {
                break missingId;
            }

            id = R.id.mToggleBtn;
            ImageView mToggleBtn = rootView.findViewById(id);
            if (mToggleBtn == null) {
                break missingId;
            }

            return new FragmentCameraBinding((ConstraintLayout) rootView, mBackBtn, mHintText,
                    mPreviewView, mRecordBtn, mToggleBtn);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
