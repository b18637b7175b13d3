/*
 * Implements ChatService by passing each call, with its arguments unchanged, to a static method of
 * SmartServiceImSdk. Where the interface returns a value, which is only addListener, it returns
 * that method's result. The class has no fields, so any login state, listeners or settings live in
 * the static SDK class and are shared by every instance. Whatever reaches the callbacks, including
 * results, threads and errors, is what SmartServiceImSdk produces; this layer adds no checks,
 * retries or thread switches.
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
import com.xiaomi.smartservice.im.model.UInfoGetReq;
import com.xiaomi.smartservice.im.model.UInfoGetRes;

import java.util.List;

public class XMChatService implements ChatService {

    @Override
    public void initialize(Context context, short appId, short toAppId, short channel, boolean test) {
        // Passes the ids, channel and test flag straight through, so the SDK receives them here,
        // unlike FakeChatService, which ignores them.
        SmartServiceImSdk.initialize(context, appId, toAppId, channel, test);
    }

    @Override
    public void login(LoginInfoParams info, Callback<PLoginRes> callback) {
        // The callback goes to the SDK as is, so its success and error calls come from the SDK and
        // not from this class.
        SmartServiceImSdk.login(info, callback);
    }

    @Override
    public void logout(Callback<PLogoutRes> callback) {
        // Logout takes no parameters, so which session ends is decided inside the SDK's static
        // state.
        SmartServiceImSdk.logout(callback);
    }

    @Override
    public void getChatList(ChatListParams params, Callback<List<ChatListEntity>> callback) {
        SmartServiceImSdk.getChatList(params, callback);
    }

    @Override
    public void getUserInfo(UInfoGetReq.UInfoParam param, Callback<UInfoGetRes> callback) {
        SmartServiceImSdk.getUserInfo(param, callback);
    }

    @Override
    public void getUserInfoList(List<UInfoGetReq.UInfoParam> targetList, Callback<UInfoGetRes> callback) {
        SmartServiceImSdk.getUserInfoList(targetList, callback);
    }

    @Override
    public void getMessages(HistoryMessageParams params, Callback<List<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.getMessages(params, callback);
    }

    @Override
    public void send(SendJsonParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        // The generic send maps to the SDK's JSON sender.
        SmartServiceImSdk.sendJsonMsg(params, callback);
    }

    @Override
    public void sendTextMessage(TextMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        // From here on, interface and SDK names differ: each sendXxxMessage calls sendXxxMsg, and
        // sendTextMessage goes to sendTxtMsg.
        SmartServiceImSdk.sendTxtMsg(params, callback);
    }

    @Override
    public void sendImageMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        // Image, video, audio and file messages all take FileMessageParams, so only the SDK method
        // chosen tells the kinds apart.
        SmartServiceImSdk.sendImageMsg(params, callback);
    }

    @Override
    public void sendVideoMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.sendVideoMsg(params, callback);
    }

    @Override
    public void sendAudioMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.sendAudioMsg(params, callback);
    }

    @Override
    public void sendFileMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.sendFileMsg(params, callback);
    }

    @Override
    public void sendLinkMessage(LinkMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.sendLinkMsg(params, callback);
    }

    @Override
    public void sendGpsMessage(GpsMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.sendGpsMsg(params, callback);
    }

    @Override
    public void sendCustomMessage(CustomMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.sendCustomMsg(params, callback);
    }

    @Override
    public void sendMergeMessage(MergeMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        SmartServiceImSdk.sendMergeMsg(params, callback);
    }

    @Override
    public void hasRead(ReadParams params) {
        // hasRead and createNewMsgNotification have no callback and return nothing, so their
        // outcome is not reported through this class.
        SmartServiceImSdk.hasRead(params);
    }

    @Override
    public void createNewMsgNotification(NotificationParams params) {
        SmartServiceImSdk.createNewMsgNotification(params);
    }

    @Override
    public void queryState(QueryStateReq params, Callback<QueryStateRes> callback) {
        // This is the same call FakeChatService makes, so state queries act the same under both
        // implementations.
        SmartServiceImSdk.queryState(params, callback);
    }

    @Override
    public void getMessagesByIds(MsgBodyGetReq req, Callback<List<String>> callback) {
        SmartServiceImSdk.getMessagesByIds(req, callback);
    }

    @Override
    public RemoveListener addListener(OnReceiveEvent onReceiveEvent, String type) {
        // Returns the SDK's own RemoveListener without wrapping it, so removal works exactly as
        // the SDK defines it.
        return SmartServiceImSdk.addListener(onReceiveEvent, type);
    }
}
