/*
 * Plain data holder for one entry of the chat list, returned in the data list of ChatListGetRes.
 * Every field is set and read only through plain setters and getters with no checks, so unset
 * strings stay null and numbers stay 0.
 */
package com.xiaomi.smartservice.im.model;

public class ChatListEntity {
    private String uid;
    private short channel;
    private String chatId;
    private String maxMsgId;
    private long uts;
    private String message;
    /**
     * Stored as given; nothing here keeps it in step with the messages or keeps it at zero or
     * above.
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null uid prints as uid='null'.
        return "ChatListEntity{" +
                "uid='" + uid + '\'' +
                ", channel=" + channel +
                ", chatId='" + chatId + '\'' +
                ", maxMsgId='" + maxMsgId + '\'' +
                ", uts=" + uts +
                ", message='" + message + '\'' +
                ", unReadCount=" + unReadCount +
                '}';
    }
}
