/*
 * Binds the video recording layout: back and flash buttons, hint text, camera preview and a
 * VideoRecordButton. inflate creates the layout and passes its root to bind. bind resolves the
 * five views by id in declaration order and stops at the first one absent. If all are found, it
 * builds the binding with the root cast to ConstraintLayout; a missing view raises a
 * NullPointerException carrying that view's resource name.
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
import com.xiaomi.smartservice.camera.widget.VideoRecordButton;

public final class FragmentVideoRecordBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView mBackBtn;

    @NonNull
    public final ImageView mFlashBtn;

    @NonNull
    public final TextView mHintText;

    @NonNull
    public final PreviewView mPreviewView;

    /**
     * Uses the custom VideoRecordButton type, unlike the RecordButton held by
     * FragmentCameraBinding, though both layouts use the id mRecordBtn.
     */
    @NonNull
    public final VideoRecordButton mRecordBtn;

    private FragmentVideoRecordBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView mBackBtn, @NonNull ImageView mFlashBtn, @NonNull TextView mHintText,
            @NonNull PreviewView mPreviewView, @NonNull VideoRecordButton mRecordBtn) {
        this.rootView = rootView;
        this.mBackBtn = mBackBtn;
        this.mFlashBtn = mFlashBtn;
        this.mHintText = mHintText;
        this.mPreviewView = mPreviewView;
        this.mRecordBtn = mRecordBtn;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentVideoRecordBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating with no parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVideoRecordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_video_record, parent, false);
        if (attachToParent) {
          parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVideoRecordBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // id is updated before each lookup so that, after a break, it still holds the id of the
        // view just found missing; e.g. if mHintText is absent, id is R.id.mHintText and
        // mPreviewView is never looked up.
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
            VideoRecordButton mRecordBtn = rootView.findViewById(id);
            if (mRecordBtn == null) {
                break missingId;
            }

            // The cast assumes the root of fragment_video_record is a ConstraintLayout; a
            // different root type throws ClassCastException.
            return new FragmentVideoRecordBinding((ConstraintLayout) rootView, mBackBtn, mFlashBtn,
                    mHintText, mPreviewView, mRecordBtn);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is thrown although no reference was dereferenced, so callers see a
        // missing view as an NPE with this message.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
