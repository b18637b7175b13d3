/*
 * Bridges a chat service to React Native: each @ReactMethod reads its arguments from JS maps or
 * arrays, builds a request object and hands it to the shared ChatService, while a PromiseCallback
 * turns the asynchronous result into a JS map, array or string and resolves or rejects the
 * promise. The service must be initialized, which login does before logging in, before the other
 * calls are useful. Pushed events, send progress and video download progress reach JS as device
 * events whose names carry a prefix plus an identifier. Videos are downloaded with OkHttp into the
 * app cache, named by the OkHttp cache key of their URL, with throttled progress events.
 */
package com.xiaomi.smartservice.modules;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.network.ProgressResponseBody;
import com.google.gson.Gson;
import com.xiaomi.rn.mipush.MiPushModule;
import com.xiaomi.smartservice.im.api.ChatService;
import com.xiaomi.smartservice.im.api.RemoveListener;
import com.xiaomi.smartservice.im.api.params.ChatListParams;
import com.xiaomi.smartservice.im.api.params.FileMessageParams;
import com.xiaomi.smartservice.im.api.params.HistoryMessageParams;
import com.xiaomi.smartservice.im.api.params.LoginInfoParams;
import com.xiaomi.smartservice.im.api.params.NotificationParams;
import com.xiaomi.smartservice.im.api.params.ReadParams;
import com.xiaomi.smartservice.im.api.params.SendJsonParams;
import com.xiaomi.smartservice.im.impl.XMChatService;
import com.xiaomi.smartservice.im.model.ChatListEntity;
import com.xiaomi.smartservice.im.model.HistoryMsgEntity;
import com.xiaomi.smartservice.im.model.MsgBodyGetReq;
import com.xiaomi.smartservice.im.model.PChatReadSyncItem;
import com.xiaomi.smartservice.im.model.PChatSendReq;
import com.xiaomi.smartservice.im.model.QueryStateReq;
import com.xiaomi.smartservice.im.model.QueryStateRes;
import com.xiaomi.smartservice.im.model.UInfoDesc;
import com.xiaomi.smartservice.im.model.UInfoGetReq;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds state shared by every JS call: one service instance, the current listener handle and the
 * time of the last download progress event.
 */
public class ChatServiceModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "ChatServiceModule";

    private final ChatService chatService = new XMChatService();
    private final Gson gson = new Gson();
    private final ReactApplicationContext context;
    /**
     * Set by startListener. logout and stopListener call remove on it but leave the reference in
     * place.
     */
    private RemoveListener removeListener;
    private static final long PROGRESS_EMIT_DURATION = 200;
    /**
     * Shared by all downloads, so concurrent downloads throttle one another's progress events.
     */
    private long lastEmitProgressTime = 0;

    public ChatServiceModule(ReactApplicationContext context) {
        this.context = context;
    }

    @ReactMethod
    public void login(ReadableMap data, Promise promise) {
        String uid = data.getString("uid");
        short channel = (short) data.getInt("channel");
        short imAppId = (short) data.getInt("appId");
        short toAppId = (short) data.getInt("toAppId");
        boolean isTest = data.getBoolean("isTest");

        chatService.initialize(context, imAppId, toAppId, channel, isTest);

        String sid = data.getString("sid");
        String serviceToken = data.getString("serviceToken");
        String cUserId = data.getString("cUserId");
        LoginInfoParams params = new LoginInfoParams(uid, sid, cUserId, serviceToken);

        // On success the promise resolves with a map holding the given uid plus avatarUrl, name
        // and phone from the returned user info, when that info is present.
        chatService.login(params, new PromiseCallback<>(promise, res -> {
            // 登录成功后，通知小米推送模块发出 IM 推送消息
            MiPushModule.emitImPushMessages();

            return getUserObj(uid, res.getMyUserInfo());
        }));
    }

    @ReactMethod
    public void logout(Promise promise) {
        if (removeListener != null) {
            removeListener.remove();
        }

        chatService.logout(new PromiseCallback<>(promise, res -> null));
    }

    @ReactMethod
    public void getUserInfo(ReadableMap params, Promise promise) {
        String uid = params.getString("uid");
        short appId = (short) params.getInt("appId");

        UInfoGetReq.UInfoParam param = new UInfoGetReq.UInfoParam();
        param.setUid(uid);
        param.setAppId(appId);

        chatService.getUserInfo(param, new PromiseCallback<>(promise, res -> {
            if (res == null) {
                return null;
            }

            UInfoDesc desc = res.getUserInfoMap().get(uid + ":" + appId);
            if (desc == null) {
                return null;
            }

            WritableMap data = Arguments.createMap();
            data.putString("avatarUrl", desc.getAvatarUrl());
            data.putString("name", desc.getName());
            data.putString("phone", desc.getPhone());

            return data;
        }));
    }

    @ReactMethod
    public void getUserInfoList(ReadableArray pUidList, Promise promise) {
        int len = pUidList.size();

        List<UInfoGetReq.UInfoParam> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            UInfoGetReq.UInfoParam param = new UInfoGetReq.UInfoParam();
            param.setUid(pUidList.getMap(i).getString("uid"));
            param.setAppId((short) pUidList.getMap(i).getInt("appId"));
            list.add(param);
        }

        chatService.getUserInfoList(list, new PromiseCallback<>(promise, res -> {
            if (res == null) {
                return null;
            }

            WritableArray array = Arguments.createArray();
            Map<String, UInfoDesc> userInfoMap = res.getUserInfoMap();
            // A response without a map resolves with an empty array rather than null, unlike a
            // null response.
            if (userInfoMap == null) {
                return array;
            }

            for (String key : userInfoMap.keySet()) {
                array.pushMap(getUserObj(key, userInfoMap.get(key)));
            }

            return array;
        }));
    }

    @ReactMethod
    public void getChatList(ReadableMap data, Promise promise) {
        long minTs = (long) data.getDouble("minTs");
        long maxTs = (long) data.getDouble("maxTs");
        int size = data.getInt("size");
        ChatListParams params = new ChatListParams(minTs, maxTs, size);

        chatService.getChatList(params, new PromiseCallback<>(promise, list -> {
            WritableArray array = Arguments.createArray();
            for (ChatListEntity entity : list) {
                WritableMap map = Arguments.createMap();
                map.putString("uid", entity.getUid());
                map.putInt("channel", entity.getChannel());
                map.putString("chatId", entity.getChatId());
                map.putString("maxMsgId", entity.getMaxMsgId());  //最后一条消息ID
                map.putString("message", entity.getMessage());
                map.putInt("unReadCount", entity.getUnReadCount());

                array.pushMap(map);
            }
            return array;
        }));
    }

    @ReactMethod
    public void getMessages(ReadableMap data, Promise promise) {
        HistoryMessageParams params = new HistoryMessageParams();
        params.setChatId(data.getString("chatId"));
        params.setMsgId(data.getString("msgId"));
        params.setPullLatest(data.getBoolean("isPullLatest"));
        params.setSize(data.getInt("size"));

        chatService.getMessages(params, new PromiseCallback<>(promise, list -> {
            WritableArray array = Arguments.createArray();
            for (HistoryMsgEntity entity : list) {
                PChatSendReq sendReq = entity.getpChatSendReq();
                array.pushString(gson.toJson(sendReq));
            }
            return array;
        }));
    }

    @ReactMethod
    public void send(ReadableMap data, Promise promise) {
        String msgUuid = data.getString("msgUuid");
        String toUid = data.getString("toUid");
        ReadableMap msgBody = data.getMap("msgBody");
        String extension = data.getString("extension");

        SendJsonParams params = new SendJsonParams();
        params.setMsgUuid(msgUuid);
        params.setToUid(toUid);

        // The raw type lets one callback serve every send variant. Upload or send progress is
        // emitted as "ChatService_progress_" + msgUuid + "_" + toUid, so JS can follow one message
        // to one recipient.
        PromiseCallback callback = new PromiseCallback<>(promise, res -> null,
                progress -> context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("ChatService_progress_" + msgUuid + "_" + toUid, progress));

        String msgType = data.getString("msgType");
        switch (msgType) {
            default:
                // 其他消息走 send 接口
                params.setMsgType(msgType);
                // For generic messages the whole msgBody map is serialized to JSON. The media
                // branches below read only its url field.
                params.setMsgBody(gson.toJson(msgBody.toHashMap()));
                params.setExtension(extension);

                chatService.send(params, callback);
                break;
            case "audio":
                // 音频消息
                String url = msgBody.getString("url");
                chatService.sendAudioMessage(new FileMessageParams(url, toUid, msgUuid, extension), callback);
                break;
            case "image":
                // 图片消息
                url = msgBody.getString("url");
                chatService.sendImageMessage(new FileMessageParams(url, toUid, msgUuid, extension), callback);
                break;
            case "video":
                // 视频消息
                url = msgBody.getString("url");
                chatService.sendVideoMessage(new FileMessageParams(url, toUid, msgUuid, extension), callback);
                break;
            case "file":
                // 文件类型<资源消息>
                url = msgBody.getString("url");
                chatService.sendFileMessage(new FileMessageParams(url, toUid, msgUuid, extension), callback);
                break;
        }
    }

    @ReactMethod
    public void hasRead(ReadableArray data, Promise promise) {
        List<PChatReadSyncItem> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            ReadableMap item = data.getMap(i);
            String chatId = item.getString("chatId");
            String msgId = item.getString("msgId");
            list.add(new PChatReadSyncItem(chatId, msgId));
        }

        ReadParams params = new ReadParams();
        params.setItems(list);
        chatService.hasRead(params);

        promise.resolve(null);
    }

    @ReactMethod
    public void queryState(ReadableMap data, Promise promise) {
        String extension = data.getString("extension");
        String uid = data.getString("uid");
        String eid = data.getString("eid");
        int appId = data.getInt("appId");
        int channel = data.getInt("channel");

        QueryStateReq req = new QueryStateReq();
        req.setExtension(extension);
        req.setUid(uid);
        req.setEid(eid);
        req.setAppId((short) appId);
        req.setChannel((short) channel);

        chatService.queryState(req, new PromiseCallback<>(promise, res -> {
            if (res == null) {
                return null;
            }

            WritableMap stateMap = Arguments.createMap();
            String tips = res.getTips();
            int chatState = res.getChatState();
            stateMap.putString("tips", tips);
            stateMap.putInt("chatState", chatState);

            WritableMap map = Arguments.createMap();
            QueryStateRes.ServiceOrderDetail detail = res.getServiceOrderDetail();
            if (detail != null) {
                map.putString("serviceNo", detail.getServiceNo());
                map.putString("createTime", detail.getCreateTime());
                map.putString("expectTime", detail.getExpectTime());
                map.putString("appointTime", detail.getAppointTime());
                map.putString("serviceType", detail.getServiceType());
                map.putString("serviceTypeDesc", detail.getServiceTypeDesc());
                map.putString("status", detail.getStatus());
                map.putString("statusDesc", detail.getStatusDesc());
                // goodsId is converted to a string, so JS always receives it as text regardless of
                // its numeric type.
                map.putString("goodsId", String.valueOf(detail.getGoodsId()));
                map.putString("goodsName", detail.getGoodsName());
                map.putString("goodsUrl", detail.getGoodsUrl());

                stateMap.putMap("serviceOrderDetail", map);
            }

            return stateMap;
        }));
    }

    @ReactMethod
    public void createNewMessageNotification(ReadableMap params, Promise promise) {
        String title = params.getString("title");
        String subtitle = params.getString("subtitle");
        String chatId = params.getString("chatId");
        String fromUid = params.getString("fromUid");
        int channel = params.getInt("channel");
        String extension = params.getString("extension");

        NotificationParams notificationParams = new NotificationParams();
        notificationParams.setTitle(title);
        notificationParams.setSubtitle(subtitle);
        notificationParams.setChatId(chatId);
        notificationParams.setFromUid(fromUid);
        notificationParams.setChannel((short) channel);
        notificationParams.setExtension(extension);

        chatService.createNewMsgNotification(notificationParams);

        promise.resolve(null);
    }

    @ReactMethod
    public void getMessagesByIds(ReadableMap params, Promise promise) {
        ReadableArray msgIdList = params.getArray("msgIdList");
        if (msgIdList == null || msgIdList.size() <= 0) {
            promise.resolve(null);
            return;
        }

        String[] ids = new String[msgIdList.size()];
        for (int i = 0; i < msgIdList.size(); i++) {
            ids[i] = msgIdList.getString(i);
        }

        MsgBodyGetReq msgBodyGetReq = new MsgBodyGetReq(ids);

        chatService.getMessagesByIds(msgBodyGetReq, new PromiseCallback<>(promise, res -> {
            if (res == null) {
                return null;
            }

            // Copies each returned message body string into a JS array in the service's order.
            WritableArray data = new WritableNativeArray();
            for (String item : res) {
                data.pushString(item);
            }

            return data;
        }));
    }

    @ReactMethod
    public void startListener(Promise promise) {
        // A listener from an earlier call is removed first, so events reach JS once, as
        // "ChatService_" + type. Gson's toJson(Object) serializes by runtime class.
        if (removeListener != null) {
            removeListener.remove();
        }
        removeListener = chatService.addListener((type, data) -> context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ChatService_" + type, gson.toJson(data)), null);
        // Resolves true once the new listener is registered; events may arrive at any later time.
        promise.resolve(true);
    }

    @ReactMethod
    public void stopListener(Promise promise) {
        if (removeListener != null) {
            removeListener.remove();
        }
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Always sets uid. The profile fields are added only when desc is present, so JS must allow
     * them to be absent.
     */
    private WritableMap getUserObj(String uid, UInfoDesc desc) {
        WritableMap data = Arguments.createMap();
        data.putString("uid", uid);

        if (desc != null) {
            data.putString("avatarUrl", desc.getAvatarUrl());
            data.putString("name", desc.getName());
            data.putString("phone", desc.getPhone());
        }

        return data;
    }

    @ReactMethod
    public void getVideoHashKeyByUrl(String videoUrl, Promise promise) {
        // 通过 hash 视频链接，获取视频缓存路径的key
        String key = Cache.key(HttpUrl.get(videoUrl));

        promise.resolve(key);
    }

    @ReactMethod
    public void downloadVideo(String videoUrl, Promise promise) {
        String key = Cache.key(HttpUrl.get(videoUrl));

        // 视频缓存地址
        String path = context.getCacheDir().getAbsolutePath() + File.separator + key + ".mp4";
        File cacheFile = new File(path);
        // An empty file left over is not treated as a cache hit, so the video is fetched again.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            // 已有缓存时直接回调 100
            emitDownloadProgress(key, 100);
            promise.resolve(cacheFile.getAbsolutePath());
            return;
        }

        // A new client is built for each download so that the progress interceptor applies only to
        // this request. A network interceptor sees the body as it streams from the network.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    // 通过网络拦截器包装 ResponseBody，以获取下载进度
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), (bytesRead, contentLength, done) -> {
                                // Percent of bytes received, e.g. 512000 of 1024000 bytes gives
                                // 50. It is capped at 99 so that 100 is only sent once the file
                                // has been fully written in onResponse, or when a cached file is
                                // found. An unknown length (-1) or an empty body reports 0.
                                float progress = contentLength > 0 ? bytesRead * 100f / contentLength : 0;
                                emitDownloadProgress(key, (int) (progress >= 99 ? 99 : progress));
                            }))
                            .build();
                })
                .build();

        Request request = new Request.Builder().url(videoUrl).build();
        // enqueue runs the request off the calling thread; onFailure and onResponse run on
        // OkHttp's threads.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败时，使用网络链接
                promise.resolve(videoUrl);

                // 删除文件
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // File writing is moved to the io scheduler, and the result is handled on the
                // Android main thread, where the promise and the final event are sent.
                Observable.just(cacheFile)
                        .map(f -> {
                            if (!f.exists()) {
                                f.createNewFile();
                            }
                            return saveResponse2File(response, f);
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // 写入完毕时，回调最大值
                            emitDownloadProgress(key, 100);

                            // 缓存是否写入成功
                            if (result) {
                                promise.resolve(path);
                            } else {
                                // 删除写入失败的文件，避免下次被当作缓存使用
                                if (cacheFile.exists()) {
                                    cacheFile.delete();
                                }
                                promise.resolve(videoUrl);
                            }
                        }, throwable -> {
                            // 缓存文件无法创建时，使用网络链接
                            response.close();
                            promise.resolve(videoUrl);
                        });
            }
        });
    }

    private void emitDownloadProgress(String key, int progress) {
        // Sends one progress event named "VideoDownloadProgress_" + key. Below 100, an event
        // within 200 ms of the previous one is dropped: after an event at t=1000, a value at
        // t=1150 is skipped and one at t=1210 is sent. 100 always passes and also resets the
        // timer.
        long now = System.currentTimeMillis();

        // 限制进度事件的发送频率，100 总是发送
        if (progress < 100 && now - lastEmitProgressTime < PROGRESS_EMIT_DURATION) {
            return;
        } else {
            lastEmitProgressTime = now;
        }

        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("VideoDownloadProgress_" + key, progress);
    }

    private boolean saveResponse2File(Response response, File f) {
        // Streams the response body into f in 1 KB chunks and returns true only when the status
        // was successful and the whole body was copied. Any exception during writing is caught and
        // reported as false.
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(f);
            ResponseBody responseBody = response.body();
            if (responseBody != null && response.isSuccessful()) {

                InputStream in = responseBody.byteStream();

                int len;
                byte[] bytes = new byte[1024];

                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(bytes)) > 0) {
                    fos.write(bytes, 0, len);
                }
            } else {
                // A missing body or an error status such as 404 reports failure, so the caller
                // deletes the file and falls back to the URL.
                return false;
            }

        } catch (Exception e) {

            e.printStackTrace();

            return false;
        } finally {

            // Flush and close run on every path, including early returns and exceptions, so the
            // file handle and the response are always released.
            response.close();
            if (fos != null) {

                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * 处理Promise的结果
     *
     * @param <S> 原始结果的类型
     * @param <D> 最后给到Promise的结果类型
     */
    @FunctionalInterface
    private interface Convert<S, D> {
        D process(S s);
    }

    @FunctionalInterface
    private interface OnProgress {
        void onProgress(float progress);
    }

    /**
     * Adapts the service callback to a JS promise: success resolves with the converted result, an
     * error is logged, sent to Sentry and rejects, and progress is forwarded when a handler was
     * given.
     */
    private static class PromiseCallback<S, D> implements com.xiaomi.smartservice.im.api.Callback<S> {
        private final Promise promise;
        private final Convert<S, D> convert;

        private final OnProgress onProgressFunc;

        public PromiseCallback(Promise promise) {
            // With no converter the result is passed as it is, through an unchecked cast from S to
            // D.
            this(promise, s -> (D) s);
        }

        public PromiseCallback(Promise promise, OnProgress onProgress) {
            this(promise, s -> (D) s, onProgress);
        }

        public PromiseCallback(Promise promise, Convert<S, D> convert) {
            this(promise, convert, null);
        }

        public PromiseCallback(Promise promise, Convert<S, D> convert, OnProgress onProgress) {
            this.promise = promise;
            this.convert = convert;
            onProgressFunc = onProgress;
        }

        @Override
        public void onSuccess(S result) {
            if (promise != null) {
                // With a null converter the raw result is resolved, which React Native accepts
                // only for types the bridge can carry.
                if (convert != null) {
                    promise.resolve(convert.process(result));
                } else {
                    promise.resolve(result);
                }
            }
        }

        @Override
        public void onProgress(float progress) {
            if (onProgressFunc != null) {
                onProgressFunc.onProgress(progress);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e("im", e.getMessage(), e);
            Sentry.captureException(e);
            if (promise != null) {
                promise.reject(e);
            }
        }
    }
}
