/*
 * Bundles message text, recipient uid and message uuid for a text send, all set by the
 * constructor.
 */
package com.xiaomi.smartservice.im.api.params;

public class TextMessageParams {
    private String msgContent;
    private String toUid;
    private String msgUuid;

    /**
     * All three are Strings in the order content, toUid, msgUuid, so a swapped pair still
     * compiles.
     */
    public TextMessageParams(String msgContent, String toUid, String msgUuid) {
        this.msgContent = msgContent;
        this.toUid = toUid;
        this.msgUuid = msgUuid;
    }


    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }
}
