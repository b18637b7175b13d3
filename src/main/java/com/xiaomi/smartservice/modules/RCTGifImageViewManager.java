/*
 * Exposes GifImageView to React Native as RCTGifImageView. The url, playing, width and height
 * props are passed to the view, and each load is reported to JavaScript as onLoaded with the image
 * size and whether it was a GIF.
 */
package com.xiaomi.smartservice.modules;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.xiaomi.smartservice.views.GifImageView;

import java.util.Map;

@ReactModule(name = RCTGifImageViewManager.REACT_CLASS)
public class RCTGifImageViewManager extends SimpleViewManager<GifImageView> {

    public static final String REACT_CLASS = "RCTGifImageView";

    @NonNull
    @Override
    protected GifImageView createViewInstance(@NonNull ThemedReactContext reactContext) {
        GifImageView gifImageView = new GifImageView(reactContext);
        // Each load sends topLoaded for this view's id, carrying width, height and isGif.
        gifImageView.addOnLoadedListener((width, height, isGif) -> {
            WritableMap map = Arguments.createMap();
            map.putInt("width", width);
            map.putInt("height", height);
            map.putBoolean("isGif", isGif);
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(gifImageView.getId(), "topLoaded", map);
        });
        return gifImageView;
    }

    @ReactProp(name = "width")
    public void setImageWidth(@NonNull GifImageView gifImageView, int width) {
        ViewGroup.LayoutParams params = gifImageView.getLayoutParams();
        if (params != null) {
            params.width = width;
            // Setting the params again makes the view request a new layout with the changed size;
            // a view without params ignores the prop.
            gifImageView.setLayoutParams(params);
        }
    }

    @ReactProp(name = "height")
    public void setImageHeight(@NonNull GifImageView gifImageView, int height) {
        ViewGroup.LayoutParams params = gifImageView.getLayoutParams();
        if (params != null) {
            params.height = height;
            gifImageView.setLayoutParams(params);
        }
    }

    @ReactProp(name = "playing")
    public void setPlaying(@NonNull GifImageView gifImageView, boolean playing) {
        gifImageView.setPlaying(playing);
    }

    @ReactProp(name = "url")
    public void setImageUrl(@NonNull GifImageView gifImageView, @Nullable String url) {
        // A null URL is passed on to the view unchanged.
        gifImageView.show(url);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Maps the native topLoaded event to the bubbling onLoaded prop in JavaScript.
        return MapBuilder.<String, Object>builder()
                .put("topLoaded", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onLoaded")))
                .build();
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
