/*
 * Mutable holder for a message whose type and body are plain strings. The fields match
 * PChatSendReq's msgUuid, toUid, msgType, msgBody and extension. Every field has a getter and
 * setter, and any unset field is null.
 */
package com.xiaomi.smartservice.im.api.params;

/**
 * A message of any type whose body is given as JSON.
 */
public class SendJsonParams {
    private String msgUuid;
    private String toUid;
    private String msgType;
    /**
     * JSON text kept as a string; this class neither parses nor checks it.
     */
    private String msgBody;
    private String extension;

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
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

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
