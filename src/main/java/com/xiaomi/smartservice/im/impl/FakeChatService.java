/*
 * Implements ChatService with canned, locally built responses in place of network calls. login and
 * logout succeed at once with a null result, then tell the stored listener it is connected or
 * disconnected. getChatList, getMessages and the two user-info lookups each give mockRes a builder
 * that calls back after a random delay, or fails at a fixed rate. addListener starts a repeating
 * timer task that pushes fake "message" events. The uid from the last login fills the fake chat
 * list and history entries, and queryState alone goes to SmartServiceImSdk.
 */
package com.xiaomi.smartservice.im.impl;

import android.content.Context;

import com.xiaomi.smartservice.im.api.Callback;
import com.xiaomi.smartservice.im.api.ChatService;
import com.xiaomi.smartservice.im.api.OnReceiveEvent;
import com.xiaomi.smartservice.im.api.RemoveListener;
import com.xiaomi.smartservice.im.api.params.ChatListParams;
import com.xiaomi.smartservice.im.api.params.CustomMessageParams;
import com.xiaomi.smartservice.im.api.params.FileMessageParams;
import com.xiaomi.smartservice.im.api.params.GpsMessageParams;
import com.xiaomi.smartservice.im.api.params.HistoryMessageParams;
import com.xiaomi.smartservice.im.api.params.LinkMessageParams;
import com.xiaomi.smartservice.im.api.params.LoginInfoParams;
import com.xiaomi.smartservice.im.api.params.MergeMessageParams;
import com.xiaomi.smartservice.im.api.params.NotificationParams;
import com.xiaomi.smartservice.im.api.params.ReadParams;
import com.xiaomi.smartservice.im.api.params.SendJsonParams;
import com.xiaomi.smartservice.im.api.params.TextMessageParams;
import com.xiaomi.smartservice.im.model.ChatListEntity;
import com.xiaomi.smartservice.im.model.HistoryMsgEntity;
import com.xiaomi.smartservice.im.model.HttpResult;
import com.xiaomi.smartservice.im.model.MsgBodyGetReq;
import com.xiaomi.smartservice.im.model.PLoginRes;
import com.xiaomi.smartservice.im.model.PLogoutRes;
import com.xiaomi.smartservice.im.model.QueryStateReq;
import com.xiaomi.smartservice.im.model.QueryStateRes;
import com.xiaomi.smartservice.im.model.UInfoDesc;
import com.xiaomi.smartservice.im.model.UInfoGetReq;
import com.xiaomi.smartservice.im.model.UInfoGetRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FakeChatService implements ChatService {
    /**
     * One Timer, and so one background thread, runs every task that addListener schedules; each
     * task repeats until its remover cancels it.
     */
    private Timer timer = new Timer();
    /**
     * JSON text used as the message body of every fake chat list entry and history entry.
     */
    final private String mockMessage = "{\"text\": \"test message\"}";
    /**
     * These stay 0 because initialize ignores its arguments, so fake entries always carry channel
     * 0 and from-app id 0.
     */
    private short channel = 0;
    private short appId = 0;
    private short toAppId = 0;
    /**
     * Set by login from LoginInfoParams and null until the first login; it is then copied into
     * fake entries as owner, sender and receiver.
     */
    private String uid;
    /**
     * Holds only the latest addListener argument, so connected and disconnected events reach that
     * one listener alone, until its remover runs.
     */
    private OnReceiveEvent listener;

    public FakeChatService() {
    }

    @Override
    public void initialize(Context context, short appId, short toAppId, short channel, boolean test) {

    }


    @Override
    public void login(LoginInfoParams info, Callback<PLoginRes> callback) {
        this.uid = info.getUid();
        // Succeeds synchronously on the caller's thread with a null PLoginRes, and does so before
        // the connected event fires.
        callback.onSuccess(null);
        if (listener != null) {
            this.listener.onReceiveEvent("connected", null);
        }
    }

    @Override
    public void logout(Callback<PLogoutRes> callback) {
        // Also synchronous with a null result; uid keeps its last value, so later fake lists still
        // use it.
        callback.onSuccess(null);
        if (listener != null) {
            this.listener.onReceiveEvent("disconnected", null);
        }
    }

    @Override
    public void hasRead(ReadParams params) {

    }

    @Override
    public void createNewMsgNotification(NotificationParams params) {

    }

    @Override
    public void getMessagesByIds(MsgBodyGetReq req, Callback<List<String>> callback) {

    }

    @Override
    public void getChatList(ChatListParams params, Callback<List<ChatListEntity>> callback) {
        // Up to 1 s delay and 99% success; the single entry reports one unread message, max id
        // "100" and the current time as its timestamp.
        mockRes(1000, 0.99f, () -> {
            ChatListEntity chatListEntity = new ChatListEntity();
            chatListEntity.setUid(uid);
            chatListEntity.setChatId("321");
            chatListEntity.setChannel(channel);
            chatListEntity.setMessage(mockMessage);
            chatListEntity.setMaxMsgId("100");
            chatListEntity.setUts(System.currentTimeMillis());
            chatListEntity.setUnReadCount(1);
            List<ChatListEntity> list = new ArrayList<>();
            list.add(chatListEntity);
            callback.onSuccess(list);
        }, callback);
    }

    @Override
    public void getMessages(HistoryMessageParams params, Callback<List<HistoryMsgEntity>> callback) {
        // Same 1 s and 99% profile, returning one entry whose sender and receiver are both the
        // logged-in uid.
        mockRes(1000, 0.99f, () -> {
            HistoryMsgEntity msgEntity = new HistoryMsgEntity();
            msgEntity.setChannel(channel);
            msgEntity.setFromAppId(appId);
            msgEntity.setFromUid(uid);
            msgEntity.setToUid(uid);
            msgEntity.setMessage(mockMessage);
            List<HistoryMsgEntity> list = new ArrayList<>();
            list.add(msgEntity);
            callback.onSuccess(list);
        }, callback);
    }

    @Override
    public void send(SendJsonParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendTextMessage(TextMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendImageMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendVideoMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendAudioMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendFileMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }


    @Override
    public void sendGpsMessage(GpsMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendLinkMessage(LinkMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendCustomMessage(CustomMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void sendMergeMessage(MergeMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {

    }

    @Override
    public void getUserInfo(UInfoGetReq.UInfoParam param, Callback<UInfoGetRes> callback) {
        // Slower, less reliable profile: up to 2 s delay and 90% success.
        mockRes(2000, 0.9f, () -> {
            UInfoGetRes res = new UInfoGetRes();
            HashMap<String, UInfoDesc> map = new HashMap<>();
            // Keyed "uid:appId", as the SDK's results are and as callers look them up.
            map.put(param.getUid() + ":" + param.getAppId(), new UInfoDesc("https://static.example/assets/static/image/logo.png",
                    "测试数据", "13999999999"));
            res.setUserInfoMap(map);
            callback.onSuccess(res);
        }, callback);
    }

    @Override
    public void getUserInfoList(List<UInfoGetReq.UInfoParam> targetList, Callback<UInfoGetRes> callback) {
        // Succeeds with a fresh UInfoGetRes on which no user info map is set; targetList is not
        // read.
        mockRes(2000, 0.9f, () -> {
            UInfoGetRes res = new UInfoGetRes();
            callback.onSuccess(res);
        }, callback);
    }

    @Override
    public void queryState(QueryStateReq params, Callback<QueryStateRes> callback) {
        // Forwards to SmartServiceImSdk even in this class, so this one call depends on that class
        // rather than on fake data.
        SmartServiceImSdk.queryState(params, callback);
    }

    @Override
    public RemoveListener addListener(OnReceiveEvent onReceiveEvent, String type) {
        // Replaces any earlier listener for connected and disconnected events, while message tasks
        // from earlier calls keep running; the type argument is not read.
        this.listener = onReceiveEvent;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the shared timer's thread; each text differs by its millisecond
                // timestamp.
                onReceiveEvent.onReceiveEvent("message", "new message " + System.currentTimeMillis());
            }
        };
        // The first message comes after 1 s, then at a period drawn once per call from [1, 20000]
        // ms; a draw of 0.25 gives 5001 ms.
        this.timer.schedule(task, 1000L, (long) (Math.random() * 20 * 1000) + 1);
        // Cancelling stops this task's messages and, if it is still the stored listener, clears
        // the field so it gets no more connected or disconnected events.
        return () -> {
            task.cancel();
            // The identity check keeps an older remover from clearing a listener that a later
            // addListener call stored.
            if (listener == onReceiveEvent) listener = null;
        };
    }

    /**
     * Runs either runnable or callback.onError(null) once, on a new Timer's thread rather than the
     * caller's, so callback code must not assume the calling thread. The Timer is cancelled after
     * the run, which ends its thread.
     */
    private void mockRes(int millis, float successRate, Runnable runnable, Callback callback) {
        // Each call gets its own Timer and thread, so mock responses run on their own delays and
        // do not queue behind one another.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // With successRate 0.9, only draws below 0.9 succeed, about nine in ten. onError
                // receives null, so error handlers must accept a null argument.
                if (Math.random() < successRate) {
                    runnable.run();
                } else {
                    callback.onError(null);
                }
                // Timer allows cancel from inside its own task, and doing so lets this one-shot
                // timer's thread end instead of idling.
                timer.cancel();
            }
        };
        // The delay is truncated to whole milliseconds in [0, millis): millis 2000 with a draw of
        // 0.3 gives 600 ms.
        timer.schedule(task, (long) (millis * Math.random()));
    }
}
