/*
 * Login reply frame that adds a uid, a short result code with its cause text, and the user's own
 * info to the uri, appId and channel inherited from Protocol; Protocol.toJson serializes all of
 * them.
 */
package com.xiaomi.smartservice.im.model;

public class PLoginRes extends Protocol {
    private String uid;
    private short resCode;
    private String cause;

    private UInfoDesc myUserInfo;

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

    public UInfoDesc getMyUserInfo() {
        return myUserInfo;
    }

    public void setMyUserInfo(UInfoDesc myUserInfo) {
        this.myUserInfo = myUserInfo;
    }

    @Override
    public String toString() {
        // Lists only this class's fields; the inherited uri, appId and channel are not printed.
        return "PLoginRes{" +
                "uid='" + uid + '\'' +
                ", resCode=" + resCode +
                ", cause='" + cause + '\'' +
                ", myUserInfo=" + myUserInfo +
                '}';
    }
}
