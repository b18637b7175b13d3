/*
 * Wraps a list of read-sync items; the list is null until set and is stored by reference.
 */
package com.xiaomi.smartservice.im.api.params;

import com.xiaomi.smartservice.im.model.PChatReadSyncItem;

import java.util.List;

public class ReadParams {

    private List<PChatReadSyncItem> items;

    public List<PChatReadSyncItem> getItems() {
        return items;
    }

    public void setItems(List<PChatReadSyncItem> items) {
        this.items = items;
    }

}
