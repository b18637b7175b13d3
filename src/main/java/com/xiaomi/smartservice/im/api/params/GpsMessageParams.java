/*
 * Mutable holder for a location message: recipient, title and coordinates, the last three matching
 * PGpsMsg's fields.
 */
package com.xiaomi.smartservice.im.api.params;

/**
 * A location to send to toUid.
 */
public class GpsMessageParams {
    private String toUid;
    private String title;
    /**
     * Primitive doubles read 0.0 when never set, so a missing coordinate looks the same as 0.
     */
    private double lat;
    private double lng;

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
