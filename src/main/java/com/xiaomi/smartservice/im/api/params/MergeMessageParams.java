/*
 * Mutable holder for a merged message: recipient, uuid, a title and three String arrays. There is
 * no constructor, so every field starts null.
 */
package com.xiaomi.smartservice.im.api.params;

public class MergeMessageParams {
    private String msgUuid;
    private String toUid;
    private String title;
    /**
     * The three arrays are independent fields; nothing here ties their lengths together.
     */
    private String[] messages;
    private String[] msgIdList;
    private String[] abstractList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String[] getAbstractList() {
        return abstractList;
    }

    public void setAbstractList(String[] abstractList) {
        this.abstractList = abstractList;
    }

    public String[] getMsgIdList() {
        return msgIdList;
    }

    public void setMsgIdList(String[] msgIdList) {
        this.msgIdList = msgIdList;
    }

    /**
     * Getters and setters pass the array references through without copying, so edits to a
     * returned array change this object.
     */
    public String[] getMessages() {
        return messages;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public void setMessages(String[] messages) {
        this.messages = messages;
    }

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }
}
