// Stand-in for the Baidu location SDK's LocationClient. It hands on to Android's LocationManager:
// each report is the last known fix (GPS first when the option opens it, then network), delivered
// on the main looper with Baidu's loc types; a scan span of 1000 ms or more repeats the report
// until stop(). The city comes from Android's Geocoder when an address is asked for;
// Baidu's own city code has no Android source and stays null.
// Coordinates are the device's own; no conversion to the requested coordinate type is made.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    private static boolean agreePrivacy;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) throw new Exception("privacy policy not agreed, call setAgreePrivacy(true) first");
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(this::report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void report() {
        BDLocation location = locate();
        for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
        if (started && option.scanSpan >= 1000) handler.postDelayed(this::report, option.scanSpan);
        else started = false;
    }

    private BDLocation locate() {
        BDLocation loc = new BDLocation();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!permitted || !enabled) {
            loc.locType = permitted ? 69 : enabled ? 70 : 71;
            return loc;
        }
        Location fix = option.openGps ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        loc.locType = fix != null ? 61 : 161;
        if (fix == null) fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (fix == null) {
            loc.locType = 62;
            return loc;
        }
        loc.latitude = fix.getLatitude();
        loc.longitude = fix.getLongitude();
        loc.radius = fix.getAccuracy();
        loc.direction = fix.getBearing();
        if (option.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) loc.city = addresses.get(0).getLocality();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loc;
    }
}
