/*
 * Request with an array of message ids; the constructor keeps the array as passed, without
 * copying.
 */
package com.xiaomi.smartservice.im.model;

public class MsgBodyGetReq {
    private String[] msgIds;

    public MsgBodyGetReq(String[] msgIds) {
        this.msgIds = msgIds;
    }

    public String[] getMsgIds() {
        return msgIds;
    }
}
