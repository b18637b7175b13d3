/*
 * Mutable holder for a chat list query: two long bounds named minTs and maxTs and an int size. The
 * constructor sets all three and setters can replace them.
 */
package com.xiaomi.smartservice.im.api.params;

public class ChatListParams {

    private long minTs;
    private long maxTs;
    private int size;

    public ChatListParams(long minTs, long maxTs, int size) {
        this.minTs = minTs;
        this.maxTs = maxTs;
        this.size = size;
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
