/*
 * Link body with only setters; its four String fields match LinkMessageParams without the
 * recipient, and any unset one stays null.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Link message body.
 */
public class PLinkMsg extends PMsgBase {
    private String title;
    private String content;
    private String url;
    private String imageUrl;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
