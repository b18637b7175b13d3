/*
 * Retrofit description of the chat backend. Each method POSTs its request object as the body and
 * yields an RxJava Observable of the wrapped reply; the request runs when the Observable is
 * subscribed. Paths begin with a slash, so they resolve from the host root of the base URL rather
 * than under any base path.
 */
package com.xiaomi.smartservice.im.api.http;

import com.xiaomi.smartservice.im.model.BaseHttpResult;
import com.xiaomi.smartservice.im.model.ChatListGetReq;
import com.xiaomi.smartservice.im.model.ChatListGetRes;
import com.xiaomi.smartservice.im.model.HistoryMsgEntity;
import com.xiaomi.smartservice.im.model.HttpResult;
import com.xiaomi.smartservice.im.model.MsgBodyGetReq;
import com.xiaomi.smartservice.im.model.MsgBodyGetRes;
import com.xiaomi.smartservice.im.model.MsgGetReq;
import com.xiaomi.smartservice.im.model.MsgGetRes;
import com.xiaomi.smartservice.im.model.MsgSendReq;
import com.xiaomi.smartservice.im.model.PreSignReq;
import com.xiaomi.smartservice.im.model.PreSignRes;
import com.xiaomi.smartservice.im.model.QueryStateReq;
import com.xiaomi.smartservice.im.model.QueryStateRes;
import com.xiaomi.smartservice.im.model.UInfoGetReq;
import com.xiaomi.smartservice.im.model.UInfoGetRes;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ImApiService {

    @POST("/mobile-api/im/chatlist/chat/get")
    Observable<HttpResult<ChatListGetRes>> getChatList(@Body ChatListGetReq imChatListBean);

    @POST("/mobile-api/im/msg/chat/get")
    Observable<HttpResult<MsgGetRes>> getChatHistoryMessages(@Body MsgGetReq imMsgGetBean);

    @POST("/mobile-api/im/msg/chat/body/get")
    Observable<HttpResult<MsgBodyGetRes>> getMsgById(@Body MsgBodyGetReq imMsgBodyGetBean);

    /**
     * sendMsg and setHasRead hit the same send path. They differ only in how the reply is parsed:
     * a HistoryMsgEntity here versus a bare BaseHttpResult.
     */
    @POST("/mobile-api/im/msg/chat/send")
    Observable<HttpResult<HistoryMsgEntity>> sendMsg(@Body MsgSendReq imMsgSendBean);

    @POST("/mobile-api/im/msg/chat/send")
    Observable<BaseHttpResult> setHasRead(@Body MsgSendReq imMsgSendBean);

    /**
     * The preSign call sits under the common file prefix, not the im prefix used by the other
     * calls.
     */
    @POST("/mobile-api/common/file/upload/preSign")
    Observable<HttpResult<PreSignRes>> getPreSign(@Body PreSignReq preSignReq);

    @POST("/mobile-api/im/uinfo/get")
    Observable<HttpResult<UInfoGetRes>> getUserInfo(@Body UInfoGetReq imUInfoGetBean);

    @POST("/mobile-api/im/chat/queryState")
    Observable<HttpResult<QueryStateRes>> queryState(@Body QueryStateReq queryStateReq);
}
