/*
 * Drives the location bridge module through the JS host under Robolectric, with the GPS provider
 * state and last known fix controlled through the location manager's shadow. setUp starts a fresh
 * host, sets the location library's privacy consent and turns GPS on. Each test then grants
 * permission and plants a fix as needed, calls getGeoLocation or checkGPSAvailable, and compares
 * the resolved map. errCode is compared as a double, so the host hands numbers back as Double.
 * scanning() is static so MapsTest can also check that no location client is left with a scan
 * pending.
 */
package com.xiaomi.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.LocationClient;
import com.xiaomi.smartservice.host.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Message expected from both checkGPSAvailable and getGeoLocation while the GPS provider is
     * off; compared character for character.
     */
    private static final String GPS_OFF = "定位服务未开启，请在\"设置-隐私保护\"中开启位置信息";
    private Application app;
    private JsHost host;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = JsHost.start();
        LocationClient.setAgreePrivacy(true); // what SplashActivity does once the user agrees
        // The shadow lets tests switch providers and set the last known location that the module's
        // lookup then reports.
        locationManager = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Not called in setUp, so deniedPermissionIsReported runs with permissions still denied.
     */
    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Without a planted fix, a granted lookup fails with locType 62, as
     * failedFixAnswersItsCodeUntilOneSucceeds expects.
     */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Whether a location client still has a scan due on the main looper. */
    static boolean scanning() {
        // A zero Duration means nothing is queued on the main looper, so any scheduled task at all
        // makes this true.
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getGeoLocation() {
        return (Map<String, Object>) host.call("LocationModule.getGeoLocation").value;
    }

    @Test
    public void getGeoLocationAnswersTheFix() {
        grant();
        fix(39.91, 116.41);
        Map<String, Object> result = getGeoLocation();
        assertEquals(0.0, result.get("errCode"));
        assertEquals("", result.get("errMsg"));
        assertEquals(Map.of("latitude", 39.91, "longitude", 116.41), result.get("data"));
        assertTrue(result.containsKey("cityName") && result.containsKey("cityCode"));
    }

    @Test
    public void gpsOffIsReportedBeforePermission() {
        assertEquals(0.0, ((Map<?, ?>) host.call("LocationModule.checkGPSAvailable").value).get("errCode"));
        // No grant() in this test, yet getGeoLocation returns the same -2 map, so the GPS check
        // comes before the permission check.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Map<String, Object> gpsOff = Map.of("errCode", -2.0, "errMsg", GPS_OFF);
        assertEquals(gpsOff, host.call("LocationModule.checkGPSAvailable").value);
        assertEquals(gpsOff, getGeoLocation());
    }

    @Test
    public void deniedPermissionIsReported() {
        // No grant(): -1 is the code for missing location permission.
        assertEquals(Map.of("errCode", -1.0, "errMsg", "未授权定位权限，无法获取定位信息"), getGeoLocation());
    }

    @Test
    public void failedFixAnswersItsCodeUntilOneSucceeds() {
        grant();
        // Permission granted but no fix: the call resolves with -3 and the library's locType in
        // the message rather than rejecting.
        assertEquals(Map.of("errCode", -3.0, "errMsg",
                "locType: 62, 无法获取有效定位依据，请检查运营商网络或者Wi-Fi网络是否正常开启，尝试重新请求定位"), getGeoLocation());
        assertFalse(scanning()); // each lookup stops its client once it has answered
        fix(39.91, 116.41);
        assertEquals(0.0, getGeoLocation().get("errCode"));
        assertFalse(scanning());
        // Passing null removes the GPS fix, so the next lookup fails.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Map<String, Object> cached = getGeoLocation(); // a later failure answers the last good fix
        assertEquals(0.0, cached.get("errCode"));
        assertEquals(Map.of("latitude", 39.91, "longitude", 116.41), cached.get("data"));
    }
}
