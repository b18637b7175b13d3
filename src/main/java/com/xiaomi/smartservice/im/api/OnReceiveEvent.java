/*
 * Single-method listener, usable as a lambda; obj arrives untyped and needs casting.
 */
package com.xiaomi.smartservice.im.api;

@FunctionalInterface
public interface OnReceiveEvent {
    void onReceiveEvent(String type, Object obj);
}
