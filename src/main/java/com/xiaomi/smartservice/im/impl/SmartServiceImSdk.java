/*
 * Runs one process-wide chat client held in static fields. initialize() picks the WebSocket and
 * HTTP endpoints; login() builds an OkHttp/Retrofit stack that carries the user's cookie and opens
 * a WebSocket whose first frame is the stored login request. Queries, read receipts and message
 * sends go over HTTP through ImApiService with RxJava, doing network work on the io scheduler and
 * calling back on the main thread. Incoming frames are parsed and routed either to login/logout
 * handling or to listeners registered per event name, where a null name receives every event. When
 * a logged-in socket fails, a main-looper Handler reconnects with exponential back-off, network or
 * screen-on broadcasts restart that schedule, and a successful logout releases everything.
 */
package com.xiaomi.smartservice.im.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.xiaomi.smartservice.im.api.Callback;
import com.xiaomi.smartservice.im.api.OnReceiveEvent;
import com.xiaomi.smartservice.im.api.RemoveListener;
import com.xiaomi.smartservice.im.api.http.ImApiService;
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
import com.xiaomi.smartservice.im.model.ChatListGetReq;
import com.xiaomi.smartservice.im.model.HistoryMsgEntity;
import com.xiaomi.smartservice.im.model.HttpResult;
import com.xiaomi.smartservice.im.model.MsgBodyGetReq;
import com.xiaomi.smartservice.im.model.MsgGetReq;
import com.xiaomi.smartservice.im.model.MsgGetRes;
import com.xiaomi.smartservice.im.model.MsgSendReq;
import com.xiaomi.smartservice.im.model.PChatReadSyncReq;
import com.xiaomi.smartservice.im.model.PChatSendReq;
import com.xiaomi.smartservice.im.model.PLoginReq;
import com.xiaomi.smartservice.im.model.PLoginRes;
import com.xiaomi.smartservice.im.model.PLogoutReq;
import com.xiaomi.smartservice.im.model.PLogoutRes;
import com.xiaomi.smartservice.im.model.QueryStateReq;
import com.xiaomi.smartservice.im.model.QueryStateRes;
import com.xiaomi.smartservice.im.model.UInfoDesc;
import com.xiaomi.smartservice.im.model.UInfoGetReq;
import com.xiaomi.smartservice.im.model.UInfoGetReq.UInfoParam;
import com.xiaomi.smartservice.im.model.UInfoGetRes;
import com.xiaomi.smartservice.im.utils.AppUtil;
import com.xiaomi.smartservice.im.utils.Constants;
import com.xiaomi.smartservice.im.utils.DeviceUtil;
import com.xiaomi.smartservice.im.utils.FileUploader;
import com.xiaomi.smartservice.im.utils.FileUtil;
import com.xiaomi.smartservice.im.utils.HeartbeatService;
import com.xiaomi.smartservice.im.utils.HttpLogger;
import com.xiaomi.smartservice.im.utils.LogUtil;
import com.xiaomi.smartservice.im.utils.MessageCreator;
import com.xiaomi.smartservice.im.utils.NotificationUtil;
import com.xiaomi.smartservice.im.utils.ProtocolParser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressLint("CheckResult")
@SuppressWarnings("unchecked")
public class SmartServiceImSdk {

    /**
     * Upper bound on scheduled reconnect attempts. Once sReconnectCount reaches it, tryReconnectWs
     * resets the counters and stops until a broadcast starts the schedule again.
     */
    private static final int MAX_RECONNECT_TIMES = 10;

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Set by initialize() and used for the device id, image compression, video info, receiver
     * registration and notifications, so initialize() must run before login().
     */
    private static Context sContext;
    private static String sDeviceId;
    private static OkHttpClient sOkHttpClient;
    private static ImApiService sImApiService;
    private static FileUploader sFileUploader;

    /**
     * These are defaults only; initialize() overwrites all three. They feed request building, such
     * as ChatListGetReq and the own-user lookup after login.
     */
    private static short sMyAppId = 1;
    private static short sChatAppId = 2;
    private static short sChannel = 1000;
    /**
     * Endpoint pair chosen in initialize(). sHttpUrl becomes the Retrofit base URL when login
     * builds the client, and sWsUrl is requested on every connect and reconnect.
     */
    private static String sWsUrl;
    private static String sHttpUrl;
    /**
     * Set by login() from its params. isStateInvalid treats an empty value as not logged in, and
     * createNewMsgNotification compares senders against it.
     */
    private static String sUid;
    /**
     * Assigned only in onOpen and cleared by login() and release(). While it is null,
     * tryReconnectWs does nothing, and onClosed uses it to tell the current socket from an older
     * one.
     */
    private static WebSocket sWebSocket = null;
    /**
     * The login frame is kept after login() so that onOpen can send it again on every reconnect.
     */
    private static String sLoginReqBody = null;
    /**
     * Kept for the whole session, so it fires again for each successful login reply, including the
     * replies that follow reconnects.
     */
    private static Callback<PLoginRes> sLoginCallback = null;
    private static Callback<PLogoutRes> sLogoutCallback = null;
    /**
     * Listeners per event name; the null key holds listeners that receive every event. A name's
     * list is removed once it empties.
     */
    private static final Map<String, List<OnReceiveEvent>> EVENT_LISTENER_MAP =  new HashMap<>();
    private static final BroadcastReceiver sConnectionReceiver = new ConnectionReceiver();
    /**
     * Set only when the server accepts the login frame, not when the socket opens. onFailure and
     * onClosed clear it.
     */
    private static boolean sIsWsConnected = false;
    /**
     * True from login() or a scheduled reconnect until onOpen, onFailure or resetReconnectArgs
     * clears it. While it is true, tryReconnectWs schedules nothing, so at most one attempt is
     * pending.
     */
    private static boolean sIsWsConnecting = false;
    /**
     * Counts the reconnects scheduled since the last reset and serves as the exponent of the
     * delay.
     */
    private static int sReconnectCount = 0;
    /**
     * Keyed by "uid-appId" and filled only by single-user lookups; release() does not clear it.
     */
    private static final Map<String, UInfoGetRes> userInfoCacheMap = new HashMap<>();
    /**
     * Set by login(), not by initialize(), and cleared by release(). Public calls are therefore
     * refused before the first login and after a successful logout.
     */
    private static boolean sIsSdkInitialized = false;

    private SmartServiceImSdk() {
    }

    /**
     * Must run before login(), because initOkHttp and connectWs read the endpoints and sContext
     * chosen here. testEnable also switches logging on. The system properties are read after the
     * default is picked, so a property that is set wins in either mode.
     */
    protected static void initialize(Context context, short myAppId, short chatAppId, short channel, boolean testEnable) {
        sContext = context;
        sMyAppId = myAppId;
        sChannel = channel;
        sChatAppId = chatAppId;
        sDeviceId = DeviceUtil.getDeviceId(context);
        LogUtil.openLog = testEnable;
        if (testEnable) {
            sWsUrl = "wss://gateway.kefu.test.mi.com/ws";
            sHttpUrl = "https://chat.kefu.test.mi.com";
        } else {
            sWsUrl = "wss://gateway.kefu.mi.com/ws";
            sHttpUrl = "https://chat.kefu.mi.com";
        }
        // These properties point the SDK at another server, e.g. a local stand-in.
        sWsUrl = System.getProperty("smartservice.im.wsHost", sWsUrl);
        sHttpUrl = System.getProperty("smartservice.im.httpHost", sHttpUrl);
    }


    /**
     * Rebuilt on every login so the Cookie carries the new user's credentials. The resulting
     * client is shared by Retrofit, the file uploader and the WebSocket.
     */
    private static void initOkHttp(String cUserId, String serviceToken) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        // Cookie中携带serviceToken，不写入日志
        loggingInterceptor.redactHeader("Cookie");
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        sOkHttpClient = new OkHttpClient.Builder()
                // 设置出现错误进行重新连接。
                .retryOnConnectionFailure(true)
                // 设置读取超时时间
                .readTimeout(30, TimeUnit.SECONDS)
                // 设置写的超时时间
                .writeTimeout(30, TimeUnit.SECONDS)
                // 设置连接超时时间
                .connectTimeout(30, TimeUnit.SECONDS)
                .addNetworkInterceptor(chain -> {
                    // Network interceptors run in the order they were added, so this one adds the
                    // Cookie before the logging interceptor records the request.
                    Request original = chain.request();
                    Request.Builder requestBuilder = original.newBuilder();
                    requestBuilder.addHeader("Cookie", String.format(Locale.getDefault(),
                            "cUserId=%s;serviceToken=%s", cUserId, serviceToken));
                    try {
                        return chain.proceed(requestBuilder.build());
                    } catch (IOException e) {
                        // An IOException becomes a made-up response with code 9999, the exception
                        // text as its message and an empty body. A network failure therefore
                        // reaches the caller as a response instead of a thrown error.
                        return new Response.Builder()
                                .request(original)
                                .protocol(Protocol.HTTP_2)
                                .code(9999)
                                .message(e.toString())
                                .body(ResponseBody.create("", null))
                                .build();
                    }
                })
                .addNetworkInterceptor(loggingInterceptor)
                .build();

        // GsonConverterFactory.create() uses a default Gson for request and response bodies, not
        // the GSON field above.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(sHttpUrl)
                .client(sOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        sImApiService = retrofit.create(ImApiService.class);
        sFileUploader = new FileUploader(sImApiService, sOkHttpClient);
    }

    /**
     * 用户登录
     */
    protected static void login(LoginInfoParams params, Callback<PLoginRes> callback) {
        // Runs first so that connectWs below uses a client carrying this user's cookie.
        initOkHttp(params.getcUserId(), params.getServiceToken());
        // A socket left open by an earlier login is closed with its heartbeat (code 1000, so no
        // disconnect event), so only the new connection runs.
        if (sWebSocket != null) {
            sWebSocket.close(1000, null);
            sWebSocket = null;
            HeartbeatService.getInstance().stop();
        }

        // The login frame is built now but sent only from onOpen, once the socket is up.
        PLoginReq pLoginReq = MessageCreator.createLoginMessage(params);
        sUid = params.getUid();
        sLoginCallback = callback;
        sLoginReqBody = pLoginReq.toJson();
        // While this is true, tryReconnectWs schedules nothing; onOpen or onFailure clears it.
        sIsWsConnecting = true;
        // Enables every other public call, even though the server has not yet accepted the login.
        sIsSdkInitialized = true;

        // 连接WebSocket
        connectWs();
    }

    /**
     * 开启IM WebSocket连接，调用login接口及断线重连时会调用此方法
     */
    private static void connectWs() {
        // Each connect gets a new listener. The handshake runs on OkHttp's threads, and the socket
        // reference is stored only once onOpen fires.
        Request request = new Request.Builder().url(sWsUrl).build();
        sOkHttpClient.newWebSocket(request, new ImWebSocketListener());
    }

    /**
     * True until login() has run and set the uid and services, and true again after release().
     * Every public operation returns early when it is true, without calling its callback.
     */
    private static boolean isStateInvalid() {
        return !sIsSdkInitialized || TextUtils.isEmpty(getMyUid()) || sImApiService == null || sFileUploader == null;
    }

    /**
     * 退出登录
     */
    protected static void logout(Callback<PLogoutRes> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore logout, sdk not initialized!");
            return;
        }
        // The reply is handled by handleLogoutRes, which fires the stored callback and, on
        // success, releases the SDK. With no open socket nothing is sent and the callback is not
        // called.
        PLogoutReq pLogoutReq = MessageCreator.createLogoutMessage();
        sLogoutCallback = callback;
        if (null != sWebSocket) {
            sWebSocket.send(pLogoutReq.toJson());
        }
    }

    /**
     * 获取会话列表
     */
    protected static void getChatList(ChatListParams chatListParams, Callback<List<ChatListEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore getChatList, sdk not initialized!");
            return;
        }
        // The request always carries this user, channel and app id. With null params, the paging
        // fields keep whatever ChatListGetReq defaults to.
        ChatListGetReq chatListGetReq = new ChatListGetReq(sUid, sChannel, sMyAppId);
        if (chatListParams != null) {
            chatListGetReq.setMaxTs(chatListParams.getMaxTs());
            chatListGetReq.setMinTs(chatListParams.getMinTs());
            chatListGetReq.setSize(chatListParams.getSize());
        }
        sImApiService.getChatList(chatListGetReq)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    LogUtil.i("getChatList result: " + result);
                    // A missing or empty list is reported as success with an empty list, so
                    // callers never receive null here.
                    if (result != null && result.getData() != null) {
                        List<ChatListEntity> chatList = result.getData().getData();
                        if (chatList != null && !chatList.isEmpty()) {
                            callback.onSuccess(chatList);
                            return;
                        }
                    }
                    callback.onSuccess(new ArrayList<>());
                }, throwable -> {
                    LogUtil.e("getChatList error: " + throwable.getLocalizedMessage());
                    String msg = throwable.getMessage();
                    // Falls back to a fixed text when the throwable carries no message.
                    if (TextUtils.isEmpty(msg)) {
                        msg = "获取会话列表失败：";
                    }
                    callback.onError(new Exception(msg));
                });
    }

    /**
     * 获取用户信息，优先从缓存中读取
     */
    protected static void getUserInfo(UInfoParam param, Callback<UInfoGetRes> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore getUserInfo, sdk not initialized!");
            return;
        }
        if (param != null) {
            // Key example: uid "u1" with app id 1 gives "u1-1", the same format that
            // getUserInfoList stores under.
            String cacheKey = String.format(Locale.getDefault(),
                    "%s-%d", param.getUid(), param.getAppId());

            if (userInfoCacheMap.containsKey(cacheKey)) {
                UInfoGetRes uInfoGetRes = userInfoCacheMap.get(cacheKey);
                // A cache hit calls back synchronously on the caller's thread. A miss goes through
                // the network and calls back later on the main thread.
                if (uInfoGetRes != null) {
                    callback.onSuccess(uInfoGetRes);
                    LogUtil.i("getUserInfo from cache: " + uInfoGetRes);
                    return;
                }
            }
        }
        // With a null param, the request list holds a single null entry and nothing is cached.
        getUserInfoList(Collections.singletonList(param), callback);
    }

    protected static void getUserInfoList(List<UInfoParam> paramList, Callback<UInfoGetRes> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore getUserInfoList, sdk not initialized!");
            return;
        }
        sImApiService.getUserInfo(new UInfoGetReq(paramList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uInfoGetResHttpResult -> {
                    LogUtil.i("getUserInfo result: " + uInfoGetResHttpResult);
                    if (uInfoGetResHttpResult != null) {
                        UInfoGetRes uInfoGetRes = uInfoGetResHttpResult.getData();
                        // Success is reported even when getData() is null, and that null is what
                        // gets cached.
                        callback.onSuccess(uInfoGetRes);

                        // Only single-user lookups are cached, because the key names one uid.
                        // Results for several users are passed on but not stored.
                        if (paramList.size() == 1) {
                            UInfoParam uInfoParam = paramList.get(0);
                            if (uInfoParam != null) {
                                String cacheKey = String.format(Locale.getDefault(),
                                        "%s-%d", uInfoParam.getUid(), uInfoParam.getAppId());
                                userInfoCacheMap.put(cacheKey, uInfoGetRes);
                            }
                        }
                    } else {
                        callback.onError(new Exception("user info is null"));
                    }
                }, throwable -> {
                    LogUtil.e("getUserInfo error: " + throwable.getLocalizedMessage());
                    callback.onError(new Exception(throwable.getMessage()));
                });
    }

    /**
     * 获取历史消息
     */
    protected static void getMessages(HistoryMessageParams params, Callback<List<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore getMessage, sdk not initialized!");
            return;
        }
        MsgGetReq reqBody = MessageCreator.createMsgGetReqMessage(params);
        sImApiService.getChatHistoryMessages(reqBody)
                .map(msgGetResHttpResult -> {
                    if (msgGetResHttpResult != null) {
                        MsgGetRes msgGetRes = msgGetResHttpResult.getData();
                        if (msgGetRes != null) {
                            List<HistoryMsgEntity> list = msgGetRes.getData();
                            if (list != null && !list.isEmpty()) {
                                // Reverses the server's order in place, e.g. [c, b, a] becomes [a,
                                // b, c]. Each entity then has its message text parsed into a
                                // PChatSendReq.
                                Collections.reverse(list);
                                for (HistoryMsgEntity entity : list) {
                                    entity.setpChatSendReq(GSON.fromJson(entity.getMessage(), PChatSendReq.class));
                                }
                                msgGetResHttpResult.setData(msgGetRes);
                            }
                        }
                    }
                    return msgGetResHttpResult;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(msgGetResHttpResult -> {
                            if (msgGetResHttpResult != null && msgGetResHttpResult.getData() != null) {
                                MsgGetRes msgGetRes = msgGetResHttpResult.getData();
                                if (msgGetRes != null && msgGetRes.getData() != null) {
                                    callback.onSuccess(msgGetRes.getData());
                                    return;
                                }
                            }
                            // Any missing level yields an empty list rather than null.
                            callback.onSuccess(new ArrayList<>());
                        },
                        throwable -> {
                            LogUtil.e("getChatHistoryMessages error: " + throwable.getMessage());
                            callback.onError(new Exception(throwable.getMessage()));
                        });
    }

    /**
     * 根据消息ID查询消息体
     */
    protected static void getMessagesByIds(MsgBodyGetReq msgBodyGetReq, Callback<List<String>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore getMessagesByIds, sdk not initialized!");
            return;
        }
        sImApiService.getMsgById(msgBodyGetReq)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(httpResult -> {
                    if (httpResult != null && httpResult.getData() != null) {
                        Map<String, String> results = httpResult.getData().getMessages();
                        // The output follows the order of the requested ids, not of the map. An id
                        // absent from the reply leaves null in its slot: ids [a, b] with reply {b:
                        // "x"} give [null, "x"].
                        String[] msgIds = msgBodyGetReq.getMsgIds();
                        List<String> body = new ArrayList<>();
                        for (String msgId : msgIds) {
                            String msgBody = results.get(msgId);
                            body.add(msgBody);
                        }
                        callback.onSuccess(body);
                    } else {
                        // A reply without data is reported as success with a null list.
                        callback.onSuccess(null);
                    }
                }, throwable -> {
                    callback.onError(new Exception(throwable));
                    LogUtil.e("根据消息ID查询消息体失败：" + throwable.getMessage());
                });
    }

    /**
     * 消息已读接口
     */
    protected static void hasRead(ReadParams params) {
        if (isStateInvalid()) {
            LogUtil.e("ignore hasRead, sdk not initialized!");
            return;
        }
        // When the creator returns null, nothing is sent.
        PChatReadSyncReq pChatReadSyncReq = MessageCreator.createChatReadSyncMessage(params);
        if (pChatReadSyncReq != null) {
            String chatReadSyncMessage = pChatReadSyncReq.toJson();
            LogUtil.i("设置消息已读，参数：" + chatReadSyncMessage);
            // Fire-and-forget: there is no callback, and the outcome is only logged.
            sImApiService.setHasRead(new MsgSendReq(chatReadSyncMessage))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(baseHttpResult -> {
                        LogUtil.i("设置消息已读返回值：" + baseHttpResult);
                    }, throwable -> {
                        LogUtil.e("设置消息已读失败：" + throwable.getMessage());
                    });
        }
    }

    /**
     * Shared last step for every send*Msg method. File sends reach it from upload callbacks, so
     * the state check here also covers a logout that finished while the upload ran.
     */
    private static void send(PChatSendReq pChatSendReq, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore send, sImApiService == null");
            return;
        }
        String chatMsg = pChatSendReq.toJson();

        HistoryMsgEntity historyMessage = MessageCreator.createHistoryMsgEntity(pChatSendReq);
        // Called synchronously before the network request, so the UI can show the message at once.
        // The same entity is attached to the server result below.
        callback.onCreateLocalMessage(historyMessage);

        LogUtil.i("send msg: " + chatMsg);
        MsgSendReq msgSendReq = new MsgSendReq(chatMsg);
        sImApiService.sendMsg(msgSendReq)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseHttpResult -> {
                            LogUtil.i("send msg result: " + baseHttpResult + ", msg content: " + chatMsg);
                            baseHttpResult.setData(historyMessage);
                            callback.onSuccess(baseHttpResult);
                        },
                        throwable -> {
                            LogUtil.e("send msg error: " + throwable.getMessage());
                            // Only the message text is kept; the original throwable is not passed
                            // on.
                            callback.onError(new Exception(throwable.getMessage()));
                        });
    }

    /**
     * 发送json格式消息
     */
    protected static void sendJsonMsg(SendJsonParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendJsonMsg, sdk not initialized!");
            return;
        }
        PChatSendReq chatSendReq = MessageCreator.createMsgFromSendParams(params);
        send(chatSendReq, callback);
    }

    /**
     * 文本消息
     */
    protected static void sendTxtMsg(TextMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendTxtMsg, sdk not initialized!");
            return;
        }
        PChatSendReq chatSendReq = MessageCreator.createTxtMessage(params.getMsgContent(), params.getToUid());
        send(chatSendReq, callback);
    }

    /**
     * 图片消息
     */
    protected static void sendImageMsg(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendImageMsg, sdk not initialized!");
            return;
        }
        // The steps run as a chain: compress, then upload, then build and send.
        // onCreateLocalMessage therefore fires only after the upload finishes, and progress
        // reflects the upload alone.
        String filePath = params.getFilePath();
        String toUid = params.getToUid();
        String extension = params.getExtension();

        FileUploader.FileUploadListener fileUploadListener = new FileUploader.FileUploadListener() {
            @Override
            public void onProgress(float progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onSuccess(String url, String uploadedPath) {
                try {
                    PChatSendReq chatSendReq = MessageCreator.createImageMessage(uploadedPath, url, toUid, extension);
                    // The uploader hands back the URL first and the uploaded path second, the
                    // opposite order to createImageMessage's parameters.
                    // The caller's uuid names the message (and its progress events), as for JSON messages.
                    if (!TextUtils.isEmpty(params.getMsgUuid())) chatSendReq.setMsgUuid(params.getMsgUuid());
                    SmartServiceImSdk.send(chatSendReq, callback);
                } catch (Exception e) {
                    // Errors while building or sending go to the same callback as upload and
                    // compression errors.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        };

        FileUtil.ImageCompressListener imageCompressListener = new FileUtil.ImageCompressListener() {
            @Override
            public void onImageCompressed(String compressedFile) {
                // Uploads the compressed copy, not the file at filePath.
                sFileUploader.uploadFile(compressedFile, fileUploadListener);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        };
        // Starts the chain. If compression fails, nothing is uploaded or sent, and the error goes
        // to callback.onError.
        FileUtil.compressImage(sContext, filePath, imageCompressListener);
    }

    /**
     * 视频消息
     */
    protected static void sendVideoMsg(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendVideoMsg, sdk not initialized!");
            return;
        }
        // The video is inspected first, then the original file is uploaded unchanged, and finally
        // the message is built from the upload URL and the inspected fields.
        String filePath = params.getFilePath();
        String toUid = params.getToUid();
        String extension = params.getExtension();

        FileUtil.GetVideoInformationListener getVideoInformationListener = new FileUtil.GetVideoInformationListener() {
            @Override
            public void onVideoInfo(Map<String, Object> map) {
                LogUtil.i("获取到视频信息：" + GSON.toJson(map));
                sFileUploader.uploadFile(filePath, new FileUploader.FileUploadListener() {
                    @Override
                    public void onProgress(float progress) {
                        callback.onProgress(progress);
                    }

                    @Override
                    public void onSuccess(String videoUrl, String uploadedPath) {
                        try {
                            // Defaults used for any key the info map lacks.
                            String videoCover = "";
                            int videoWidth = 0;
                            int videoHeight = 0;
                            int videoDuration = 0;

                            if (map.containsKey("videoCover")) {
                                videoCover = (String) map.get("videoCover");
                            }
                            if (map.containsKey("videoWidth")) {
                                // (int) on an Object casts to Integer and unboxes, so a value
                                // stored as another type, or as null, throws here, and the catch
                                // turns that into onError.
                                videoWidth = (int) map.get("videoWidth");
                            }
                            if (map.containsKey("videoHeight")) {
                                videoHeight = (int) map.get("videoHeight");
                            }
                            if (map.containsKey("videoDuration")) {
                                videoDuration = (int) map.get("videoDuration");
                            }

                            PChatSendReq chatSendReq = MessageCreator.createVideoMessage(filePath, videoUrl, videoCover,
                                    videoWidth, videoHeight, videoDuration, toUid, extension);
                            if (!TextUtils.isEmpty(params.getMsgUuid())) chatSendReq.setMsgUuid(params.getMsgUuid());
                            SmartServiceImSdk.send(chatSendReq, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        };

        FileUtil.getVideoInformation(sContext, sFileUploader, filePath, getVideoInformationListener);
    }

    /**
     * 音频消息
     */
    protected static void sendAudioMsg(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendAudioMsg, sdk not initialized!");
            return;
        }
        // Audio and plain files skip any preprocessing and upload the file at filePath directly.
        String filePath = params.getFilePath();
        String toUid = params.getToUid();
        String extension = params.getExtension();

        sFileUploader.uploadFile(filePath, new FileUploader.FileUploadListener() {
            @Override
            public void onProgress(float progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onSuccess(String url, String uploadedPath) {
                try {
                    // Built from the local filePath and the returned URL; uploadedPath is not used
                    // for audio.
                    PChatSendReq chatSendReq = MessageCreator.createAudioMessage(filePath, url, toUid, extension);
                    if (!TextUtils.isEmpty(params.getMsgUuid())) chatSendReq.setMsgUuid(params.getMsgUuid());
                    SmartServiceImSdk.send(chatSendReq, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * 文件消息
     */
    protected static void sendFileMsg(FileMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendFileMsg, sdk not initialized!");
            return;
        }
        String filePath = params.getFilePath();
        String toUid = params.getToUid();
        String extension = params.getExtension();

        sFileUploader.uploadFile(filePath, new FileUploader.FileUploadListener() {
            @Override
            public void onProgress(float progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onSuccess(String url, String uploadedPath) {
                try {
                    PChatSendReq chatSendReq = MessageCreator.createFileMessage(uploadedPath, url, toUid, extension);
                    if (!TextUtils.isEmpty(params.getMsgUuid())) chatSendReq.setMsgUuid(params.getMsgUuid());
                    SmartServiceImSdk.send(chatSendReq, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * 链接消息
     */
    protected static void sendLinkMsg(LinkMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendLinkMsg, sdk not initialized!");
            return;
        }
        // Link, GPS, custom and merge messages need no upload, so they go straight to send, which
        // reports the local message at once.
        PChatSendReq chatSendReq = MessageCreator.createLinkMessage(params);
        send(chatSendReq, callback);
    }

    /**
     * GPS消息
     */
    protected static void sendGpsMsg(GpsMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendGpsMsg, sdk not initialized!");
            return;
        }
        PChatSendReq chatSendReq = MessageCreator.createGpsMessage(params);
        send(chatSendReq, callback);
    }

    /**
     * 自定义消息
     */
    protected static void sendCustomMsg(CustomMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendCustomMsg, sdk not initialized!");
            return;
        }
        PChatSendReq chatSendReq = MessageCreator.createCustomMessage(params);
        send(chatSendReq, callback);
    }

    /**
     * 合并转发消息
     */
    protected static void sendMergeMsg(MergeMessageParams params, Callback<HttpResult<HistoryMsgEntity>> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore sendMergeMsg, sdk not initialized!");
            return;
        }
        PChatSendReq chatSendReq = MessageCreator.createMergeMessage(params);
        send(chatSendReq, callback);
    }

    /**
     * 创建消息通知，自己发出的消息不通知
     */
    protected static void createNewMsgNotification(NotificationParams params) {
        if (isStateInvalid()) {
            LogUtil.e("ignore createNewMsgNotification, sdk not initialized!");
            return;
        }
        if (params != null) {
            // Messages sent by the logged-in user are dropped; null params show nothing either.
            if (!TextUtils.isEmpty(sUid) && sUid.equals(params.getFromUid())) {
                return;
            }
            NotificationUtil.createNewMsgNotification(sContext, params);
        }
    }

    /**
     * 添加监听，返回用于移除该监听的对象
     */
    protected static RemoveListener addListener(OnReceiveEvent onReceiveEvent, String eventName) {
        // eventName may be null, which registers a listener for every event. Adding the same
        // listener twice under one name stores it twice, so it is then called twice per event.
        LogUtil.i("addListener, eventName: " + eventName);
        List<OnReceiveEvent> list = EVENT_LISTENER_MAP.get(eventName);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(onReceiveEvent);
        EVENT_LISTENER_MAP.put(eventName, list);

        // Each returned remover takes out one occurrence and drops the name's entry once its list
        // empties. A remover whose listener is no longer in the list does nothing.
        return () -> {
            List<OnReceiveEvent> updateList = EVENT_LISTENER_MAP.get(eventName);
            if (updateList != null && updateList.contains(onReceiveEvent)) {
                updateList.remove(onReceiveEvent);
                LogUtil.i("removeListener, eventName: " + eventName);
                if (updateList.isEmpty()) {
                    EVENT_LISTENER_MAP.remove(eventName);
                } else {
                    EVENT_LISTENER_MAP.put(eventName, updateList);
                }
            }
        };
    }

    /**
     * 触发事件监听
     */
    private static void sendEvent(String eventName, Object args) {
        // Listeners run on the caller's thread: OkHttp's WebSocket thread for frames and socket
        // failures, and the main thread for notification clicks.
        List<OnReceiveEvent> listeners = EVENT_LISTENER_MAP.get(eventName);
        LogUtil.i("sendEvent ======> eventName: " + eventName + ", listener count: " + EVENT_LISTENER_MAP.size() + ", args: " + args);
        if (listeners != null && !listeners.isEmpty()) {
            // Iterates a copy, so a listener can remove itself or another listener through its
            // RemoveListener during dispatch without a ConcurrentModificationException.
            for (OnReceiveEvent listener : new ArrayList<>(listeners)) {
                LogUtil.i("onReceiveEvent, eventName: " + eventName + ", args: " + args);
                listener.onReceiveEvent(eventName, args);
            }
        }

        // 事件名为null的监听器接收所有事件
        if (EVENT_LISTENER_MAP.containsKey(null)) {
            // Named listeners are called first, then the catch-all ones. A listener registered in
            // both lists is called twice.
            listeners = EVENT_LISTENER_MAP.get(null);
            if (listeners != null && !listeners.isEmpty()) {
                for (OnReceiveEvent listener : new ArrayList<>(listeners)) {
                    LogUtil.i("onReceiveEvent, eventName: " + eventName + ", args: " + args);
                    listener.onReceiveEvent(eventName, args);
                }
            }
        }
    }

    /**
     * 查询会话状态
     */
    protected static void queryState(QueryStateReq params, Callback<QueryStateRes> callback) {
        if (isStateInvalid()) {
            LogUtil.e("ignore queryState, sdk not initialized!");
            return;
        }
        sImApiService.queryState(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryStateResBaseHttpResult -> {
                            LogUtil.i("查询会话状态返回结果：" + queryStateResBaseHttpResult);
                            // Missing data is reported as an error whose message includes the raw
                            // result and the request.
                            if (queryStateResBaseHttpResult != null && queryStateResBaseHttpResult.getData() != null) {
                                callback.onSuccess(queryStateResBaseHttpResult.getData());
                            } else {
                                callback.onError(new Exception("查询会话状态失败：" + queryStateResBaseHttpResult + ", 参数：" + params.toString()));
                            }
                        }, throwable -> {
                            LogUtil.e("查询会话状态出错：" + throwable.getMessage() + ", 参数：" + params.toString());
                            callback.onError(new Exception(throwable));
                        }
                );
    }

    /**
     * 注册网络变化及亮屏监听器
     */
    private static void registerReceiver() {
        // Registered after every successful login and unregistered in release(). Its broadcasts
        // restart the reconnect schedule through ConnectionReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        sContext.registerReceiver(sConnectionReceiver, intentFilter);
    }

    /**
     * 尝试重连，延迟时间按重连次数指数增长，最多64秒
     */
    private static synchronized void tryReconnectWs() {
        // sWebSocket is only set in onOpen and is nulled by release() and by a new login. There is
        // no reconnect before the first successful open or after logout.
        if (sWebSocket == null) {
            LogUtil.i("sWebSocket == null, 不做断线重连...");
            return;
        }

        // Schedules only when the socket is neither connected nor already connecting, so repeated
        // failures and broadcasts leave a single attempt pending.
        if (!sIsWsConnected &&
                !sIsWsConnecting) {

            // Once ten attempts have been scheduled, the next call resets the counters and stops.
            // A later network or screen-on broadcast starts over at 2 s.
            if (sReconnectCount >= MAX_RECONNECT_TIMES) {
                LogUtil.i("sReconnectCount = " + sReconnectCount + ", 当前重连次数已超过最大次数，不再尝试重连...");
                resetReconnectArgs();
                return;
            }

            sIsWsConnecting = true;
            // The delay is 2 to the power of the attempt number, capped at 64 s. Attempts 1 to 5
            // wait 2, 4, 8, 16 and 32 s, and attempts 6 to 10 wait 64 s (2^7 = 128 is cut to 64).
            int delayTimeSeconds = Math.min((int) Math.pow(2, ++sReconnectCount), 64);
            LogUtil.d("第" + sReconnectCount + "次尝试重连，延迟" + delayTimeSeconds + "秒后重连...");
            // The message only triggers connectWs on the main looper; its what value is ignored.
            sReconnectHandler.sendEmptyMessageDelayed(0, delayTimeSeconds * 1000L);
        } else {
            if (sIsWsConnected) {
                LogUtil.i("当前WebSocket已连接，忽略...");
            }
            if (sIsWsConnecting) {
                LogUtil.i("当前WebSocket正在连接中，忽略...");
            }
        }
    }

    /**
     * 重置重连相关的参数
     */
    private static synchronized void resetReconnectArgs() {
        LogUtil.i("resetReconnectArgs...");
        // Cancels any delayed connect already scheduled, so calling this drops a pending
        // reconnect.
        sReconnectHandler.removeCallbacksAndMessages(null);
        sReconnectCount = 0;
        sIsWsConnecting = false;
    }

    public static String getMyUid() {
        return sUid;
    }

    public static String getDeviceId() {
        // Fetched again when empty, which needs the sContext set by initialize().
        if (TextUtils.isEmpty(sDeviceId)) {
            sDeviceId = DeviceUtil.getDeviceId(sContext);
        }
        return sDeviceId;
    }

    public static short getMyAppId() {
        return sMyAppId;
    }

    public static short getChannel() {
        return sChannel;
    }

    public static short getChatAppId() {
        return sChatAppId;
    }

    /**
     * Null before the first onOpen and after release() or a new login.
     */
    public static WebSocket getWebSocket() {
        return sWebSocket;
    }

    /**
     * 释放资源
     */
    private static void release() {
        // Stops the heartbeat and cancels pending reconnects before tearing down the rest.
        HeartbeatService.getInstance().stop();
        sReconnectHandler.removeCallbacksAndMessages(null);
        sContext.unregisterReceiver(sConnectionReceiver);
        // Clears named and catch-all listeners alike, so callers must add them again after the
        // next login.
        EVENT_LISTENER_MAP.clear();
        NotificationUtil.clearAllNotifications(sContext);

        if (sWebSocket != null) {
            // Nulling the reference also makes tryReconnectWs do nothing from now on.
            sWebSocket.close(1000, null);
            sWebSocket = null;
        }
        LogUtil.i("IM SDK release...");
        // From here on every public call is refused until login() runs again. sUid and the
        // user-info cache are kept.
        sIsSdkInitialized = false;
    }

    public static class ConnectionReceiver extends BroadcastReceiver {

        /**
         * Time of the last broadcast of any kind; every broadcast updates it, even one that was
         * skipped.
         */
        private static long sLastTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            long now = System.currentTimeMillis();
            // A broadcast is handled only if more than 2000 ms have passed since the previous
            // broadcast. With broadcasts at 0, 1500 and 3000 ms, only the first runs, because each
            // later gap of 1500 ms is measured from the last broadcast, not the last one handled.
            if (now - sLastTime > 2000) {
                LogUtil.i("ConnectionReceiver onReceive...");
                // Resetting first clears the count and the connecting flag and cancels any pending
                // delay, so a network change starts the back-off over from 2 s.
                resetReconnectArgs();
                tryReconnectWs();
            }
            sLastTime = now;
        }
    }

    /**
     * 新消息通知被点击时，分发通知点击事件并清除同一会话的通知
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // AppUtil.setTopApp runs before dispatch. The "data" extra is read as
                    // NotificationParams JSON; malformed JSON is printed and dropped.
                    AppUtil.setTopApp(context);
                    String data = intent.getStringExtra("data");
                    NotificationParams notificationParams = GSON.fromJson(data, NotificationParams.class);
                    SmartServiceImSdk.sendEvent("EventNewMsgNotificationClicked", notificationParams);
                    NotificationUtil.clearNotificationFromSameChatId(context, notificationParams.getChatId());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * One instance is created per connect. Its callbacks run on OkHttp's threads and drive the
     * static connection flags.
     */
    private static class ImWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // The socket is open but not yet logged in; sIsWsConnected waits for a successful
            // login reply.
            sIsWsConnecting = false;
            LogUtil.i("WebSocket onOpen...");
            sWebSocket = webSocket;
            // The stored login frame goes out on every open, so a reconnect logs in again with the
            // same body.
            if (!TextUtils.isEmpty(sLoginReqBody)) {
                LogUtil.i("send login request, body = " + sLoginReqBody);
                webSocket.send(sLoginReqBody);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            LogUtil.i("WebSocket onMessage: " + text);

            if (!TextUtils.isEmpty(text)) {
                try {
                    com.xiaomi.smartservice.im.model.Protocol pm = ProtocolParser.parse(text);
                    if (null == pm) {
                        return;
                    }

                    // Each case casts to the subtype the parser produced for that uri. Pong frames
                    // are only logged, and other uris are ignored.
                    switch (pm.getUri()) {
                        case Constants.ImUri.LOGIN_RES_URI:
                            LogUtil.i("WebSocket登录返回结果：" + text);
                            handleLoginRes((PLoginRes) pm);
                            break;
                        case Constants.ImUri.LOGOUT_RES_URI:
                            LogUtil.i("WebSocket注销登录返回结果：" + text);
                            handleLogoutRes((PLogoutRes) pm);
                            break;
                        case Constants.ImUri.CHAT_SEND_REQ_URI:
                            LogUtil.i("WebSocket收到新的聊天消息返回结果：" + text);
                            // New chat messages go only to listeners, as the parsed PChatSendReq;
                            // no notification is created here.
                            sendEvent("EventRcvNewMsg", (PChatSendReq) pm);
                            break;
                        case Constants.ImUri.PONG_URI:
                            LogUtil.i("WebSocket收到心跳包返回结果：" + text);
                            break;
                        default:
                            break;
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        private void handleLoginRes(PLoginRes pLoginRes) {
            // A login reply with no stored callback is dropped without touching the connection
            // state.
            if (sLoginCallback == null) {
                LogUtil.e("ignore handleLoginRes, sLoginCallback == null");
                return;
            }
            // 登录成功
            if (pLoginRes.getResCode() == 0) {
                // Result code 0 means success. Any other code leaves sIsWsConnected false and
                // reports the cause instead.
                sIsWsConnected = true;
                // The next drop starts the back-off again from 2 s.
                resetReconnectArgs();
                // 注册网络变化监听器
                SmartServiceImSdk.registerReceiver();

                // The own-user lookup is keyed by the uid from the server reply, not the uid from
                // the login params.
                String uid = pLoginRes.getUid();

                UInfoParam uInfoParam = new UInfoParam();
                uInfoParam.setUid(uid);
                uInfoParam.setAppId(sMyAppId);

                // A cache hit calls back at once on this OkHttp thread, before the heartbeat
                // starts and before EventWsConnected is sent. A miss calls back later on the main
                // thread.
                getUserInfo(uInfoParam, new Callback<UInfoGetRes>() {
                    @Override
                    public void onSuccess(UInfoGetRes result) {
                        if (result != null && result.getUserInfoMap() != null) {
                            Map<String, UInfoDesc> userInfoMap = result.getUserInfoMap();
                            // The reply's map is keyed "uid:appId", e.g. "u1:1", unlike the "u1-1"
                            // cache key.
                            String matchUid = uid + ":" + sMyAppId;
                            if (userInfoMap != null && userInfoMap.containsKey(matchUid)) {
                                UInfoDesc uInfoDesc = userInfoMap.get(matchUid);
                                pLoginRes.setMyUserInfo(uInfoDesc);
                            }
                        }
                        sLoginCallback.onSuccess(pLoginRes);
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed user-info lookup still reports login success, just without the
                        // user info.
                        sLoginCallback.onSuccess(pLoginRes);
                    }
                });

                HeartbeatService.getInstance().start();
                LogUtil.i("WS Login success");
                sendEvent("EventWsConnected", null);
            } else {
                // Falls back to a fixed text when the server gives no cause.
                String errorMessage = pLoginRes.getCause();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "Login failed!";
                }
                LogUtil.e("WS Login error: " + errorMessage);
                sLoginCallback.onError(new Exception(errorMessage));
            }
        }

        private void handleLogoutRes(PLogoutRes pLogoutRes) {
            // On success the callback runs before release(), so it still sees the live state. On
            // failure the connection and listeners stay as they are.
            if (pLogoutRes.getResCode() == 0) {
                if (sLogoutCallback != null) {
                    sLogoutCallback.onSuccess(pLogoutRes);
                }
                LogUtil.i("WS Logout success");
                SmartServiceImSdk.release();
            } else {
                String errorMessage = pLogoutRes.getCause();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "Logout failed!";
                }
                LogUtil.e("WS Logout error: " + errorMessage);
                if (sLogoutCallback != null) {
                    sLogoutCallback.onError(new Exception(errorMessage));
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            LogUtil.e("WebSocket onFailure: throwable = " + t.getLocalizedMessage() + ", response = " + response);
            // Listeners hear of the drop before the flags are cleared and a reconnect is
            // scheduled.
            sendEvent("EventWsDisconnected", null);
            // Locks the same monitor as the static synchronized methods. Clearing the flags and
            // scheduling therefore happen as one step with respect to ConnectionReceiver's
            // reset-and-retry.
            synchronized (SmartServiceImSdk.class) {
                sIsWsConnected = false;
                sIsWsConnecting = false;
                tryReconnectWs();
            }

            HeartbeatService.getInstance().stop();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            LogUtil.i("WebSocket onClosed! code = " + code + ", reason = " + reason);
            // A socket closed by a later login leaves that login's connection state alone.
            if (sWebSocket != null && webSocket != sWebSocket) return;
            // 1000 is the normal-closure code, so an orderly close raises no EventWsDisconnected.
            // Unlike onFailure, a close never schedules a reconnect.
            if (code != 1000) {
                sendEvent("EventWsDisconnected", null);
            }
            sIsWsConnected = false;
            HeartbeatService.getInstance().stop();
        }
    }

    /**
     * Bound to the main looper, so connectWs runs on the main thread whichever thread scheduled
     * it. Although declared last, it is initialized before any method runs.
     */
    private static final Handler sReconnectHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message on this handler opens a new socket through connectWs.
            connectWs();
        }
    };
}
