/*
 * Audio body extending PMsgBase: url, format, duration and size, each with only a setter.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Audio message body; duration is in seconds.
 */
public class PAudioMsg extends PMsgBase {
    private String url;
    private String format;
    /**
     * A short in seconds tops out at 32,767 s.
     */
    private short duration;
    private int size;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setDuration(short duration) {
        this.duration = duration;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
