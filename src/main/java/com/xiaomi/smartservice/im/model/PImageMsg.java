/*
 * Image body with only setters: name, byte size, width, height, a thumbnail url and the full url.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Image message body; size is in bytes.
 */
public class PImageMsg extends PMsgBase {
    private String name;
    /**
     * An int byte count tops out at 2,147,483,647 bytes.
     */
    private int size;
    private int width;
    private int height;
    private String thumbnailUrl;
    private String url;

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
