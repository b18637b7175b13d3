/*
 * Location body with only setters; lat and lng are primitive doubles that stay 0.0 when unset.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Location message body.
 */
public class PGpsMsg extends PMsgBase {
    private String title;
    private double lat;
    private double lng;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
