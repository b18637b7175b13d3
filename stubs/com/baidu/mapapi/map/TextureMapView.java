// Stand-in for the Baidu map SDK's TextureMapView: a plain view holding a stand-in BaiduMap, which
// reports itself loaded once the main looper runs after the view is made.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public TextureMapView(Context context) {
        super(context);
        new Handler(Looper.getMainLooper()).post(map::onLoaded);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in draws no zoom controls. */
    public void showZoomControls(boolean show) {
    }

    public void onDestroy() {
        map.clear();
    }
}
