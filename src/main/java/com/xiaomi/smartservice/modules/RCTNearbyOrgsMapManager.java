/*
 * Shows nearby organizations as markers on a Baidu TextureMapView that React Native hosts as a
 * native component. The orgList prop is parsed from JSON into OrgListItemModel records, each
 * record with a location becomes a marker drawn from an OrgMarkView, and the camera animates to
 * the first record. A nested marker-click listener keeps the marker views' selection in step with
 * their icons and sends onOrgMarkerSelected, or onOrgMarkerClick when the already selected marker
 * is tapped again. The user's position comes from a one-shot Baidu location fix, requested after
 * each org list and on every EventBus LocationEvent, while LocateOrgEvent pans the map and selects
 * the matching marker. Shared state is the most recently created view, the current click listener,
 * a map of org id to marker view, and a static first-org position that lets a new view open where
 * the last one left off.
 */
package com.xiaomi.smartservice.modules;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.smartservice.events.LocateOrgEvent;
import com.xiaomi.smartservice.events.LocationEvent;
import com.xiaomi.smartservice.models.OrgListItemModel;
import com.xiaomi.smartservice.utils.LocationCodeMap;
import com.xiaomi.smartservice.views.OrgMarkView;
import com.xiaomi.smartservice.views.MyPosView;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One manager instance serves every view of this type, so fields such as mMapView and
 * customOrgMarkClickListener always refer to the most recently created view and its org list.
 */
@ReactModule(name = "RCTBaiduMap")
public class RCTNearbyOrgsMapManager extends SimpleViewManager<TextureMapView> {

    /**
     * Returned by getName; the JavaScript side looks the component up by this name.
     */
    public static final String REACT_CLASS = "RCTNearbyOrgsMap";
    /**
     * Bundle key under which each marker carries its serialized OrgListItemModel; the click
     * listener reads the org back from the marker's extra info.
     */
    private static final String EXTRA_ORG_INFO = "extraOrgInfo";

    private final Gson gson = new Gson();

    private TextureMapView mMapView;
    /**
     * Marker options for the current list, cleared at the start of each addOverlays call so
     * options from an earlier list are not added to the map again.
     */
    private List<OverlayOptions> overlays = new ArrayList<>();
    private CustomOrgMarkClickListener customOrgMarkClickListener = null;
    /**
     * Org id to the view that draws that org's marker icon and keeps its selected state; it is
     * shared with the click listener, and entries are only added or replaced, so a repeated org id
     * keeps the newest view.
     */
    private Map<String, OrgMarkView> orgMarkViewMap = new HashMap<>();

    private ReactContext mContext;
    private LocationClient mLocationClient;
    private BDLocation mLastLocation;
    private MyPosView mOrgMyPosView;
    /**
     * Default zoom, replaced in createViewInstance by the map's maximum minus 5, e.g. a maximum of
     * 21 gives 16.
     */
    private float mMapZoomLevel = 16f;
    /**
     * Static, so the first org's position from the most recently parsed list outlives any single
     * view and a newly created map can open there.
     */
    private static LatLng mNearestOrgPos;

    @Override
    protected TextureMapView createViewInstance(@NonNull ThemedReactContext reactContext) {
        // Kept for building OrgMarkView instances, location clients and permission checks, which
        // all run after this method returns.
        mContext = reactContext;

        TextureMapView mapView = new TextureMapView(reactContext);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mapView.setLayoutParams(lp);
        mapView.showZoomControls(false);

        mOrgMyPosView = new MyPosView(reactContext);

        // The guard is needed because the same manager creates every view and EventBus rejects a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.mMapView = mapView;

        float maxZoomLevel = mapView.getMap().getMaxZoomLevel();
        this.mMapZoomLevel = maxZoomLevel - 5;
        // Does nothing until some org list with a located first entry has been parsed.
        moveToLastNearestOrgPos();

        return mapView;
    }

    private void moveToLastNearestOrgPos() {
        // Stays null until parseOrgList has seen a first org with a location.
        if (mNearestOrgPos == null) {
            return;
        }
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLngZoom(mNearestOrgPos, mMapZoomLevel);
        mMapView.getMap().animateMapStatus(statusUpdate);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Connects the native event names passed to receiveEvent with the JavaScript props:
        // topSelected reaches onOrgMarkerSelected and topClick reaches onOrgMarkerClick.
        return MapBuilder.<String, Object>builder()
                .put("topSelected", MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onOrgMarkerSelected")))
                .put("topClick", MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onOrgMarkerClick")))
                .build();
    }

    /**
     * Gson parses the array's string form into model objects; as a side effect the first element's
     * coordinates, when present, are stored in mNearestOrgPos for later views.
     */
    private List<OrgListItemModel> parseOrgList(ReadableArray orgList) {
        try {
            String orgListStr = orgList.toString();
            List<OrgListItemModel> parsedList =
                    gson.fromJson(orgListStr, new TypeToken<List<OrgListItemModel>>() {}.getType());
            if (parsedList != null && !parsedList.isEmpty()) {
                OrgListItemModel.Location location = parsedList.get(0).getLocation();
                if (location != null) {
                    mNearestOrgPos = new LatLng(location.getLat(), location.getLon());
                }
            }
            return parsedList;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Reached only after a JsonSyntaxException; setOrgList treats null like an empty list.
        return null;
    }

    @ReactProp(name = "orgList")
    public void setOrgList(TextureMapView mapView, ReadableArray orgList) {
        // The map is cleared before the empty check, so a null or empty list removes all earlier
        // overlays and leaves the map blank.
        mapView.getMap().clear();
        if (orgList == null || orgList.size() <= 0) {
            return;
        }
        List<OrgListItemModel> parsedList = parseOrgList(orgList);
        if (parsedList == null || parsedList.isEmpty()) {
            return;
        }

        // Any exception while adding markers or starting location is printed and swallowed, so one
        // bad record does not fail the prop update.
        try {
            addOverlays(mapView, parsedList);

            // updateCurrentLocation
            showUserCurrentLocation(mapView, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one marker per located org, collects their bounds for the click listener, replaces
     * the previous click listener and animates to the first org.
     */
    private void addOverlays(TextureMapView mapView, @NonNull final List<OrgListItemModel> orgList) {
        overlays.clear();

        BaiduMap baiduMap = mapView.getMap();
        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

        for (int i = 0; i < orgList.size(); i++) {
            OrgListItemModel org = orgList.get(i);

            OrgMarkView orgMarkView = new OrgMarkView(mContext);
            // The view is stored even for an org without a location, which then gets no marker.
            this.orgMarkViewMap.put(org.getOrgId(), orgMarkView);
            // The second argument is true only for index 0; getPreSelectedMarker later finds the
            // selected view through isMarkerSelected.
            orgMarkView.setData(org, i == 0);

            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_ORG_INFO, org);

            OrgListItemModel.Location location = org.getLocation();
            // Orgs without a location get no marker and are left out of the bounds.
            if (location == null) continue;
            LatLng latLng = new LatLng(location.getLat(), location.getLon());
            OverlayOptions option = new MarkerOptions()
                    .extraInfo(bundle)
                    .position(latLng)
                    .icon(orgMarkView.getBitmapDescriptor());

            this.overlays.add(option);
            // The bounds enclose every marker, so the listener's getMarkersInBounds calls can see
            // all markers of this list.
            latLngBuilder.include(latLng);
        }

        // 在地图上批量添加
        baiduMap.addOverlays(this.overlays);
        // 移除已有的marker点击事件监听
        if (customOrgMarkClickListener != null) {
            // Removing the old listener first ensures only the listener built for the current
            // list, with its current bounds, handles clicks.
            baiduMap.removeMarkerClickListener(customOrgMarkClickListener);
        }
        // 注册添加marker点击事件
        customOrgMarkClickListener = new CustomOrgMarkClickListener(
                mContext, mapView, orgMarkViewMap, latLngBuilder.build());
        baiduMap.setOnMarkerClickListener(customOrgMarkClickListener);

        if (!orgList.isEmpty()) {
            LatLng latLng = null;
            OrgListItemModel.Location location = orgList.get(0).getLocation();
            if (location != null) {
                latLng = new LatLng(location.getLat(), location.getLon());
            }
            if (latLng != null) {
                // Uses mMapZoomLevel, so the first org is shown at the maximum zoom minus 5.
                MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLngZoom(latLng, mMapZoomLevel);
                baiduMap.animateMapStatus(statusUpdate);
            }
        }
    }

    /**
     * Static nested class with no reference to the manager; everything it needs is passed in, and
     * the selection itself lives in the OrgMarkView objects of the shared map.
     */
    private static class CustomOrgMarkClickListener implements BaiduMap.OnMarkerClickListener {
        private final ReactContext context;
        private final TextureMapView mapView;
        private final Map<String, OrgMarkView> markViewMap;
        private final LatLngBounds latLngBounds;

        public CustomOrgMarkClickListener(
                ReactContext reactContext,
                TextureMapView mapView,
                Map<String, OrgMarkView> orgMarkViewMap,
                LatLngBounds latLngBounds) {

            this.context = reactContext;
            this.mapView = mapView;
            this.markViewMap = orgMarkViewMap;
            this.latLngBounds = latLngBounds;
        }

        /**
         * Scans the markers inside the bounds and returns the first whose view reports selected,
         * packed as a map with keys "marker" and "view", or null if none is selected.
         */
        public Map<String, Object> getPreSelectedMarker() {
            BaiduMap baiduMap = mapView.getMap();
            List<Marker> markersInBounds = baiduMap.getMarkersInBounds(latLngBounds);
            for (Marker marker : markersInBounds) {
                Bundle extraInfo = marker.getExtraInfo();
                // Every marker added by addOverlays carries its org under EXTRA_ORG_INFO, so this
                // cast matches how markers were built.
                OrgListItemModel org = (OrgListItemModel) extraInfo.getSerializable(EXTRA_ORG_INFO);
                String orgId = org.getOrgId();
                boolean isOrgEmpty = TextUtils.isEmpty(orgId);
                if (isOrgEmpty) {
                    continue;
                }
                if (markViewMap.containsKey(orgId)) {
                    OrgMarkView orgMarkView = this.markViewMap.get(orgId);
                    if (orgMarkView != null && orgMarkView.isMarkerSelected()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("marker", marker);
                        map.put("view", orgMarkView);
                        return map;
                    }
                }
            }
            return null;
        }

        /**
         * Linear search over the markers in the bounds comparing org ids with equals; returns null
         * when nothing matches.
         */
        public Marker getMarkerByOrgId(String orgId) {
            BaiduMap baiduMap = mapView.getMap();
            List<Marker> markersInBounds = baiduMap.getMarkersInBounds(latLngBounds);
            for (Marker marker : markersInBounds) {
                Bundle extraInfo = marker.getExtraInfo();
                OrgListItemModel org = (OrgListItemModel) extraInfo.getSerializable(EXTRA_ORG_INFO);
                String markerOrgId = org.getOrgId();
                boolean isOrgEmpty = TextUtils.isEmpty(orgId);
                if (isOrgEmpty) {
                    continue;
                }
                if (orgId.equals(markerOrgId)) {
                    return marker;
                }
            }
            return null;
        }

        /**
         * Same payload for topSelected and topClick: the org id and its short name.
         */
        private WritableMap generateClickParams(String orgId, String orgName) {
            WritableMap params = Arguments.createMap();
            params.putString("orgId", orgId);
            params.putString("orgName", orgName);
            return params;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            OrgListItemModel org = (OrgListItemModel) marker.getExtraInfo().getSerializable(EXTRA_ORG_INFO);
            String orgId = org.getOrgId();
            WritableMap params = generateClickParams(orgId, org.getOrgShortName());

            boolean isOrgEmpty = TextUtils.isEmpty(orgId);
            if (isOrgEmpty) {
                return true;
            }

            Map<String, Object> selectedMarkerMap = getPreSelectedMarker();
            // Compares by identity, so it matches only the same Marker object found in the bounds
            // scan.
            if (selectedMarkerMap != null && selectedMarkerMap.get("marker") == marker) {
                Object viewObj = selectedMarkerMap.get("view");
                if (viewObj instanceof OrgMarkView && ((OrgMarkView) viewObj).isCanDownDig()) {
                    RCTEventEmitter emitter = context.getJSModule(RCTEventEmitter.class);
                    emitter.receiveEvent(mapView.getId(), "topClick", params);
                }
                return true;
            }

            // 之前选中的marker
            if (selectedMarkerMap != null) {
                Object viewObj = selectedMarkerMap.get("view");
                if (viewObj instanceof OrgMarkView) {
                    OrgMarkView orgMarkView = (OrgMarkView) viewObj;
                    // The icon is rebuilt from the view after toggling, because the marker shows a
                    // bitmap snapshot and would not otherwise follow the view's new state.
                    orgMarkView.toggleClick();

                    Object markerObj = selectedMarkerMap.get("marker");
                    if (markerObj instanceof Marker) {
                        ((Marker) markerObj).setIcon(orgMarkView.getBitmapDescriptor());
                    }
                }
            }

            if (this.markViewMap.containsKey(orgId)) {
                OrgMarkView orgMarkView = this.markViewMap.get(orgId);
                if (orgMarkView != null) {
                    orgMarkView.toggleClick();
                    // Again refreshed from the view after toggling so the icon matches the new
                    // state.
                    marker.setIcon(BitmapDescriptorFactory.fromView(orgMarkView));

                    RCTEventEmitter emitter = context.getJSModule(RCTEventEmitter.class);
                    emitter.receiveEvent(mapView.getId(), "topSelected", params);
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Shows the user's position once. Without fine location permission it returns silently, and
     * every call creates a new LocationClient, stopping the previous one if it still waits for a fix.
     */
    private void showUserCurrentLocation(TextureMapView mapView, boolean isMoveTo) {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        if (mLocationClient != null) mLocationClient.stop();

        try {
            // 定位初始化
            mLocationClient = new LocationClient(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }
        if (mLocationClient == null) {
            return;
        }
        // Captured locally so the listener stops its own client even after a later call has
        // replaced mLocationClient.
        final LocationClient client = mLocationClient;
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Requests Baidu bd09ll coordinates, the system the map's LatLng values use, so the fix
        // lines up with the markers.
        option.setCoorType("bd09ll");
        // Requests an update every 1000 ms, but the listener unregisters itself and stops the
        // client after its first fix.
        option.setScanSpan(1000);
        mLocationClient.setLocOption(option);

        BaiduMap baiduMap = mapView.getMap();
        BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                if (bdLocation == null || mLocationClient == null) {
                    return;
                }
                // A failed fix falls back to the last good one; with none stored, the callback
                // returns before unregistering, so the client keeps trying every second until a
                // fix succeeds or the client is stopped.
                if (LocationCodeMap.isLocationSuccess(bdLocation)) {
                    mLastLocation = bdLocation;
                } else if (mLastLocation != null) {
                    bdLocation = mLastLocation;
                } else {
                    return;
                }

                // True only when a LocationEvent asks for it; org list updates pass false, so the
                // camera stays on the first org.
                if (isMoveTo) {
                    // 移动到定位的经纬度
                    MapStatusUpdate statusUpdate =
                            MapStatusUpdateFactory.newLatLng(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
                    baiduMap.animateMapStatus(statusUpdate);
                }

                MyLocationData data = new MyLocationData.Builder()
                        .accuracy(bdLocation.getRadius())
                        .direction(bdLocation.getDirection())
                        .latitude(bdLocation.getLatitude())
                        .longitude(bdLocation.getLongitude())
                        .build();
                baiduMap.setMyLocationEnabled(true);

                // 定位坐标
                baiduMap.setMyLocationData(data);
                MyLocationConfiguration configuration = new MyLocationConfiguration(
                        MyLocationConfiguration.LocationMode.NORMAL,
                        false, mOrgMyPosView.getBitmapDescriptor(), 0x332652FF, 0x332652FF);
                baiduMap.setMyLocationConfiguration(configuration);
                // One fix per call; this call's client is stopped after it.
                client.unRegisterLocationListener(this);
                client.stop();
            }
        };
        mLocationClient.registerLocationListener(locationListener);
        mLocationClient.start();
    }

    /**
     * Delivered on the main thread, where the map view has to be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventShowCurrentLocation(LocationEvent event) {
        // Acts only on mMapView, the most recently created view.
        showUserCurrentLocation(mMapView, event.isAnimationToPosition());
    }

    /**
     * Pans to the event's coordinates, then selects the org's marker by running the same click
     * path a tap would, which also sends topSelected; if no org list has been shown yet, only the
     * pan happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventShowSelectedOrg(LocateOrgEvent event) {
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(event.getLatitude(), event.getLongitude()));
        mMapView.getMap().animateMapStatus(statusUpdate);

        if (customOrgMarkClickListener == null) {
            return;
        }
        String orgId = event.getOrgId();
        Marker marker = customOrgMarkClickListener.getMarkerByOrgId(orgId);
        if (marker != null) {
            // If that marker is already selected this goes through the repeated-tap case and may
            // send topClick instead.
            customOrgMarkClickListener.onMarkerClick(marker);
        }
    }


    /**
     * Dropping the most recently created view also ends this manager's EventBus subscription, so
     * location and org events stop reaching every instance, and stops a location client that still
     * waits for a fix.
     */
    @Override
    public void onDropViewInstance(@NonNull TextureMapView view) {
        if (view == mMapView && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (view == mMapView && mLocationClient != null) mLocationClient.stop();
        // Releases the map view's resources; this runs for every dropped view, not only the most
        // recent one.
        view.onDestroy();
        super.onDropViewInstance(view);
    }
}
