/*
 * onSuccess and onError must be implemented; the two default hooks do nothing unless overridden.
 */
package com.xiaomi.smartservice.im.api;

import com.xiaomi.smartservice.im.model.HistoryMsgEntity;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(Exception e);

    default void onProgress(float progress) {
    }

    default void onCreateLocalMessage(HistoryMsgEntity messageItem) {
    }
}
