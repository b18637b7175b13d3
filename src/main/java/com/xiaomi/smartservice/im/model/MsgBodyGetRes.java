package com.xiaomi.smartservice.im.model;

import java.util.Map;

/**
 * Message JSON keyed by message id.
 */
public class MsgBodyGetRes {
    private Map<String, String> messages;

    public Map<String, String> getMessages() {
        return messages;
    }
}
