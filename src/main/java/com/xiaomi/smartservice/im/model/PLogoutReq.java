/*
 * Logout frame with only setters, holding the same uid and deviceId fields as the login frame.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Logout frame (uri 19660805).
 */
public class PLogoutReq extends Protocol {
    private String uid;
    private String deviceId;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
