/*
 * Request parameters for fetching a page of the chat list. The constructor fixes uid, channel and
 * appId, while the time bounds and page size keep their defaults unless they are set afterwards.
 */
package com.xiaomi.smartservice.im.model;

public class ChatListGetReq {
    private String uid;
    private short channel;
    private short appId;
    /**
     * Both time bounds start at 0 and stay there unless set; no setter checks that minTs is below
     * maxTs or that size is positive.
     */
    private long minTs = 0;
    private long maxTs = 0;

    /**
     * 期望返回的数据大小
     */
    private int size = 20;

    public ChatListGetReq(String uid, short channel, short appId) {
        this.uid = uid;
        this.channel = channel;
        this.appId = appId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public short getChannel() {
        return channel;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public short getAppId() {
        return appId;
    }

    public void setAppId(short appId) {
        this.appId = appId;
    }

    public long getMinTs() {
        return minTs;
    }

    public void setMinTs(long minTs) {
        this.minTs = minTs;
    }

    public long getMaxTs() {
        return maxTs;
    }

    public void setMaxTs(long maxTs) {
        this.maxTs = maxTs;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
