/*
 * Pairs a chatId with a readMsgId; the only constructor sets both, and the setters can replace
 * either later. With no toString, logging shows the default object form.
 */
package com.xiaomi.smartservice.im.model;

public class PChatReadSyncItem{
    private String chatId;
    private String readMsgId;


    public PChatReadSyncItem(String chatId, String readMsgId) {
        this.chatId = chatId;
        this.readMsgId = readMsgId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getReadMsgId() {
        return readMsgId;
    }

    public void setReadMsgId(String readMsgId) {
        this.readMsgId = readMsgId;
    }
}
