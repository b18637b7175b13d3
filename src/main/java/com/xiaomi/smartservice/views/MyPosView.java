/*
 * Uses an inflated avatar view as the map's my-location icon. setAvatarUrl puts the avatar, or a
 * default image, in place and then snapshots the whole view into a BitmapDescriptor. That
 * descriptor is set on the map's location configuration, and a LocationEvent carrying
 * animateToPoint is posted through EventBus. The snapshot is taken only from the load callbacks,
 * after the image view holds its final drawable.
 */
package com.xiaomi.smartservice.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.TextureMapView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.xiaomi.smartservice.R;
import com.xiaomi.smartservice.events.LocationEvent;

import org.greenrobot.eventbus.EventBus;

public class MyPosView extends ConstraintLayout {

    private ImageView avatarImage;

    public MyPosView(@NonNull Context context) {
        super(context);
        init();
    }

    public MyPosView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyPosView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        final View root = inflate(getContext(), R.layout.my_pos_mark_view, this);
        avatarImage = root.findViewById(R.id.avatar_image);
    }

    /**
     * @param avatarUrl      头像 url
     * @param mapView        地图view
     * @param animateToPoint 是否移动中心点
     */
    public void setAvatarUrl(String avatarUrl, TextureMapView mapView, boolean animateToPoint) {
        // A null or empty URL skips Glide entirely: the default image is set synchronously, and
        // the mark is applied at once.
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarImage.setImageResource(R.mipmap.ic_engineer_default);
            showMyPositionMark(mapView,animateToPoint);
            return;
        }
        // The default image is shown while loading. Each callback calls super first, so the image
        // view is updated before the snapshot is taken.
        Glide.with(getContext()).load(avatarUrl)
                .placeholder(R.mipmap.ic_engineer_default)
                .into(new DrawableImageViewTarget(avatarImage) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        super.onResourceReady(resource, transition);
                        showMyPositionMark(mapView,animateToPoint);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // The failure path still applies the mark, so the map always gets an icon,
                        // showing whatever the failed target left in the image view.
                        super.onLoadFailed(errorDrawable);
                        showMyPositionMark(mapView,animateToPoint);
                    }
                });
    }

    /**
     * Snapshots the view as it is, for a map that shows the default avatar.
     */
    public BitmapDescriptor getBitmapDescriptor() {
        return BitmapDescriptorFactory.fromView(this);
    }

    /**
     * A new configuration is built on each call in NORMAL mode with direction display off.
     * fromView captures the avatar as it is at this moment.
     */
    private void showMyPositionMark(TextureMapView mapView, boolean animateToPoint) {
        final MyLocationConfiguration config = new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, false, BitmapDescriptorFactory
                .fromView(MyPosView.this),
                0x332652FF, 0x332652FF);
        mapView.getMap().setMyLocationConfiguration(config);
        // The flag travels only in the event; this class never moves the map itself.
        EventBus.getDefault().post(new LocationEvent(animateToPoint));
    }
}
