/*
 * Shared constants grouped by use: server endpoints, event name strings, and int codes that tag
 * frames.
 */
package com.xiaomi.smartservice.im.utils;

public class Constants {

    /**
     * Each endpoint comes as a test and production pair for both HTTP and WebSocket; nothing here
     * picks one of the two.
     */
    public static class Url {
        public static final String HTTP_URL_TEST = "https://im-api-test.example";
        public static final String HTTP_URL_PRO = "https://im-api.example";
        public static final String WS_URL_TEST = "wss://im-ws-test.example/ws";
        public static final String WS_URL_PRO = "wss://im-ws.example/ws";
    }

    public static class Event {
        public static final String EVENT_WS_CONNECTED = "EventWsConnected";
        public static final String EVENT_WS_DISCONNECTED = "EventWsDisconnected";
        public static final String EVENT_RCV_NEW_MSG = "EventRcvNewMsg";
        public static final String EVENT_NEW_MSG_NOTIFICATION_CLICKED = "EventNewMsgNotificationClicked";
    }

    /**
     * Ping and pong form a pair, as do login and logout each with its reply code; chat send and
     * read sync have no reply code here.
     */
    public static class ImUri {
        public static final int PING_URI = 0x12C0001;
        public static final int PONG_URI = 0x12C0002;
        public static final int LOGIN_REQ_URI = 0x12C0003;
        public static final int LOGIN_RES_URI = 0x12C0004;

        public static final int LOGOUT_REQ_URI = 0x12C0005; //  退出
        public static final int LOGOUT_RES_URI = 0x12C0006; //  退出返回
        public static final int CHAT_SEND_REQ_URI = 0x1900001;
        public static final int CHAT_READ_SYNC_REQ_URI = 0x1900003;
    }
}
