/*
 * Immutable carrier of one user id; MainActivity's subscriber copies it into WaterMarkView.TEXT
 * and redraws the overlay.
 */
package com.xiaomi.smartservice.events;

/**
 * 水印bus：携带要显示在水印上的用户id
 */
public class WaterMarkEvent {
    private final String userId;

    public WaterMarkEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
