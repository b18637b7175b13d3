/*
 * Exposes a Baidu TextureMapView to React Native as the RCTBaiduMap view, driven by props for
 * size, a "my location" point, gesture switching, an avatar and a list of orders. Each orderList
 * prop clears the map and its bookkeeping, parses the array with Gson, spreads orders that share a
 * coordinate apart, adds one marker per order and fits the camera to them once the map has loaded.
 * A marker click listener keeps the selection in the static selectedOrderServiceNo, redraws the
 * affected icons and sends topClick events that reach JavaScript as onClick. Location events from
 * EventBus start a one-shot Baidu location request whose fix is drawn on the most recently created
 * view.
 */
package com.xiaomi.smartservice.modules;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.smartservice.events.LocationEvent;
import com.xiaomi.smartservice.models.OrderListItemModel;
import com.xiaomi.smartservice.utils.LocationCodeMap;
import com.xiaomi.smartservice.views.MyPosView;
import com.xiaomi.smartservice.views.OrderMarkView;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ReactModule(name = RCTBaiduMapManager.REACT_CLASS)
public class RCTBaiduMapManager extends SimpleViewManager<TextureMapView> {

    /**
     * serviceNo and isSelected name the fields of the topClick event payload; orderData is the
     * Bundle key under which each marker stores its OrderListItemModel.
     */
    private static final String KEY_SERVICE_NO = "serviceNo";
    private static final String KEY_ORDER_DATA = "orderData";
    private static final String KEY_IS_SELECTED = "isSelected";

    /**
     * Keys read from the location prop map; if either is missing the prop is ignored.
     */
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    public static final String REACT_CLASS = "RCTBaiduMap";

    /**
     * Used by parseArray to turn the string form of the orderList array into OrderListItemModel
     * objects.
     */
    private final Gson gson = new Gson();

    /**
     * Read by the location listener and by onDropViewInstance to tell the newest view apart from
     * older ones.
     */
    private TextureMapView mMapView;

    /**
     * True after each reset and until an orderList yields at least one model; it is passed to
     * MyPosView together with the avatar URL.
     */
    private boolean isEmptyOrderList = true;

    private MyPosView mMyPosView;

    /**
     * Set on every createViewInstance and used to build the LocationClient and MyPosView, so it
     * holds the latest view's context.
     */
    private Context mContext;

    @NonNull
    @Override
    protected TextureMapView createViewInstance(@NonNull ThemedReactContext reactContext) {
        mContext = reactContext;
        TextureMapView mapView = new TextureMapView(reactContext);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mapView.showZoomControls(false);

        // The guard stops a second view from registering this manager again, which EventBus would
        // reject with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Location events act on this reference, which is the last view created.
        mMapView = mapView;
        return mapView;
    }

    @ReactProp(name = "width")
    public void setWidth(@NonNull TextureMapView mapView, int width) {
        // Only the existing params object is changed; if the view has no params, the prop has no
        // effect.
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        if (params != null) {
            params.width = width;
        }
    }

    @ReactProp(name = "height")
    public void setHeight(@NonNull TextureMapView mapView, int height) {
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        if (params != null) {
            params.height = height;
        }
    }

    @ReactProp(name = "location")
    public void setLocation(@NonNull TextureMapView mapView, ReadableMap dataMap) {
        // A null map, or one missing either coordinate, leaves the map untouched.
        if (dataMap == null) return;
        if (!dataMap.hasKey(KEY_LATITUDE) || !dataMap.hasKey(KEY_LONGITUDE)) return;
        double latitude = dataMap.getDouble(KEY_LATITUDE);
        double longitude = dataMap.getDouble(KEY_LONGITUDE);
        BaiduMap mBaiduMap = mapView.getMap();
        // The location layer is switched on before it gets data, and the point is drawn with a
        // fixed accuracy of 100 and a heading of 90 degrees.
        mBaiduMap.setMyLocationEnabled(true);
        // 设置定位数据
        mBaiduMap.setMyLocationData(
                new MyLocationData.Builder()
                        .accuracy(100)
                        .direction(90F)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .latitude(latitude)
                        .longitude(longitude)
                        .build());

        LatLng mLatLng = new LatLng(latitude, longitude);
        // Centres on the point at five levels below the map's maximum zoom; for example, a maximum
        // of 21 gives level 16.
        MapStatusUpdate msUpdate = MapStatusUpdateFactory.newLatLngZoom(mLatLng, mBaiduMap.getMaxZoomLevel() - 5);
        mBaiduMap.animateMapStatus(msUpdate);
    }

    @ReactProp(name = "enableAllGestures")
    public void setAllGesturesEnabled(@NonNull TextureMapView mapView, boolean enable) {
        // All gestures are switched on or off together.
        UiSettings mUiSettings = mapView.getMap().getUiSettings();
        mUiSettings.setAllGesturesEnabled(enable);
    }

    /**
     * Parses the array's string form with Gson, then gives each order its on-map position and
     * selected flag before the list is cut to twenty. Any exception is logged and produces an
     * empty list.
     */
    private List<OrderListItemModel> parseArray(@NonNull ReadableArray dataArray) {
        try {
            String jsonStr = dataArray.toString();
            List<OrderListItemModel> orderList = gson.fromJson(jsonStr, new TypeToken<List<OrderListItemModel>>() {
            }.getType());
            if (orderList != null && !orderList.isEmpty()) {
                for (final OrderListItemModel item : orderList) {
                    LatLng originPos = item.getOriginPos();
                    final String key = originPos.toString();
                    // mOverlaysMap counts earlier orders at the same coordinate, keyed by the
                    // LatLng's string form. The first order there gets 0, the second 1, and so on,
                    // and getShowPos uses that count to pick the offset.
                    if (mOverlaysMap.containsKey(key)) {
                        Integer num = mOverlaysMap.get(key);
                        mOverlaysMap.put(key, num + 1);
                    } else {
                        mOverlaysMap.put(key, 0);
                    }
                    LatLng pos = getShowPos(originPos, Objects.requireNonNull(mOverlaysMap.get(originPos.toString())));
                    item.setLatitudeOnMap(pos.latitude);
                    item.setLongitudeOnMap(pos.longitude);
                    // An order is flagged selected when its serviceNo equals the selection kept
                    // from earlier clicks, so a selection carries over into a new orderList.
                    item.setSelected(!TextUtils.isEmpty(selectedOrderServiceNo) && selectedOrderServiceNo.equals(item.getServiceNo()));
                }
            }
            // The cut happens after the loop, so orders past the twentieth have already added to
            // the counts in mOverlaysMap.
            return orderList != null && orderList.size() > 20 ? orderList.subList(0, 20) : orderList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Clears all marker bookkeeping and every overlay on the map. It runs first for every
     * orderList prop, including a null or empty one.
     */
    private void resetData(TextureMapView mapView) {
        isEmptyOrderList = true;
        mOverlaysMap.clear();
        orderMarkViewMap.clear();
        overlayList.clear();
        mapView.getMap().clear();
    }

    /**
     * Builds one marker per order. Its icon is an OrderMarkView rendered to a bitmap, and its
     * extra Bundle holds the order model that the click listener later reads and changes.
     */
    private void addOverlaysAndZoomToShowAllMarkers(TextureMapView mapView, List<OrderListItemModel> orderList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (OrderListItemModel item : orderList) {
            boolean isCurrentSelected = !TextUtils.isEmpty(selectedOrderServiceNo) &&
                    selectedOrderServiceNo.equals(item.getServiceNo());
            OrderMarkView orderMarkView = new OrderMarkView(mapView.getContext());
            orderMarkView.setData(item, isCurrentSelected);

            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(orderMarkView);
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_ORDER_DATA, item);
            // Views are kept by serviceNo so the click listener can re-render an icon after the
            // selection changes; if a serviceNo repeats, only the last view is kept.
            orderMarkViewMap.put(item.getServiceNo(), orderMarkView);

            MarkerOptions options = new MarkerOptions()
                    .extraInfo(bundle)
                    .position(item.getShowPos())
                    .icon(bitmap);

            overlayList.add(options);

            // The bounds collect the offset display positions, not the original coordinates.
            builder.include(item.getShowPos());
        }
        BaiduMap map = mapView.getMap();
        map.addOverlays(overlayList);

        final LatLngBounds bounds = builder.build();
        // The camera fit waits for the map-loaded callback, then frames all markers with
        // BOUND_PADDING on each side.
        map.setOnMapLoadedCallback(() -> {
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(bounds,
                    BOUND_PADDING, BOUND_PADDING, BOUND_PADDING, BOUND_PADDING);
            map.animateMapStatus(update);
        });

        // The earlier listener is removed before the new one is added, so the handler that stays
        // has the bounds and view map of the current markers.
        if (customMarkerClickListener != null) {
            map.removeMarkerClickListener(customMarkerClickListener);
        }
        // The listener holds orderMarkViewMap itself, not a copy, so when resetData clears that
        // map it also empties the listener's map.
        customMarkerClickListener = new CustomMarkerClickListener(mapView, orderMarkViewMap, bounds);
        map.setOnMarkerClickListener(customMarkerClickListener);
    }

    @ReactProp(name = "orderList")
    public void addOrderMarks(final TextureMapView mapView, ReadableArray dataArray) {
        // The reset runs before the checks, so null or empty input still removes the existing
        // markers.
        resetData(mapView);
        if (dataArray == null || dataArray.size() == 0) {
            return;
        }
        List<OrderListItemModel> orderList = parseArray(dataArray);
        if (orderList.isEmpty()) {
            return;
        }
        isEmptyOrderList = false;
        addOverlaysAndZoomToShowAllMarkers(mapView, orderList);
    }

    /**
     * Because this field is static, one selected serviceNo is shared by every map view this class
     * serves, and parseArray reads it for the next orderList.
     */
    private static String selectedOrderServiceNo;

    private final List<OverlayOptions> overlayList = new ArrayList<>();
    private final Map<String, Integer> mOverlaysMap = new HashMap<>();
    private final Map<String, OrderMarkView> orderMarkViewMap = new HashMap<>();

    private CustomMarkerClickListener customMarkerClickListener = null;

    /**
     * Handles taps on one batch of markers. Selection state is kept both in each marker's Bundle
     * model and in the static selectedOrderServiceNo.
     */
    private static class CustomMarkerClickListener implements BaiduMap.OnMarkerClickListener {
        private final TextureMapView mapView;
        private final Map<String, OrderMarkView> viewMap;
        private final LatLngBounds latLngBounds;

        CustomMarkerClickListener(TextureMapView mapView, Map<String, OrderMarkView> map,
                                  LatLngBounds bounds) {
            this.mapView = mapView;
            viewMap = map;
            latLngBounds = bounds;
        }

        /**
         * Looks up the mark view for the current selection. Among the markers inside this batch's
         * bounds it takes the first whose stored model is flagged selected, clears that flag and
         * redraws the icon from the deselected view. A deselect event goes to JavaScript only when
         * both are found and the caller asks for it.
         */
        private void resetPreSelectedMarker(boolean updateStatusAndSendEvent2Js) {
            Marker preMarker = null;
            OrderMarkView orderMarkView = null;

            if (viewMap != null && !viewMap.isEmpty()) {
                for (String key : viewMap.keySet()) {
                    OrderMarkView view = viewMap.get(key);
                    if (view == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(selectedOrderServiceNo) &&
                            selectedOrderServiceNo.equals(view.getServiceNo())) {
                        orderMarkView = view;
                        break;
                    }
                }
            }

            if (orderMarkView != null) {
                BaiduMap map = mapView.getMap();
                List<Marker> markerList = map.getMarkersInBounds(latLngBounds);

                String serviceNo = orderMarkView.getServiceNo();
                for (Marker marker : markerList) {
                    Bundle extraInfo = marker.getExtraInfo();
                    OrderListItemModel model = (OrderListItemModel) extraInfo.getSerializable(KEY_ORDER_DATA);
                    if (!model.isSelected()) {
                        continue;
                    }
                    model.setSelected(false);
                    // The model is put back and setExtraInfo is called again so that the marker
                    // carries the changed flag.
                    extraInfo.putSerializable(KEY_ORDER_DATA, model);
                    marker.setExtraInfo(extraInfo);
                    preMarker = marker;
                    break;
                }

                if (preMarker != null) {
                    orderMarkView.setSelected(false);
                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(orderMarkView);
                    preMarker.setIcon(bitmap);
                    if (updateStatusAndSendEvent2Js) {
                        sendEventToJs(mapView, serviceNo, false);
                    }
                }
            }
        }

        /**
         * Does nothing if no view was stored for the serviceNo. Otherwise it flags both the view
         * and the model as selected, redraws the icon and records the serviceNo as the static
         * selection.
         */
        private void setCurrentMarkerSelected(Marker marker, String serviceNo) {
            // current marker
            OrderMarkView currentOrderMarkView = viewMap.get(serviceNo);
            if (currentOrderMarkView != null) {
                currentOrderMarkView.setSelected(true);
                Bundle extraInfo = marker.getExtraInfo();
                OrderListItemModel model = (OrderListItemModel) extraInfo.getSerializable(KEY_ORDER_DATA);
                model.setSelected(true);
                extraInfo.putSerializable(KEY_ORDER_DATA, model);

                marker.setExtraInfo(extraInfo);
                BitmapDescriptor currentDescriptor = BitmapDescriptorFactory.fromView(currentOrderMarkView);
                marker.setIcon(currentDescriptor);

                selectedOrderServiceNo = serviceNo;
            }
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            try {
                OrderListItemModel model = (OrderListItemModel) marker.getExtraInfo().getSerializable(KEY_ORDER_DATA);
                String serviceNo = model.getServiceNo();

                // current marker clicked is selected already
                if (model.isSelected()) {
                    // Tapping the selected marker clears the selection: a deselect event is sent,
                    // the icon is reset, and then the static selection is cleared.
                    resetPreSelectedMarker(true);
                    selectedOrderServiceNo = null;
                    return true;
                }
                // An order without a serviceNo can't become selected.
                if (TextUtils.isEmpty(serviceNo)) return true;

                // The select event goes out first. The earlier marker is then reset without an
                // event of its own, and only then is the tapped marker flagged, so JavaScript gets
                // a single event for this tap.
                sendEventToJs(mapView, serviceNo, true);
                resetPreSelectedMarker(false);

                setCurrentMarkerSelected(marker, serviceNo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Sends topClick for this view's id with the serviceNo and isSelected. The view's context
         * is the ThemedReactContext it was created with, which is a ReactContext.
         */
        private void sendEventToJs(TextureMapView mapView, String serviceNo, boolean isSelected) {
            WritableMap map = Arguments.createMap();
            map.putString(KEY_SERVICE_NO, serviceNo);
            map.putBoolean(KEY_IS_SELECTED, isSelected);
            ReactContext reactContext = (ReactContext) mapView.getContext();
            RCTEventEmitter emitter = reactContext.getJSModule(RCTEventEmitter.class);
            emitter.receiveEvent(mapView.getId(), "topClick", map);
        }
    }

    // Spreads markers sharing the same position around it, one direction per repeat,
    // moving one ring further out every four repeats.
    private LatLng getShowPos(LatLng originPos, int repeatTimes) {
        if (repeatTimes == 0) {
            return originPos;
        }

        // For repeat 1: (0/4+1)=1, so the offset is 0.0002 and case 1 moves the point north-west.
        // Repeats 2 to 4 fill the other three diagonals at the same ring. Repeat 5 gives
        // (4/4+1)=2, which starts the next ring at 0.0004.
        float outerOffset = 0.0002f * ((repeatTimes - 1) / 4 + 1);
        double cloneLatitude = originPos.latitude;
        double cloneLongitude = originPos.longitude;
        // Repeat counts 1, 2, 3 and 4 map to cases 1, 2, 3 and 0, so each ring uses all four
        // diagonals once.
        switch (repeatTimes % 4) {
            case 0:
                cloneLatitude -= outerOffset;
                cloneLongitude += outerOffset;
                break;
            case 1:
                cloneLatitude += outerOffset;
                cloneLongitude -= outerOffset;
                break;
            case 2:
                cloneLatitude += outerOffset;
                cloneLongitude += outerOffset;
                break;
            case 3:
                cloneLatitude -= outerOffset;
                cloneLongitude -= outerOffset;
                break;
        }
        return new LatLng(cloneLatitude, cloneLongitude);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Maps the native topClick event to the bubbling onClick prop in JavaScript.
        return MapBuilder.<String, Object>builder()
                .put("topClick", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onClick")))
                .build();
    }

    /**
     * Padding applied to each side when the camera is fitted to all markers.
     */
    private static final int BOUND_PADDING = 160;

    @ReactProp(name = "avatarUrl")
    public void setAvatarUrl(TextureMapView view, String avatarUrl) {
        // A single MyPosView is created on first use and reused for later avatar URLs.
        if (mMyPosView == null) {
            mMyPosView = new MyPosView(mContext);
        }
        mMyPosView.setAvatarUrl(avatarUrl, view, isEmptyOrderList);
    }

    /**
     * The client of the latest location event; it is replaced on every event.
     */
    private LocationClient mLocationClient;

    /**
     * The last successful fix, used in place of a later fix that reports failure.
     */
    private BDLocation mLastLocation;

    /**
     * Runs on the main thread because it touches the map. A new LocationClient is created for
     * every event, and the previous one, if still waiting for a fix, is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventShowCurrentLocation(LocationEvent event) {
        if (mLocationClient != null) mLocationClient.stop();
        // 定位初始化
        try {
            mLocationClient = new LocationClient(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            // A failing constructor is logged and reported to Sentry instead of being thrown.
            Sentry.captureException(e);
        }
        if (mLocationClient == null) return;
        // The listener captures this client, so it unregisters from and stops its own client even
        // after a later event has replaced mLocationClient.
        final LocationClient client = mLocationClient;

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Requests bd09ll coordinates, the kind the Baidu map draws, with GPS on and a scan span
        // of 1000 ms.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        mLocationClient.setLocOption(option);

        BDAbstractLocationListener listener = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                if (bdLocation == null || mMapView == null || mLocationClient == null) {
                    return;
                }
                // A failed result falls back to the last good fix, or is dropped if there has been
                // none yet.
                if (LocationCodeMap.isLocationSuccess(bdLocation)) {
                    mLastLocation = bdLocation;
                } else if (mLastLocation != null) {
                    bdLocation = mLastLocation;
                } else {
                    // Returning here skips the unregister below, so the client keeps reporting
                    // once per scan span until a fix succeeds.
                    return;
                }
                // The camera moves only when the event asks for it; the location data is set in
                // both cases.
                if (event.isAnimationToPosition()) {
                    MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(
                            new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
                    mMapView.getMap().animateMapStatus(mMapStatusUpdate);
                }
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(bdLocation.getRadius())
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(bdLocation.getDirection())
                        .latitude(bdLocation.getLatitude())
                        .longitude(bdLocation.getLongitude())
                        .build();
                mMapView.getMap().setMyLocationEnabled(true);
                mMapView.getMap().setMyLocationData(locData);
                // The listener removes itself and stops its own client after its first fix, so
                // each event updates the location once.
                client.unRegisterLocationListener(this);
                client.stop();
            }
        };
        mLocationClient.registerLocationListener(listener);
        mLocationClient.start();
    }

    @Override
    public void onDropViewInstance(@NonNull TextureMapView view) {
        // The static selection is cleared with the newest view, so that a later map starts with
        // nothing selected while a still shown one keeps its selection.
        if (view == mMapView) selectedOrderServiceNo = null;
        // Location events act on the most recently created view, so they end when that one goes.
        if (view == mMapView && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // A client still waiting for a fix for the newest view stops with it.
        if (view == mMapView && mLocationClient != null) mLocationClient.stop();
        // Destroys the dropped map view.
        view.onDestroy();
        super.onDropViewInstance(view);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
