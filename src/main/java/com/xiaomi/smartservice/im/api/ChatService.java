/*
 * Declares the chat client contract: setup, login and logout, user and state lookups, chat list
 * and history queries, message sending, and read and notification calls. Results arrive
 * asynchronously through Callback rather than as return values, so every query and send reports
 * either a result or an exception there. Each send variant takes a typed params object, while send
 * takes a SendJsonParams, and all of them resolve to HttpResult<HistoryMsgEntity>. Incoming events
 * are delivered separately, to OnReceiveEvent listeners registered by type.
 */
package com.xiaomi.smartservice.im.api;

import android.content.Context;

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

public interface ChatService {

    /**
     * The identifiers and channel are shorts, the same width as the channel kept in Session.
     */
    void initialize(Context context, short appId, short toAppId, short channel, boolean isDebug);

    void login(LoginInfoParams params, Callback<PLoginRes> callback);

    void logout(Callback<PLogoutRes> callback);

    void getUserInfo(UInfoGetReq.UInfoParam target, Callback<UInfoGetRes> callback);

    /**
     * The list form shares the UInfoGetRes result of the single-target lookup, so one response
     * type covers one or many targets.
     */
    void getUserInfoList(List<UInfoGetReq.UInfoParam> targetList, Callback<UInfoGetRes> callback);

    void queryState(QueryStateReq stateReq, Callback<QueryStateRes> callback);

    void getChatList(ChatListParams chatListParams, Callback<List<ChatListEntity>> callback);

    void getMessages(HistoryMessageParams params, Callback<List<HistoryMsgEntity>> callback);

    /**
     * Unlike getMessages, results come back as plain strings rather than parsed entities.
     */
    void getMessagesByIds(MsgBodyGetReq params, Callback<List<String>> callback);

    void sendTextMessage(TextMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendImageMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendAudioMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendVideoMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendFileMessage(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendCustomMessage(CustomMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendLinkMessage(LinkMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendMergeMessage(MergeMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void sendGpsMessage(GpsMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback);

    void send(SendJsonParams jsonParams, Callback<HttpResult<HistoryMsgEntity>> callback);

    /**
     * Neither this nor createNewMsgNotification takes a callback, so callers get no success or
     * failure signal.
     */
    void hasRead(ReadParams readParams);

    void createNewMsgNotification(NotificationParams params);

    /**
     * Registers the listener under a type string and returns a RemoveListener handle tied to that
     * registration.
     */
    RemoveListener addListener(OnReceiveEvent callback, String type);
}
