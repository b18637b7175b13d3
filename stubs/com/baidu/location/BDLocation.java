// Stand-in for the Baidu location SDK's BDLocation: one fix, with Baidu's loc type codes
// (61 GPS, 161 network, 62 no fix, 69 location off, 70 no permission, 71 both).
package com.baidu.location;

public class BDLocation {
    int locType;
    double latitude;
    double longitude;
    float radius;
    float direction;
    String city;
    String cityCode;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }
}
