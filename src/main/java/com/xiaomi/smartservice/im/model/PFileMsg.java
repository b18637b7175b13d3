/*
 * File body extending PMsgBase: name, url, format and size, each with only a setter.
 */
package com.xiaomi.smartservice.im.model;

/**
 * File message body.
 */
public class PFileMsg extends PMsgBase {
    private String name;
    private String url;
    private String format;
    /**
     * An int caps at 2,147,483,647.
     */
    private int size;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
