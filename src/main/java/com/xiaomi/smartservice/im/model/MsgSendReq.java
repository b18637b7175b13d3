package com.xiaomi.smartservice.im.model;

/**
 * Body of the send endpoint: one frame as JSON (a chat message or a read sync).
 */
public class MsgSendReq {
    private String message;

    public MsgSendReq(String message) {
        this.message = message;
    }
}
