/*
 * Bridges map navigation to JavaScript. It reports whether the Baidu and AMap apps are installed
 * and launches a route in either app from coordinates and an address. It also posts EventBus
 * events that subscribers elsewhere use to show the current location or focus an organisation. The
 * launch and event methods return nothing to JS, so incomplete input or a failed launch ends
 * silently. showCurrentLocation keeps the time of its last post in instance state to drop rapid
 * repeats.
 */
package com.xiaomi.smartservice.modules;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.xiaomi.smartservice.events.LocateOrgEvent;
import com.xiaomi.smartservice.events.LocationEvent;

import org.greenrobot.eventbus.EventBus;

public class MapNavModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "MapNavModule";

    private static final String PKG_NAME_BAIDU_MAP = "com.baidu.BaiduMap";
    private static final String PKG_NAME_AMAP = "com.autonavi.minimap";
    private static final String NAV_URI_AMAP = "androidamap://navi?sourceApplication=";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String NAV_URI_BAIDU = "baidumap://map/navi?query=";
    private final Context mContext;
    private static final String APP_NAME = "小米服务通"; // 应用名称

    // 地址字符串
    private static final String DEST_ADDRESS = "destAddress";

    // 百度地图路线规划参数
    private static final String END_LAT = "endLat";
    private static final String END_LNG = "endLng";

    // 高德地图导航参数
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    private static final String ORG_ID = "orgId";

    // 上一次显示当前位置的时间
    // 用于规避js端多次触发显示当前位置的事件
    private long mLastShowCurrentLocationTime = 0;

    public MapNavModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void isBaiduMapInstalled(Promise promise) {
        promise.resolve(isAppInstalled(PKG_NAME_BAIDU_MAP));
    }

    @ReactMethod
    public void isAMapInstalled(Promise promise) {
        promise.resolve(isAppInstalled(PKG_NAME_AMAP));
    }

    @ReactMethod
    public void openAMapNavi(ReadableMap map) {
        // All three keys are required; if one is missing the method returns without any feedback.
        if (!map.hasKey(LATITUDE) || !map.hasKey(LONGITUDE) || !map.hasKey(DEST_ADDRESS)) {
            return; // 参数不完整，导航失败
        }
        // 调用DeepLink协议打开App
        String uri = "amapuri://route/plan/?dlat=%s&dlon=%s&dname=%s&dev=0&t=0";
        // Latitude and longitude are read as strings and inserted unencoded. Only the destination
        // name is URI-encoded, so spaces or '&' in it cannot break the query.
        uri = String.format(uri, map.getString(LATITUDE), map.getString(LONGITUDE), Uri.encode(map.getString(DEST_ADDRESS)));
        // 调用高德地图DeepLink导航
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse(uri));
        // Setting the package makes the intent go only to AMap. FLAG_ACTIVITY_NEW_TASK is needed
        // because mContext is the React application context, not an Activity.
        intent.setPackage(PKG_NAME_AMAP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity resolves the intent, for example when AMap is absent, the call does
        // nothing instead of throwing.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        }
    }

    @ReactMethod
    public void openBaiduMapNavi(ReadableMap map) {
        if (!map.hasKey(END_LAT) || !map.hasKey(END_LNG) || !map.hasKey(DEST_ADDRESS)) {
            return;
        }
        try {
            // Here the coordinates arrive as numeric strings and are parsed. A value such as "abc"
            // throws NumberFormatException, which the catch below only logs.
            final double endLat = Double.parseDouble(map.getString(END_LAT));
            final double endLng = Double.parseDouble(map.getString(END_LNG));
            LatLng endPoint = new LatLng(endLat, endLng);
            // 进行路线规划
            RouteParaOption para = new RouteParaOption()
                    .busStrategyType(RouteParaOption.EBusStrategyType.bus_time_first)
                    .startName("我的位置")
                    .endName(map.getString(DEST_ADDRESS))
                    .endPoint(endPoint);
            // Only the end point carries coordinates; the start is given by name alone.
            BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void showCurrentLocation() {
        long currTime = System.currentTimeMillis();
        // Drops calls within 2000 ms of the last posted event. The field starts at 0, so the first
        // call always posts. After a post at t=0, a call at t=1500 is ignored and a call at t=2500
        // posts again. Ignored calls do not move the window.
        if ((currTime - mLastShowCurrentLocationTime) <= 2 * 1000) {
            return; // 防止多次重复触发事件
        }
        EventBus.getDefault().post(new LocationEvent(true));
        mLastShowCurrentLocationTime = currTime;
    }

    @ReactMethod
    public void locateToOrg(ReadableMap map) {
        if (map.hasKey(LATITUDE) && map.hasKey(LONGITUDE) && map.hasKey(ORG_ID)) {
            // Unlike openAMapNavi, this method reads the coordinates as numbers, so JS must send
            // numbers here.
            final double latitude = map.getDouble(LATITUDE);
            final double longitude = map.getDouble(LONGITUDE);
            final String orgId = map.getString(ORG_ID);
            EventBus.getDefault().post(new LocateOrgEvent(orgId, latitude, longitude));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that is turned into
     * false. The stack trace is printed on every not-installed check.
     */
    private boolean isAppInstalled(String pkgName) {
        final PackageManager packageManager = mContext.getPackageManager();
        try {
            packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
