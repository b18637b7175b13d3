// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre, zoom or shown bounds.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    MapStatus apply(MapStatus status) {
        if (bounds != null) return new MapStatus(bounds.getCenter(), status.zoom, bounds);
        return new MapStatus(target, zoom != null ? zoom : status.zoom, null);
    }
}
