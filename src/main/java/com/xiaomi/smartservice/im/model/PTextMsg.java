/*
 * Text body whose text is set only by the constructor and read only through getText.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Text message body.
 */
public class PTextMsg extends PMsgBase {
    private String text;

    public PTextMsg(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
