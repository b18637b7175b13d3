/*
 * Mutable holder for a link card: recipient plus title, content, url and imageUrl, the same four
 * fields PLinkMsg has. Every field is a String with a plain getter and setter, so any unset field
 * reads as null.
 */
package com.xiaomi.smartservice.im.api.params;

/**
 * A link card to send to toUid.
 */
public class LinkMessageParams {
    private String toUid;
    private String title;
    private String content;
    private String url;
    private String imageUrl;

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
