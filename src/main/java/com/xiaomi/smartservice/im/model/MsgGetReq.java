/*
 * Query for a chat history page: user, chat, app and channel ids, a message id range and a page
 * size. Fields have only setters, so nothing here reads them back.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Query for one page of a chat's history; "0" leaves that end of the id range open.
 */
public class MsgGetReq {
    private String uid;
    private String chatId;
    /**
     * appId and channel are shorts, limited to -32768 to 32767.
     */
    private short appId;
    private short channel;
    /**
     * Both ends of the range are strings, so "0" travels as text.
     */
    private String minMsgId;
    private String maxMsgId;
    /**
     * Stays 0 when setSize is never called.
     */
    private int size;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setAppId(short appId) {
        this.appId = appId;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public void setMinMsgId(String minMsgId) {
        this.minMsgId = minMsgId;
    }

    public void setMaxMsgId(String maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
