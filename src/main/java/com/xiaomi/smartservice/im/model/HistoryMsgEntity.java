/*
 * Data holder for one message: sender and receiver identity, the channel, the message id and text,
 * plus an attached PChatSendReq.
 */
package com.xiaomi.smartservice.im.model;

public class HistoryMsgEntity {
    private String fromUid;
    /**
     * The from and to sides each carry their own uid and short app id, so sender and receiver may
     * belong to different apps.
     */
    private short fromAppId;
    private String toUid;
    private short toAppId;
    private short channel;
    private String msgId;
    private String message;
    /**
     * Carries the full PChatSendReq alongside the flat fields, but toString leaves it out, so logs
     * show only the flat fields.
     */
    private PChatSendReq pChatSendReq;

    public String getFromUid() {
        return fromUid;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public short getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(short fromAppId) {
        this.fromAppId = fromAppId;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public short getToAppId() {
        return toAppId;
    }

    public void setToAppId(short toAppId) {
        this.toAppId = toAppId;
    }

    public short getChannel() {
        return channel;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PChatSendReq getpChatSendReq() {
        return pChatSendReq;
    }

    public void setpChatSendReq(PChatSendReq pChatSendReq) {
        this.pChatSendReq = pChatSendReq;
    }

    @Override
    public String toString() {
        // Prints every field except pChatSendReq; string fields appear in single quotes, and a
        // null one as 'null'.
        return "HistoryMsgEntity{" +
                "fromUid='" + fromUid + '\'' +
                ", fromAppId=" + fromAppId +
                ", toUid='" + toUid + '\'' +
                ", toAppId=" + toAppId +
                ", channel=" + channel +
                ", msgId='" + msgId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
