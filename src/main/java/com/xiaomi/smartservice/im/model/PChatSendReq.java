/*
 * Chat frame extending Protocol. A sender fills the ids, uuid, type, body, extension, client
 * timestamp and device fields through setters. Only msgType and msgBody can be read back.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Chat message frame (uri 26214401). msgBody holds the JSON of a PMsgBase subclass chosen by
 * msgType; msgId is given by the server.
 */
public class PChatSendReq extends Protocol {
    private String fromUid;
    private String toUid;
    /**
     * A short holds -32768 to 32767.
     */
    private short toAppId;
    /**
     * This class has neither a getter nor a setter for msgId.
     */
    private String msgId;
    private String msgUuid;
    private String msgType;
    /**
     * Stored as a string, so the body's JSON is not checked against msgType here.
     */
    private String msgBody;
    private String extension;
    private long cts;
    /**
     * A byte holds -128 to 127.
     */
    private byte deviceType;
    private String deviceId;

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public void setToAppId(short toAppId) {
        this.toAppId = toAppId;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setCts(long cts) {
        this.cts = cts;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
