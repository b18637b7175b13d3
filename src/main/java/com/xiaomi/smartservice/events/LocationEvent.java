/*
 * One-flag event object whose value is set at construction and can still be changed through its
 * setter.
 */
package com.xiaomi.smartservice.events;

/**
 * 地理位置bus
 */
public class LocationEvent {
    private boolean animationToPosition;

    public LocationEvent(boolean animationToPosition) {
        this.animationToPosition = animationToPosition;
    }

    public void setAnimationToPosition(boolean animationToPosition) {
        this.animationToPosition = animationToPosition;
    }

    public boolean isAnimationToPosition() {
        return animationToPosition;
    }
}
