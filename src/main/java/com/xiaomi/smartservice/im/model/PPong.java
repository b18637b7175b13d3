package com.xiaomi.smartservice.im.model;

/**
 * Heartbeat reply (uri 19660802); only the Protocol header is read.
 */
public class PPong extends Protocol {
}
