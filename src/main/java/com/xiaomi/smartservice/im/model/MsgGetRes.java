/*
 * One page of message history: HistoryMsgEntity rows in data, plus hasMore saying whether more can
 * be fetched. It has the same shape as ChatListGetRes.
 */
package com.xiaomi.smartservice.im.model;

import java.util.List;

public class MsgGetRes {
    private boolean hasMore;
    private List<HistoryMsgEntity> data;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<HistoryMsgEntity> getData() {
        return data;
    }

    public void setData(List<HistoryMsgEntity> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // data prints through each HistoryMsgEntity's own toString.
        return "MsgGetRes{" +
                "hasMore=" + hasMore +
                ", data=" + data +
                '}';
    }
}
