/*
 * Exposes location checks to JavaScript as a React Native module. checkGPSAvailable reports
 * whether the GPS provider is on, and getGeoLocation runs a single Baidu location lookup. Every
 * outcome resolves the promise with a map from generateResultInfo, whose errCode is one of the
 * constants exported by getConstants, so callers branch on the code and never catch a rejection.
 * getGeoLocation checks GPS, then permissions, then starts a new LocationClient whose listener
 * resolves once and stops the client. mLastLocation persists across lookups on the same module
 * instance and is the fallback when a later fix fails.
 */
package com.xiaomi.smartservice.modules;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.xiaomi.smartservice.utils.LocationCodeMap;

import java.util.HashMap;
import java.util.Map;

public class LocationModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "LocationModule";

    /**
     * Exported to JavaScript under the same names. Zero means success and negative values are
     * failures, so JS code should compare against the exported constants rather than hard-coded
     * numbers.
     */
    private static final int ERR_CODE_NONE = 0;
    private static final int ERR_CODE_PERMISSION_DENIED = -1;
    private static final int ERR_CODE_GPS_NOT_AVAILABLE = -2;
    private static final int ERR_CODE_OTHERS = -3;

    private static final String GPS_NOT_AVAILABLE_MSG = "定位服务未开启，请在\"设置-隐私保护\"中开启位置信息";

    private LocationManager mLocationManager;
    private Context mContext;
    /**
     * Holds the last fix that LocationCodeMap judged successful, kept for the module's lifetime. A
     * failed fix in any later lookup falls back to it instead of reporting an error.
     */
    private BDLocation mLastLocation;

    public LocationModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mLocationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("ERR_CODE_NONE", ERR_CODE_NONE);
        constants.put("ERR_CODE_PERMISSION_DENIED", ERR_CODE_PERMISSION_DENIED);
        constants.put("ERR_CODE_GPS_NOT_AVAILABLE", ERR_CODE_GPS_NOT_AVAILABLE);
        constants.put("ERR_CODE_OTHERS", ERR_CODE_OTHERS);
        return constants;
    }

    /**
     * Returns true only when both fine and coarse permissions are granted. The loop stops at the
     * first denial, and ret becomes true only after a grant, so fine granted but coarse denied
     * gives false.
     */
    private boolean isLocationPermissionGranted() {
        boolean ret = false;
        final String[] locPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        for (String permission : locPermissions) {
            final int result = ActivityCompat.checkSelfPermission(mContext, permission);
            if (result == PackageManager.PERMISSION_DENIED) {
                ret = false;
                break;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Only the GPS provider is checked; network-based location being on does not count.
     */
    private boolean isGPSAvailable() {
        final boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            return false;
        }
        return true;
    }

    /**
     * Builds the {errCode, errMsg, data} shape used by every result. The data map with latitude
     * and longitude is added only for ERR_CODE_NONE, so the zero coordinates passed with error
     * codes never reach JavaScript.
     */
    private WritableMap generateResultInfo(int code, String msg, double lat, double lon) {
        WritableMap map = new WritableNativeMap();
        map.putInt("errCode", code);
        map.putString("errMsg", msg);
        if (code == ERR_CODE_NONE) {
            WritableMap data = new WritableNativeMap();
            data.putDouble("latitude", lat);
            data.putDouble("longitude", lon);
            map.putMap("data", data);
        }
        return map;
    }

    @ReactMethod
    public void checkGPSAvailable(Promise callback) {
        if (!isGPSAvailable()) {
            callback.resolve(generateResultInfo(ERR_CODE_GPS_NOT_AVAILABLE, GPS_NOT_AVAILABLE_MSG, 0, 0));
        } else {
            callback.resolve(generateResultInfo(ERR_CODE_NONE, "", 0, 0));
        }
    }

    @ReactMethod
    public void getGeoLocation(Promise callback) {
        // GPS is checked before permissions, so when both are missing the caller sees
        // ERR_CODE_GPS_NOT_AVAILABLE.
        if (!isGPSAvailable()) {
            callback.resolve(generateResultInfo(ERR_CODE_GPS_NOT_AVAILABLE, GPS_NOT_AVAILABLE_MSG, 0, 0));
            return;
        }
        if (!isLocationPermissionGranted()) {
            callback.resolve(generateResultInfo(ERR_CODE_PERMISSION_DENIED, "未授权定位权限，无法获取定位信息", 0, 0));
            return;
        }
        try {
            // A fresh client is created on every call, so concurrent calls each run their own
            // lookup and listener.
            final LocationClient mLocationClient = new LocationClient(mContext);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true); // 打开GPS
            option.setCoorType("bd09ll"); // 设置坐标类型
            // With a 1000 ms scan span the client keeps reporting until it is stopped.
            option.setScanSpan(1000); // 设置发起定位请求的间隔
            option.setIsNeedAddress(true); // 是否需要地址信息
            mLocationClient.setLocOption(option);
            // The listener resolves the promise on its first callback and then unregisters and
            // stops the client, so only the first of the repeated reports counts.
            mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // Each early exit must also unregister and stop, otherwise the 1000 ms scan
                    // keeps running after the promise is settled.
                    if (bdLocation == null) {
                        callback.resolve(generateResultInfo(ERR_CODE_OTHERS, "location == null", 0, 0));
                        mLocationClient.unRegisterLocationListener(this);
                        mLocationClient.stop();
                        return;
                    }
                    if (!LocationCodeMap.isLocationSuccess(bdLocation)) {
                        // A failure with no earlier good fix resolves ERR_CODE_OTHERS with
                        // LocationCodeMap's message. With an earlier fix, the older mLastLocation
                        // is reported as a success instead, so a success result can carry stale
                        // coordinates and city.
                        if (mLastLocation == null) {
                            // 首次定位出错，直接提示错误信息
                            final String errMsg = LocationCodeMap.getLocationMessage(bdLocation);
                            callback.resolve(generateResultInfo(ERR_CODE_OTHERS, errMsg, 0, 0));
                            mLocationClient.unRegisterLocationListener(this);
                            mLocationClient.stop();
                            return;
                        } else {
                            bdLocation = mLastLocation;
                        }
                    } else {
                        mLastLocation = bdLocation;
                    }
                    final WritableMap resultInfo = generateResultInfo(ERR_CODE_NONE, "", bdLocation.getLatitude(), bdLocation.getLongitude());
                    // cityName and cityCode sit at the top level of the result beside errCode, not
                    // inside data.
                    resultInfo.putString("cityName", bdLocation.getCity());
                    resultInfo.putString("cityCode", bdLocation.getCityCode());
                    callback.resolve(resultInfo);
                    // Unregistering and stopping after resolving ends the periodic scans of this
                    // lookup.
                    mLocationClient.unRegisterLocationListener(this);
                    mLocationClient.stop();
                }
            });
            mLocationClient.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.resolve(generateResultInfo(ERR_CODE_OTHERS, e.getLocalizedMessage(), 0, 0));
        }
    }
}
