/*
 * One page of chat list results: the rows in data, plus hasMore telling the caller whether another
 * page can be requested.
 */
package com.xiaomi.smartservice.im.model;

import java.util.List;

public class ChatListGetRes {
    private boolean hasMore;
    private List<ChatListEntity> data;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<ChatListEntity> getData() {
        return data;
    }

    /**
     * The list is kept by reference, not copied, so later changes to it by the caller show up
     * here.
     */
    public void setData(List<ChatListEntity> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ChatListGetRes{" +
                "hasMore=" + hasMore +
                ", data=" + data +
                '}';
    }
}
