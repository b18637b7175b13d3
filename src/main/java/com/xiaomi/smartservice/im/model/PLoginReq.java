/*
 * Login frame extending Protocol with uid, sid, service token and device id. All have only
 * setters, so nothing in this class reads them back.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Login frame (uri 19660803).
 */
public class PLoginReq extends Protocol {
    private String uid;
    private String sid;
    private String serviceToken;
    private String deviceId;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
