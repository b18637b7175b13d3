/*
 * Base type whose toJson serializes the runtime object, subclass fields included, with the SDK's
 * shared Gson.
 */
package com.xiaomi.smartservice.im.model;

import com.xiaomi.smartservice.im.impl.SmartServiceImSdk;

public class PMsgBase {

    public PMsgBase() {
    }

    public String toJson() {
        return SmartServiceImSdk.GSON.toJson(this);
    }
}
