/*
 * Mutable holder for a custom message with no constructor, so a fresh instance has null strings
 * and a type of 0 until each setter runs.
 */
package com.xiaomi.smartservice.im.api.params;

public class CustomMessageParams {
    private String msgUuid;
    private String toUid;
    private String data;
    /**
     * type is a plain int with no range check here.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }
}
