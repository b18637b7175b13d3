/*
 * Body for merged messages: a title and three string arrays. The setters keep each array as
 * passed, with no copy and no length check.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Merged (forwarded) messages body.
 */
public class PMergeMsg extends PMsgBase {
    private String title;
    private String[] abstractList;
    private String[] messages;
    private String[] msgIdList;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAbstractList(String[] abstractList) {
        this.abstractList = abstractList;
    }

    public void setMessages(String[] messages) {
        this.messages = messages;
    }

    public void setMsgIdList(String[] msgIdList) {
        this.msgIdList = msgIdList;
    }
}
