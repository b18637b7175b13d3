/*
 * Request body for a state query carrying uid, eid, channel, appId and an extension value. Every
 * field starts null or 0 and is filled through setters after the no-argument constructor.
 */
package com.xiaomi.smartservice.im.model;

import com.google.gson.annotations.SerializedName;

public class QueryStateReq {
    /**
     * Gson reads and writes this field under the JSON key "id", not "extension", so renaming the
     * field does not change the wire format.
     */
    @SerializedName("id")
    private String extension;
    private String uid;
    private String eid;
    private short channel;
    private short appId;

    public QueryStateReq() {
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public short getChannel() {
        return channel;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public short getAppId() {
        return appId;
    }

    public void setAppId(short appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        // Prints the value under the label extension, not under its JSON key id.
        return "QueryStateReq{" +
                "extension='" + extension + '\'' +
                ", uid='" + uid + '\'' +
                ", eid='" + eid + '\'' +
                ", channel=" + channel +
                ", appId=" + appId +
                '}';
    }
}
