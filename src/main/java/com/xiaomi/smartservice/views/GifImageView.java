/*
 * Wraps an inflated image view and a tag overlay so that a URL can be loaded through Glide into a
 * custom target. When the result arrives, it reports the intrinsic size to one listener, sets the
 * drawable, and shows the tag only for animated drawables. The playing flag can be set before or
 * after a load. It is remembered and applied either to the current drawable or to the next one
 * that arrives.
 */
package com.xiaomi.smartservice.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.xiaomi.smartservice.R;

/**
 * 封装Gif
 */
public class GifImageView extends FrameLayout {

    private ImageView mGifImageView;
    /**
     * Defaults to true, so animated images start as soon as they load unless setPlaying(false)
     * came first.
     */
    private boolean mPlaying = true;
    /**
     * Only one listener is held; each call to addOnLoadedListener replaces the previous one.
     */
    private OnImageLoadedListener mOnLoadedListener;
    private ImageView mGifTagView = null;
    /**
     * Target of the latest request, kept so the next show call can clear it.
     */
    private CustomTarget<Drawable> mTarget;

    public GifImageView(@NonNull Context context) {
        super(context);
        init();
    }

    public GifImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all constructors; the layout is inflated into this view so both child ids resolve
     * here.
     */
    private void init() {
        inflate(getContext(), R.layout.gif_image_view, this);
        mGifImageView = findViewById(R.id.gif_image_view);
        mGifTagView = findViewById(R.id.gif_tag_view);
    }

    /**
     * The flag is stored even when the current drawable is not Animatable or is absent, and
     * onResourceReady reads it for the next load.
     */
    public void setPlaying(boolean playing) {
        mPlaying = playing;
        final Drawable drawable = mGifImageView.getDrawable();
        if (drawable instanceof Animatable) {
            final Animatable animatable = (Animatable) drawable;
            if (mPlaying) {
                if (!animatable.isRunning()) animatable.start();
            } else {
                if (animatable.isRunning()) animatable.stop();
            }
        }
    }

    public void addOnLoadedListener(OnImageLoadedListener callback) {
        mOnLoadedListener = callback;
    }

    /**
     * The tag is hidden first so that a previous animated image's tag does not stay visible while
     * a new URL loads.
     */
    public void show(String url) {
        mGifTagView.setVisibility(INVISIBLE);
        // Tying the request to the view lets Glide cancel it when the view is detached. An earlier
        // load still running is cancelled, so it cannot replace this one's image.
        Glide.with(mGifImageView).clear(mTarget);
        // A CustomTarget built with no arguments asks Glide for the original size, so the
        // intrinsic dimensions passed to the listener are not scaled to this view.
        mTarget = Glide.with(mGifImageView).load(url).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Any Animatable counts as animated, and that value is what the listener receives
                // as isGif. The listener runs before the drawable is set.
                final boolean isAnimated = resource instanceof Animatable;
                if (mOnLoadedListener != null) {
                    final int width = resource.getIntrinsicWidth();
                    final int height = resource.getIntrinsicHeight();
                    mOnLoadedListener.onLoaded(width, height, isAnimated);
                }
                mGifImageView.setImageDrawable(resource);
                if (isAnimated) {
                    mGifTagView.setVisibility(VISIBLE);
                    final Animatable animatable = (Animatable) resource;
                    // Reads the playing flag at arrival time, so a setPlaying(false) made during
                    // loading keeps the animation stopped.
                    if (mPlaying) {
                        animatable.start();
                    }
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // A cleared load's drawable goes back to Glide and must no longer be shown.
                mGifImageView.setImageDrawable(placeholder);
            }
        });
    }

    public interface OnImageLoadedListener {
        void onLoaded(int width, int height, boolean isGif);
    }
}
