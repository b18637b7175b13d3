/*
 * Immutable event with an org id and a latitude and longitude, set once by the constructor and
 * only read afterwards.
 */
package com.xiaomi.smartservice.events;

/**
 * 定位到机构bus
 */
public class LocateOrgEvent {
    private final String orgId;
    private final double latitude;
    private final double longitude;

    public LocateOrgEvent(String orgId, double latitude, double longitude) {
        this.orgId = orgId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getOrgId() {
        return orgId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
