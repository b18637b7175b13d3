/*
 * Mutable record of one conversation summary: peer uid, channel, chat id, newest message id, a
 * long uts, the last message text and an unread count. There is no constructor, so strings start
 * null and numbers start at 0.
 */
package com.xiaomi.smartservice.im.api.params;

public class Session {
    private String uid;
    /**
     * channel is a short, the same width ChatService.initialize takes.
     */
    private short channel;
    private String chatId;
    private String maxMsgId;
    private long uts;
    private String lastMsgStr;
    /**
     * unReadCount has no lower bound here; a negative value is stored as given.
     */
    private int unReadCount;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public short getChannel() {
        return channel;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMaxMsgId() {
        return maxMsgId;
    }

    public void setMaxMsgId(String maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public long getUts() {
        return uts;
    }

    public void setUts(long uts) {
        this.uts = uts;
    }

    public String getLastMsgStr() {
        return lastMsgStr;
    }

    public void setLastMsgStr(String lastMsgStr) {
        this.lastMsgStr = lastMsgStr;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
}
