/*
 * Exercises the two map view managers and the map navigation module through the JS host. Views are
 * created and given props the way React Native would, then markers, map status, the location
 * overlay and emitted events are read back from the map. Each created view is remembered with its
 * manager so tearDown can drop it, and the test listens on the default EventBus to count
 * LocationEvent posts. fix() grants permission and plants a GPS fix, which the views pick up once
 * JsHost.idle() runs queued main looper work. LocationTest.scanning() checks that no location
 * client keeps a scan pending.
 */
package com.xiaomi.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;
import com.xiaomi.smartservice.events.LocationEvent;
import com.xiaomi.smartservice.host.JsHost;
import com.xiaomi.smartservice.models.OrderListItemModel;
import com.xiaomi.smartservice.models.OrgListItemModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    /**
     * Spans every latitude and longitude, so getMarkersInBounds returns every marker on a map.
     */
    private static final LatLngBounds WORLD =
            new LatLngBounds.Builder().include(new LatLng(-90, -180)).include(new LatLng(90, 180)).build();
    private Application app;
    private JsHost host;
    /**
     * Each live view with the manager that made it; tests that drop a view themselves remove it
     * first so tearDown does not drop it a second time.
     */
    private final Map<TextureMapView, ViewManager> views = new HashMap<>();
    /**
     * Filled by onLocationEvent; only the throttling test reads it.
     */
    private final List<LocationEvent> locationEvents = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = JsHost.start();
        LocationClient.setAgreePrivacy(true); // what SplashActivity does once the user agrees
        // Unregistered in tearDown because the default bus outlives each test instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (Map.Entry<TextureMapView, ViewManager> e : views.entrySet()) e.getValue().onDropViewInstance(e.getKey());
    }

    @Subscribe
    public void onLocationEvent(LocationEvent event) {
        locationEvents.add(event);
    }

    private TextureMapView create(String name, int tag) {
        ViewManager vm = host.viewManager(name);
        // The tag becomes the view's React tag, which emitted events report as their target.
        TextureMapView view = (TextureMapView) vm.createView(tag, new ThemedReactContext(host.context(), app), null, null, null);
        views.put(view, vm);
        return view;
    }

    private void set(TextureMapView view, String prop, Object value) {
        // Sends a one-prop diff, as the bridge does when a single prop changes.
        views.get(view).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(prop, value)));
    }

    /** A JS array as React Native hands it over: its toString() is its JSON. */
    @SuppressWarnings("unchecked")
    private static ReadableArray jsArray(String json) {
        // Anonymous subclass so toString() gives back the raw JSON while the pushed maps still
        // offer the element view.
        JavaOnlyArray array = new JavaOnlyArray() {
            @Override
            public String toString() {
                return json;
            }
        };
        // Gson parses each object into a map, with numbers as Double and nested objects as maps;
        // its entries are flattened into the key, value, key, value form that JavaOnlyMap.of
        // takes.
        for (Object item : new Gson().fromJson(json, List.class)) {
            List<Object> keysAndValues = new ArrayList<>();
            ((Map<String, Object>) item).forEach((k, v) -> Collections.addAll(keysAndValues, k, v));
            array.pushMap(JavaOnlyMap.of(keysAndValues.toArray()));
        }
        return array;
    }

    /**
     * Looks at the value under the first key of each marker's extra info: an order model on order
     * maps, an org model on org maps. Returns null if no marker has the id.
     */
    private static Marker marker(TextureMapView view, String id) {
        for (Marker m : view.getMap().getMarkersInBounds(WORLD)) {
            Bundle info = m.getExtraInfo();
            Object item = info.get(info.keySet().iterator().next());
            String itemId = item instanceof OrderListItemModel ? ((OrderListItemModel) item).getServiceNo()
                    : ((OrgListItemModel) item).getOrgId();
            if (id.equals(itemId)) return m;
        }
        return null;
    }

    /**
     * Later matches overwrite earlier ones, so this returns the latest event with the name, or
     * null if none was emitted.
     */
    private JsHost.Event last(String name) {
        JsHost.Event found = null;
        for (JsHost.Event e : host.events()) if (e.name.equals(name)) found = e;
        return found;
    }

    /**
     * Unlike LocationTest.fix, this also grants location permission, so one call gives the views a
     * usable fix.
     */
    private void fix(double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void orderMarkersAreSpreadFittedAndToggledByTaps() {
        TextureMapView view = create("RCTBaiduMap", 7);
        StringBuilder json = new StringBuilder("[{\"serviceNo\":\"SN1\",\"serviceType\":\"AZ\",\"latitude\":39.9,\"longitude\":116.4,"
                + "\"remindTime\":30,\"appointTime\":\"2024-05-01 10:30\"},"
                + "{\"serviceNo\":\"SN2\",\"serviceType\":\"WX\",\"latitude\":39.9,\"longitude\":116.4,\"remindTime\":-90},"
                + "{\"serviceNo\":\"SN3\",\"serviceType\":\"JC\",\"serviceStatus\":\"ReadyProcess\",\"latitude\":39.95,"
                + "\"longitude\":116.5,\"hopeVisitTime\":\"14:00-16:00\"}");
        // Adds SN4 to SN21 at latitudes 34 to 51, making 21 orders in all.
        for (int i = 4; i <= 21; i++) {
            json.append(",{\"serviceNo\":\"SN").append(i).append("\",\"serviceType\":\"PS\",\"latitude\":").append(30 + i).append(",\"longitude\":110}");
        }
        set(view, "orderList", jsArray(json + "]"));
        BaiduMap map = view.getMap();
        // Only 20 of the 21 orders are drawn, and SN21, the last in the list, is the one left out.
        assertEquals(20, map.getMarkersInBounds(WORLD).size());
        assertNull(marker(view, "SN21"));
        // the second order on the same spot is moved north-west so both stay tappable
        assertEquals(39.9002, marker(view, "SN2").getPosition().latitude, 1e-6);
        // The offset is 0.0002 degrees each way: 39.9 + 0.0002 = 39.9002 and 116.4 - 0.0002 =
        // 116.3998.
        assertEquals(116.3998, marker(view, "SN2").getPosition().longitude, 1e-6);
        // No bounds are fitted until the map's queued load work runs.
        assertNull(map.getMapStatus().bound);
        JsHost.idle(); // the map loads: the bounds of all drawn markers are fitted
        // Northeast latitude 50 is SN20 (30 + 20), the northernmost drawn marker, since SN21 at 51
        // was left out; southwest longitude 110 is shared by SN4 to SN20, west of the cluster
        // around 116.4.
        assertEquals(50, map.getMapStatus().bound.northeast.latitude, 1e-9);
        assertEquals(110, map.getMapStatus().bound.southwest.longitude, 1e-9);

        // A tap emits topClick to the view's tag 7, carrying the new selection state.
        map.performMarkerClick(marker(view, "SN1"));
        assertEquals(7, last("topClick").target);
        assertEquals(Map.of("serviceNo", "SN1", "isSelected", true), last("topClick").data);
        map.performMarkerClick(marker(view, "SN3"));
        assertEquals(Map.of("serviceNo", "SN3", "isSelected", true), last("topClick").data);
        assertEquals(2, host.events().size()); // SN1 is deselected without telling JS
        // The deselection shows on the model kept in the marker's extra info under orderData.
        assertFalse(((OrderListItemModel) marker(view, "SN1").getExtraInfo().getSerializable("orderData")).isSelected());
        // A second tap on the selected marker toggles it off, and this time JS is told.
        map.performMarkerClick(marker(view, "SN3"));
        assertEquals(Map.of("serviceNo", "SN3", "isSelected", false), last("topClick").data);

        set(view, "orderList", jsArray("[]"));
        // An empty list clears every order marker.
        assertTrue(map.getMarkersInBounds(WORLD).isEmpty());
    }

    @Test
    public void locationPropCentresTheMapAndGesturesFollowTheirProp() {
        TextureMapView view = create("RCTBaiduMap", 11);
        BaiduMap map = view.getMap();
        set(view, "location", JavaOnlyMap.of("latitude", 39.9, "longitude", 116.4));
        assertEquals(39.9, map.getLocationData().latitude, 1e-9);
        assertEquals(116.4, map.getMapStatus().target.longitude, 1e-9);
        assertEquals(16f, map.getMapStatus().zoom, 0);
        set(view, "location", JavaOnlyMap.of("latitude", 31.2)); // incomplete: the map stays
        assertEquals(39.9, map.getMapStatus().target.latitude, 1e-9);
        set(view, "enableAllGestures", false);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
    }

    @Test
    public void avatarShowsMyPositionAndLocationEventsFollowTheLatestFix() {
        // The fix is planted before the view exists; the view's lookup reads it when the looper
        // idles.
        fix(39.91, 116.41);
        TextureMapView view = create("RCTBaiduMap", 8);
        BaiduMap map = view.getMap();
        set(view, "avatarUrl", null);
        JsHost.idle();
        assertNotNull(map.getLocationConfiguration().customMarker);
        assertEquals(39.91, map.getLocationData().latitude, 1e-9);
        assertEquals(116.41, map.getMapStatus().target.longitude, 1e-9);

        fix(39.95, 116.45);
        // showCurrentLocation starts a new lookup, which picks up the moved fix and recentres the
        // map.
        host.call("MapNavModule.showCurrentLocation");
        JsHost.idle();
        assertEquals(39.95, map.getLocationData().latitude, 1e-9);
        assertEquals(39.95, map.getMapStatus().target.latitude, 1e-9);
        assertFalse(LocationTest.scanning()); // each event's client stops after its fix
    }

    @Test
    public void orgMarkersSelectDrillDownAndLocateToOrg() {
        fix(39.90, 116.30);
        TextureMapView view = create("RCTNearbyOrgsMap", 9);
        set(view, "orgList", jsArray("[{\"orgId\":\"O1\",\"orgShortName\":\"Org One\",\"serviceWayTag\":[\"1\"],"
                + "\"location\":{\"lat\":39.91,\"lon\":116.31}},"
                + "{\"orgId\":\"O2\",\"orgShortName\":\"Org Two\",\"serviceWayTag\":[\"2\"],\"location\":{\"lat\":39.92,\"lon\":116.32}},"
                + "{\"orgId\":\"O3\",\"orgShortName\":\"Nowhere\"}]"));
        BaiduMap map = view.getMap();
        // O3 has no location, so only two markers are drawn, and the camera centres on O1, the
        // first org, at zoom 16 before the looper runs.
        assertEquals(2, map.getMarkersInBounds(WORLD).size());
        assertEquals(39.91, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(16f, map.getMapStatus().zoom, 0);
        JsHost.idle();
        // After idling, the user's own fix at 39.90 is shown with a custom marker, and the
        // lookup's client has stopped.
        assertEquals(39.90, map.getLocationData().latitude, 1e-9);
        assertNotNull(map.getLocationConfiguration().customMarker);
        assertFalse(LocationTest.scanning());

        map.performMarkerClick(marker(view, "O1")); // the first org starts selected and can be drilled into
        assertEquals(9, last("topClick").target);
        assertEquals(Map.of("orgId", "O1", "orgName", "Org One"), last("topClick").data);
        // locateToOrg recentres on the given coordinates and emits topSelected for that org, with
        // the name taken from the org list.
        host.call("MapNavModule.locateToOrg", "{\"orgId\":\"O2\",\"latitude\":39.92,\"longitude\":116.32}");
        assertEquals(39.92, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(Map.of("orgId", "O2", "orgName", "Org Two"), last("topSelected").data);
        int seen = host.events().size();
        map.performMarkerClick(marker(view, "O2")); // selected, but no drill-down tag
        assertEquals(seen, host.events().size());
        // With O2 selected, tapping O1 selects it and emits topSelected, not topClick.
        map.performMarkerClick(marker(view, "O1"));
        assertEquals(Map.of("orgId", "O1", "orgName", "Org One"), last("topSelected").data);
    }

    /**
     * fix() is never called, so permission stays denied and no location data is set.
     */
    @Test
    public void orgMapShowsNoPositionWithoutPermission() {
        TextureMapView view = create("RCTNearbyOrgsMap", 10);
        set(view, "orgList", jsArray("[{\"orgId\":\"O1\",\"orgShortName\":\"Org One\",\"location\":{\"lat\":39.91,\"lon\":116.31}}]"));
        JsHost.idle();
        assertNull(view.getMap().getLocationData());
    }

    @Test
    public void droppingTheOlderMapLeavesTheNewerOneShownAndLocated() {
        // The item carries both order fields and org fields, so the same JSON feeds either view
        // type.
        String item = "[{\"serviceNo\":\"SN1\",\"serviceType\":\"PS\",\"latitude\":39.9,\"longitude\":116.4,"
                + "\"orgId\":\"O1\",\"location\":{\"lat\":39.9,\"lon\":116.4}}]";
        // Both passes reuse tags 12 and 13, since each pass creates fresh views.
        for (String name : new String[]{"RCTBaiduMap", "RCTNearbyOrgsMap"}) {
            fix(39.91, 116.41);
            TextureMapView older = create(name, 12);
            TextureMapView newer = create(name, 13);
            String prop = name.equals("RCTBaiduMap") ? "orderList" : "orgList";
            set(older, prop, jsArray(item));
            set(newer, prop, jsArray(item));
            JsHost.idle();
            // Selects SN1 on the newer order map before the older map is dropped.
            if (prop.equals("orderList")) newer.getMap().performMarkerClick(marker(newer, "SN1"));
            // Removed from views first so tearDown does not drop it again.
            views.remove(older).onDropViewInstance(older);
            assertTrue(older.getMap().getMarkersInBounds(WORLD).isEmpty());
            assertEquals(1, newer.getMap().getMarkersInBounds(WORLD).size());
            if (prop.equals("orderList")) { // the newer map's selection stays: a second tap deselects it
                newer.getMap().performMarkerClick(marker(newer, "SN1"));
                assertEquals(Map.of("serviceNo", "SN1", "isSelected", false), last("topClick").data);
            }
            fix(39.95, 116.45);
            // A LocationEvent on the default bus makes the live map locate again; only the newer
            // map is checked for the moved fix.
            EventBus.getDefault().post(new LocationEvent(false));
            JsHost.idle();
            assertEquals(39.95, newer.getMap().getLocationData().latitude, 1e-9);
        }
    }

    @Test
    public void withLocationOffEachNewRequestReplacesTheWaitingClientAndDroppingTheMapStopsIt() {
        fix(39.91, 116.41);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With both providers off, no lookup can succeed, so a client stays scanning.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        for (String name : new String[]{"RCTBaiduMap", "RCTNearbyOrgsMap"}) {
            TextureMapView view = create(name, 14);
            if (name.equals("RCTNearbyOrgsMap")) {
                set(view, "orgList", jsArray("[{\"orgId\":\"O1\",\"location\":{\"lat\":39.9,\"lon\":116.4}}]"));
            }
            // Two requests in a row: the second replaces the first's client, so dropping the view
            // must leave nothing scheduled.
            EventBus.getDefault().post(new LocationEvent(false));
            EventBus.getDefault().post(new LocationEvent(true));
            JsHost.idle();
            assertTrue(LocationTest.scanning()); // the newest request waits for a usable fix
            views.remove(view).onDropViewInstance(view);
            assertFalse(LocationTest.scanning());
        }
    }

    @Test
    public void mapNavFindsAppsStartsNavigationAndThrottlesLocating() throws InterruptedException {
        // The check looks for the package installed a few lines below.
        assertEquals(false, host.call("MapNavModule.isBaiduMapInstalled").value);
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(baidu);
        assertEquals(true, host.call("MapNavModule.isBaiduMapInstalled").value);
        // Coordinates arrive as strings; the intent targets that package, with its destination
        // built as latlng:lat,lng|name:address.
        host.call("MapNavModule.openBaiduMapNavi", "{\"endLat\":\"39.9\",\"endLng\":\"116.4\",\"destAddress\":\"Home\"}");
        Intent nav = shadowOf(app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", nav.getPackage());
        assertEquals("latlng:39.9,116.4|name:Home", nav.getData().getQueryParameter("destination"));

        String amapArgs = "{\"latitude\":\"39.9\",\"longitude\":\"116.4\",\"destAddress\":\"Home\"}";
        host.call("MapNavModule.openAMapNavi", amapArgs);
        assertNull(shadowOf(app).getNextStartedActivity()); // no AMap app to take it
        ComponentName amap = new ComponentName("com.autonavi.minimap", "com.autonavi.minimap.Nav");
        // Registers an activity that answers VIEW intents with the amapuri scheme, so the same
        // call now resolves and starts it.
        pm.addActivityIfNotPresent(amap);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("amapuri");
        pm.addIntentFilterForActivity(amap, filter);
        host.call("MapNavModule.openAMapNavi", amapArgs);
        assertEquals("amapuri://route/plan/?dlat=39.9&dlon=116.4&dname=Home&dev=0&t=0",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Calls inside the throttle window are dropped: two quick calls post one LocationEvent,
        // and a call after sleeping just over two seconds posts a second.
        host.call("MapNavModule.showCurrentLocation");
        host.call("MapNavModule.showCurrentLocation");
        assertEquals(1, locationEvents.size());
        Thread.sleep(2001);
        host.call("MapNavModule.showCurrentLocation");
        assertEquals(2, locationEvents.size());
    }
}
