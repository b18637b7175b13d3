package com.xiaomi.smartservice.im.model;

import java.util.List;

/**
 * Read-sync frame (uri 26214403): the last read message of each chat.
 */
public class PChatReadSyncReq extends Protocol {
    private String uid;
    private List<PChatReadSyncItem> items;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setItems(List<PChatReadSyncItem> items) {
        this.items = items;
    }
}
