/*
 * Common header for frames: an int uri code such as those in Constants.ImUri, plus appId and
 * channel.
 */
package com.xiaomi.smartservice.im.model;

import com.xiaomi.smartservice.im.impl.SmartServiceImSdk;

public class Protocol {
    private int uri;
    private short appId;
    private short channel;

    public int getUri() {
        return uri;
    }

    public void setUri(int uri) {
        this.uri = uri;
    }

    public short getAppId() {
        return appId;
    }

    public void setAppId(short appId) {
        this.appId = appId;
    }

    public short getChannel() {
        return channel;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    /**
     * Gson reads the runtime class, so subclass fields such as PPing's cts are written as well.
     */
    public String toJson() {
        return SmartServiceImSdk.GSON.toJson(this);
    }
}
