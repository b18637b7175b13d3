/*
 * Sends a JSON ping over the SDK's current WebSocket every 15 seconds from a Handler on the main
 * looper. start posts one message that is handled at once. Each handling builds a PPing stamped
 * with the current time, sends it if a socket exists and schedules the next message, so the loop
 * runs until stop clears every pending message. Each call to start begins a further chain, so a
 * second start should come only after stop.
 */
package com.xiaomi.smartservice.im.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.smartservice.im.impl.SmartServiceImSdk;
import com.xiaomi.smartservice.im.model.PPing;

import okhttp3.WebSocket;

public class HeartbeatService {
    private static final long HEARTBEAT_DURATION = 15 * 1000L;
    private static volatile HeartbeatService sInstance = null;

    private HeartbeatHandler mHandler;

    private HeartbeatService() {
        mHandler = new HeartbeatHandler(Looper.getMainLooper());
    }

    public static HeartbeatService getInstance() {
        if (sInstance == null) {
            synchronized (HeartbeatService.class) {
                if (sInstance == null) {
                    sInstance = new HeartbeatService();
                }
            }
        }
        return sInstance;
    }

    public void start() {
        mHandler.sendEmptyMessage(0);
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private static class HeartbeatHandler extends Handler {
        HeartbeatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PPing pPing = new PPing();
            pPing.setUri(Constants.ImUri.PING_URI);
            pPing.setAppId(SmartServiceImSdk.getMyAppId());
            pPing.setChannel(SmartServiceImSdk.getChannel());
            pPing.setCts(System.currentTimeMillis());
            String pingJsonData = pPing.toJson();
            LogUtil.i("发送心跳包：" + pingJsonData);

            WebSocket webSocket = SmartServiceImSdk.getWebSocket();
            // With no socket the ping is skipped, but the next one is still scheduled, so the loop
            // keeps running while the connection is absent.
            if (webSocket != null) {
                webSocket.send(pingJsonData);
            }

            sendEmptyMessageDelayed(0, HEARTBEAT_DURATION);
        }
    }

}
