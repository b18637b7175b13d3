/*
 * Carries the four login strings in one object. The constructor sets every field, setters can
 * replace any of them later, and no value is checked for null or empty here.
 */
package com.xiaomi.smartservice.im.api.params;

public class LoginInfoParams {
    private String uid;
    private String sid;
    private String cUserId;
    private String serviceToken;

    /**
     * All four parameters are Strings, so the compiler cannot catch two passed in the wrong order.
     */
    public LoginInfoParams(String uid, String sid, String cUserId, String serviceToken) {
        this.uid = uid;
        this.sid = sid;
        this.cUserId = cUserId;
        this.serviceToken = serviceToken;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getcUserId() {
        return cUserId;
    }

    public void setcUserId(String cUserId) {
        this.cUserId = cUserId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }
}
