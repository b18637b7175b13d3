package com.xiaomi.smartservice.im.api.params;

/**
 * One page of a chat's history next to msgId: newer messages when pullLatest, older ones
 * otherwise.
 */
public class HistoryMessageParams {
    private String chatId;
    private String msgId;
    private boolean pullLatest;
    private int size;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isPullLatest() {
        return pullLatest;
    }

    public void setPullLatest(boolean pullLatest) {
        this.pullLatest = pullLatest;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
