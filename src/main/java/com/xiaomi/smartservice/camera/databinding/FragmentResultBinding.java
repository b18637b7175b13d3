/*
 * Binds the result layout, which holds back and done buttons, a still-image view and a VideoView,
 * to typed final fields. inflate builds the layout and hands its root to bind. bind looks the four
 * views up by id in a fixed order and constructs the binding only once all are found. Otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package com.xiaomi.smartservice.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.xiaomi.smartservice.camera.R;

public final class FragmentResultBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView mPreviewBack;

    @NonNull
    public final ImageView mPreviewDone;

    @NonNull
    public final ImageView mPreviewImage;

    @NonNull
    public final VideoView mVideoView;

    /**
     * Private, so bind is the sole way to obtain an instance and each field is set once from a
     * view bind found non-null.
     */
    private FragmentResultBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView mPreviewBack, @NonNull ImageView mPreviewDone,
            @NonNull ImageView mPreviewImage, @NonNull VideoView mVideoView) {
        this.rootView = rootView;
        this.mPreviewBack = mPreviewBack;
        this.mPreviewDone = mPreviewDone;
        this.mPreviewImage = mPreviewImage;
        this.mVideoView = mVideoView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the returned root has no layout params from a container and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // inflate is always called with attach set to false; the flag is honoured by the addView
        // below instead, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_result, parent, false);
        if (attachToParent) {
          parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentResultBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.mPreviewBack;
            ImageView mPreviewBack = rootView.findViewById(id);
            if (mPreviewBack == null) {
                break missingId;
            }

            id = R.id.mPreviewDone;
            ImageView mPreviewDone = rootView.findViewById(id);
            if (mPreviewDone == null) {
                break missingId;
            }

            id = R.id.mPreviewImage;
            ImageView mPreviewImage = rootView.findViewById(id);
            if (mPreviewImage == null) {
                break missingId;
            }

            id = R.id.mVideoView;
            VideoView mVideoView = rootView.findViewById(id);
            if (mVideoView == null) {
                break missingId;
            }

            return new FragmentResultBinding((ConstraintLayout) rootView, mPreviewBack,
                    mPreviewDone, mPreviewImage, mVideoView);
        }
        // getResourceName turns the int id back into a readable package:id/name form for the
        // message, e.g. ending in :id/mVideoView when the video view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
