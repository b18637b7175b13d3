/*
 * Single-method handle, usable as a lambda or method reference.
 */
package com.xiaomi.smartservice.im.api;

@FunctionalInterface
public interface RemoveListener {
    void remove();
}
