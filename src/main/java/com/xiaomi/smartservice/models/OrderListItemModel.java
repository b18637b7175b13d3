/*
 * Serializable order record with service details, the order's own coordinates, a separate display
 * position and a selection flag. Positions are stored as raw doubles and turned into a new LatLng
 * on each getter call. After creation, only the display coordinates and the selected flag can
 * change.
 */
package com.xiaomi.smartservice.models;

import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;

/**
 * One order of the JS orderList prop, parsed by Gson. Carried in a marker's extra-info bundle, so
 * the Baidu points are built in the getters and not kept.
 */
public class OrderListItemModel implements Serializable {
    private String serviceNo;
    private String serviceType;
    private String serviceStatus;
    private int remindTime;
    private String hopeVisitTime;
    private String appointTime;
    private double latitude;
    private double longitude;
    /**
     * The display coordinates stay at 0 until their setters are called, so getShowPos returns (0,
     * 0) before then.
     */
    private double latitudeOnMap;
    private double longitudeOnMap;
    private boolean selected;

    public String getServiceNo() {
        return serviceNo;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public int getRemindTime() {
        return remindTime;
    }

    public String getHopeVisitTime() {
        return hopeVisitTime;
    }

    public String getAppointTime() {
        return appointTime;
    }

    public LatLng getOriginPos() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Both map coordinates should be set before this is read, because setting only one leaves the
     * other at its earlier value.
     */
    public LatLng getShowPos() {
        return new LatLng(latitudeOnMap, longitudeOnMap);
    }

    public void setLatitudeOnMap(double latitudeOnMap) {
        this.latitudeOnMap = latitudeOnMap;
    }

    public void setLongitudeOnMap(double longitudeOnMap) {
        this.longitudeOnMap = longitudeOnMap;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
