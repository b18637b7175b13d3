/*
 * Video body with only setters: screenshot url, video url, size, format, dimensions and duration.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Video message body; duration is in seconds.
 */
public class PVideoMsg extends PMsgBase {
    private String screenshotUrl;
    private String url;
    private int size;
    private String format;
    /**
     * width and height are shorts, so sizes over 32,767 px don't fit; duration is an int, unlike
     * PAudioMsg's short.
     */
    private short width;
    private short height;
    private int duration;

    public void setScreenshotUrl(String screenshotUrl) {
        this.screenshotUrl = screenshotUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
