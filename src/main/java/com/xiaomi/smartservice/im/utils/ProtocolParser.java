/*
 * Turns a raw JSON frame into its typed protocol object. The frame is read once as a bare Protocol
 * to get its uri, and that uri picks the subclass the same string is parsed into a second time. A
 * uri with no registered class, unparseable input or any exception during parsing yields null.
 */
package com.xiaomi.smartservice.im.utils;

import android.util.SparseArray;

import com.xiaomi.smartservice.im.impl.SmartServiceImSdk;
import com.xiaomi.smartservice.im.model.PChatSendReq;
import com.xiaomi.smartservice.im.model.PLoginRes;
import com.xiaomi.smartservice.im.model.PLogoutRes;
import com.xiaomi.smartservice.im.model.PPong;
import com.xiaomi.smartservice.im.model.Protocol;

public class ProtocolParser {
    private static final SparseArray<Class<? extends Protocol>> protocolMap = new SparseArray<>();

    static {
        protocolMap.append(Constants.ImUri.PONG_URI, PPong.class);
        protocolMap.append(Constants.ImUri.LOGIN_RES_URI, PLoginRes.class);
        protocolMap.append(Constants.ImUri.LOGOUT_RES_URI, PLogoutRes.class);
        protocolMap.append(Constants.ImUri.CHAT_SEND_REQ_URI, PChatSendReq.class);
    }

    public static Protocol parse(String jsonStr) {
        try {
            Protocol protocol = SmartServiceImSdk.GSON.fromJson(jsonStr, Protocol.class);
            if (protocol != null) {
                int uri = protocol.getUri();
                // SparseArray.get returns null for an unregistered uri, so only the four uris
                // registered above produce an object.
                Class<? extends Protocol> protocolClass = protocolMap.get(uri);
                if (protocolClass != null) {
                    return SmartServiceImSdk.GSON.fromJson(jsonStr, protocolClass);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(e.toString());
        }
        return null;
    }
}
