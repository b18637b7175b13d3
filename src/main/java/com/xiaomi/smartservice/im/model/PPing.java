/*
 * Ping frame: the Protocol header plus a single long cts value.
 */
package com.xiaomi.smartservice.im.model;

public class PPing extends Protocol {

    private long cts;

    public long getCts() {
        return cts;
    }

    public void setCts(long cts) {
        this.cts = cts;
    }
}
