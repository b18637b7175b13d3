// Stand-in for the Baidu map SDK's BaiduMap. Nothing is drawn: it keeps what the app sets (markers,
// status, my-location data and configuration, listeners), reports the map as loaded once, and
// delivers a tap on a marker to the marker click listeners.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<OnMarkerClickListener> markerClickListeners = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;
    private MapStatus mapStatus = new MapStatus(null, 12f, null);
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;

    public float getMaxZoomLevel() {
        return 21f;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.apply(mapStatus);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public MyLocationConfiguration getLocationConfiguration() {
        return myLocationConfiguration;
    }

    public void addOverlays(List<OverlayOptions> options) {
        for (OverlayOptions o : options) markers.add(o.newMarker());
    }

    public void clear() {
        markers.clear();
    }

    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> list = new ArrayList<>();
        for (Marker m : markers) if (bounds.contains(m.getPosition())) list.add(m);
        return list;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        if (!markerClickListeners.contains(listener)) markerClickListeners.add(listener);
    }

    public void removeMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListeners.remove(listener);
    }

    /** What a tap on the marker does on the real map: every marker click listener hears it. */
    public boolean performMarkerClick(Marker marker) {
        boolean handled = false;
        for (OnMarkerClickListener l : new ArrayList<>(markerClickListeners)) handled |= l.onMarkerClick(marker);
        return handled;
    }

    /** The callback fires once, when the map finishes loading; one set later does not fire. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    void onLoaded() {
        if (loaded) return;
        loaded = true;
        if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
    }
}
