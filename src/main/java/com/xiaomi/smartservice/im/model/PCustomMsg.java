package com.xiaomi.smartservice.im.model;

/**
 * Custom message body: an app-defined type and its data string.
 */
public class PCustomMsg extends PMsgBase {
    private int type;
    private String data;

    public void setType(int type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }
}
