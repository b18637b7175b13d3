package com.xiaomi.smartservice.im.model;

/**
 * Envelope of every HTTP answer: code 0 means success, message tells why otherwise.
 */
public class BaseHttpResult {
    private int code;
    private String message;

    @Override
    public String toString() {
        return "code=" + code + ", message='" + message + '\'';
    }
}
