/*
 * Mutable holder for a notification. Title, subtitle, chatId and fromUid have getters and setters.
 * channel and extension have only setters, so this class never hands them back.
 */
package com.xiaomi.smartservice.im.api.params;

/**
 * What a new-message notification shows, and what its tap hands back to the listeners.
 */
public class NotificationParams {
    private String title;
    private String subtitle;
    private String chatId;
    private String fromUid;
    /**
     * A short holds -32768 to 32767; left unset it is 0.
     */
    private short channel;
    private String extension;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getFromUid() {
        return fromUid;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    /**
     * No getter in this class reads channel back.
     */
    public void setChannel(short channel) {
        this.channel = channel;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
