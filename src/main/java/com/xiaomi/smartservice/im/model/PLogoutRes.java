/*
 * Logout reply frame: a uid, a short result code and cause text on top of the Protocol header
 * fields; unlike PLoginRes it has no user info and no toString.
 */
package com.xiaomi.smartservice.im.model;

public class PLogoutRes extends Protocol {
    private String uid;
    private short resCode;
    private String cause;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public short getResCode() {
        return resCode;
    }

    public void setResCode(short resCode) {
        this.resCode = resCode;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }
}
