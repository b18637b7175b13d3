/*
 * Builds the protocol request objects the IM SDK sends: login, logout, history fetch, read sync
 * and chat send requests for each message type. Every chat send request starts from
 * createBasicMessage, which fills the sender identity and app ids from SmartServiceImSdk, the
 * current time and a fresh random UUID. Each typed creator then sets the recipient, a type string
 * and a body serialized to JSON. The file-based creators read size, name and format from the local
 * file through FileUtil, so the file must still exist when they run. createHistoryMsgEntity wraps
 * a built send request as a local history entry.
 */
package com.xiaomi.smartservice.im.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Size;

import com.xiaomi.smartservice.im.api.params.CustomMessageParams;
import com.xiaomi.smartservice.im.api.params.GpsMessageParams;
import com.xiaomi.smartservice.im.api.params.HistoryMessageParams;
import com.xiaomi.smartservice.im.api.params.LinkMessageParams;
import com.xiaomi.smartservice.im.api.params.LoginInfoParams;
import com.xiaomi.smartservice.im.api.params.MergeMessageParams;
import com.xiaomi.smartservice.im.api.params.ReadParams;
import com.xiaomi.smartservice.im.api.params.SendJsonParams;
import com.xiaomi.smartservice.im.impl.SmartServiceImSdk;
import com.xiaomi.smartservice.im.model.HistoryMsgEntity;
import com.xiaomi.smartservice.im.model.MsgGetReq;
import com.xiaomi.smartservice.im.model.PAudioMsg;
import com.xiaomi.smartservice.im.model.PChatReadSyncItem;
import com.xiaomi.smartservice.im.model.PChatReadSyncReq;
import com.xiaomi.smartservice.im.model.PChatSendReq;
import com.xiaomi.smartservice.im.model.PCustomMsg;
import com.xiaomi.smartservice.im.model.PFileMsg;
import com.xiaomi.smartservice.im.model.PGpsMsg;
import com.xiaomi.smartservice.im.model.PImageMsg;
import com.xiaomi.smartservice.im.model.PLinkMsg;
import com.xiaomi.smartservice.im.model.PLoginReq;
import com.xiaomi.smartservice.im.model.PLogoutReq;
import com.xiaomi.smartservice.im.model.PMergeMsg;
import com.xiaomi.smartservice.im.model.PTextMsg;
import com.xiaomi.smartservice.im.model.PVideoMsg;

import java.util.List;
import java.util.UUID;

public class MessageCreator {

    /**
     * Takes the sid, uid and service token from the caller, and the app, channel and device ids
     * from SmartServiceImSdk.
     */
    public static PLoginReq createLoginMessage(LoginInfoParams loginInfoParams) {
        PLoginReq pLoginReq = new PLoginReq();
        pLoginReq.setUri(Constants.ImUri.LOGIN_REQ_URI);
        pLoginReq.setAppId(SmartServiceImSdk.getMyAppId());
        pLoginReq.setChannel(SmartServiceImSdk.getChannel());
        pLoginReq.setDeviceId(SmartServiceImSdk.getDeviceId());
        pLoginReq.setSid(loginInfoParams.getSid());
        pLoginReq.setUid(loginInfoParams.getUid());
        pLoginReq.setServiceToken(loginInfoParams.getServiceToken());
        return pLoginReq;
    }

    /**
     * The uid is read from SmartServiceImSdk when this is called, so the request names whichever
     * user the SDK holds at that moment.
     */
    public static PLogoutReq createLogoutMessage() {
        PLogoutReq pLogoutReq = new PLogoutReq();
        pLogoutReq.setUid(SmartServiceImSdk.getMyUid());
        pLogoutReq.setDeviceId(SmartServiceImSdk.getDeviceId());
        pLogoutReq.setAppId(SmartServiceImSdk.getMyAppId());
        pLogoutReq.setChannel(SmartServiceImSdk.getChannel());
        pLogoutReq.setUri(Constants.ImUri.LOGOUT_REQ_URI);
        return pLogoutReq;
    }

    public static MsgGetReq createMsgGetReqMessage(HistoryMessageParams getReqParams) {
        MsgGetReq msgGetReq = new MsgGetReq();
        msgGetReq.setUid(SmartServiceImSdk.getMyUid());
        msgGetReq.setChatId(getReqParams.getChatId());
        msgGetReq.setAppId(SmartServiceImSdk.getMyAppId());
        msgGetReq.setChannel(SmartServiceImSdk.getChannel());
        String msgId = getReqParams.getMsgId();
        // Only one bound follows msgId and the other is set to "0". With msgId "500", pulling the
        // latest gives min "500" and max "0"; otherwise it gives max "500" and min "0".
        if (getReqParams.isPullLatest()) {
            msgGetReq.setMinMsgId(msgId);
            msgGetReq.setMaxMsgId("0");
        } else {
            msgGetReq.setMaxMsgId(msgId);
            msgGetReq.setMinMsgId("0");
        }
        msgGetReq.setSize(getReqParams.getSize());
        return msgGetReq;
    }

    /**
     * Shared header for every chat send request. The msgUuid is new on each call, so two messages
     * built from the same inputs still differ unless createMsgFromSendParams overrides it. cts is
     * the local clock in milliseconds.
     */
    private static PChatSendReq createBasicMessage() {
        PChatSendReq pChatSendReq = new PChatSendReq();
        pChatSendReq.setUri(Constants.ImUri.CHAT_SEND_REQ_URI);
        pChatSendReq.setFromUid(SmartServiceImSdk.getMyUid());
        pChatSendReq.setAppId(SmartServiceImSdk.getMyAppId());
        pChatSendReq.setChannel(SmartServiceImSdk.getChannel());
        pChatSendReq.setCts(System.currentTimeMillis());
        pChatSendReq.setMsgUuid(UUID.randomUUID().toString());
        pChatSendReq.setToAppId(SmartServiceImSdk.getChatAppId());
        pChatSendReq.setDeviceType((byte) 2);
        pChatSendReq.setDeviceId(SmartServiceImSdk.getDeviceId());
        return pChatSendReq;
    }

    /**
     * Passes the type and body through unchanged, so the caller must supply a body that is already
     * serialized. A non-empty caller msgUuid replaces the generated one; an empty uuid or
     * extension leaves the values set earlier.
     */
    public static PChatSendReq createMsgFromSendParams(SendJsonParams sendParams) {
        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(sendParams.getToUid());
        pChatSendReq.setMsgType(sendParams.getMsgType());
        pChatSendReq.setMsgBody(sendParams.getMsgBody());
        String msgUuid = sendParams.getMsgUuid();
        if (!TextUtils.isEmpty(msgUuid)) {
            pChatSendReq.setMsgUuid(msgUuid);
        }
        String extension = sendParams.getExtension();
        if (!TextUtils.isEmpty(extension)) {
            pChatSendReq.setExtension(extension);
        }
        return pChatSendReq;
    }

    /**
     * Wraps the text in PTextMsg and serializes it; no extension is set.
     */
    public static PChatSendReq createTxtMessage(String txtContent, String toUid) {
        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(toUid);
        pChatSendReq.setMsgType("text");
        pChatSendReq.setMsgBody(new PTextMsg(txtContent).toJson());
        return pChatSendReq;
    }

    public static PChatSendReq createImageMessage(String filePath, String fileUrl, String toUid, String extension) throws Exception {
        PImageMsg pImageMsg = new PImageMsg();
        // A missing file gives a null name and a size of 0 here. The long size is cast to int,
        // which wraps for files larger than Integer.MAX_VALUE bytes.
        pImageMsg.setName(FileUtil.getFileName(filePath));
        pImageMsg.setSize((int) FileUtil.getFileSize(filePath));
        // Width and height come from EXIF with rotation applied; getImageSize returns 0×0 rather
        // than null when it can't read them.
        Size imageSize = FileUtil.getImageSize(filePath);
        if (imageSize != null) {
            pImageMsg.setWidth(imageSize.getWidth());
            pImageMsg.setHeight(imageSize.getHeight());
        }
        // The thumbnail URL is the remote URL plus a resize query computed from the local width,
        // or the bare URL when that width is 0.
        pImageMsg.setThumbnailUrl(FileUtil.getImageThumbnailUrl(filePath, fileUrl));
        pImageMsg.setUrl(fileUrl);

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(toUid);
        pChatSendReq.setMsgType("image");
        pChatSendReq.setMsgBody(pImageMsg.toJson());
        // The extension is set only when non-empty; the video, audio and file creators follow the
        // same rule.
        if (!TextUtils.isEmpty(extension)) {
            pChatSendReq.setExtension(extension);
        }
        return pChatSendReq;
    }

    /**
     * Unlike the image creator, this does not read the local file's dimensions; dimensions,
     * duration and cover come from the caller, and only size and format come from the file.
     */
    public static PChatSendReq createVideoMessage(String filePath, String fileUrl, String coverUrl, int videoWidth, int videoHeight,
                                                  int videoDuration, String toUid, String extension) throws Exception {
        PVideoMsg pVideoMsg = new PVideoMsg();
        // An empty cover URL leaves the screenshot field unset.
        if (!TextUtils.isEmpty(coverUrl)) {
            pVideoMsg.setScreenshotUrl(coverUrl);
        }
        pVideoMsg.setUrl(fileUrl);
        pVideoMsg.setSize((int) FileUtil.getFileSize(filePath));
        pVideoMsg.setFormat(FileUtil.getFileFormat(filePath));
        // The short casts keep values up to 32767; larger widths or heights wrap.
        pVideoMsg.setWidth((short) videoWidth);
        pVideoMsg.setHeight((short) videoHeight);
        pVideoMsg.setDuration(videoDuration);

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(toUid);
        pChatSendReq.setMsgType("video");
        pChatSendReq.setMsgBody(pVideoMsg.toJson());
        if (!TextUtils.isEmpty(extension)) {
            pChatSendReq.setExtension(extension);
        }
        return pChatSendReq;
    }

    public static PChatSendReq createAudioMessage(String filePath, String fileUrl, String toUid, String extension) throws Exception {
        PAudioMsg pAudioMsg = new PAudioMsg();
        pAudioMsg.setUrl(fileUrl);
        // The format is fixed at aac whatever the file contains.
        pAudioMsg.setFormat("aac");
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(filePath);
            // Duration is milliseconds divided by 1000 and cast to short, so 65,400 ms gives 65. A
            // missing duration makes parseInt throw, and the exception reaches the caller after
            // release runs in finally.
            pAudioMsg.setDuration((short) (Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000));
        } finally {
            media.release();
        }
        pAudioMsg.setSize((int) FileUtil.getFileSize(filePath));

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(toUid);
        pChatSendReq.setMsgType("audio");
        pChatSendReq.setMsgBody(pAudioMsg.toJson());
        if (!TextUtils.isEmpty(extension)) {
            pChatSendReq.setExtension(extension);
        }
        return pChatSendReq;
    }

    public static PChatSendReq createFileMessage(String filePath, String fileUrl, String toUid, String extension) throws Exception {
        PFileMsg pFileMsg = new PFileMsg();
        // Name, format and size all come from the local file: /sdcard/doc.pdf gives the name
        // doc.pdf and the format pdf. A missing file gives a null name, an empty format and a size
        // of 0.
        pFileMsg.setName(FileUtil.getFileName(filePath));
        pFileMsg.setUrl(fileUrl);
        pFileMsg.setFormat(FileUtil.getFileFormat(filePath));
        pFileMsg.setSize((int) FileUtil.getFileSize(filePath));

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(toUid);
        pChatSendReq.setMsgType("file");
        pChatSendReq.setMsgBody(pFileMsg.toJson());
        if (!TextUtils.isEmpty(extension)) {
            pChatSendReq.setExtension(extension);
        }
        return pChatSendReq;
    }

    /**
     * The link, gps, custom and merge creators copy the params' fields straight into the body and
     * set neither an extension nor a caller-supplied msgUuid.
     */
    public static PChatSendReq createLinkMessage(LinkMessageParams linkMessageParams) {
        PLinkMsg pLinkMsg = new PLinkMsg();
        pLinkMsg.setTitle(linkMessageParams.getTitle());
        pLinkMsg.setContent(linkMessageParams.getContent());
        pLinkMsg.setUrl(linkMessageParams.getUrl());
        pLinkMsg.setImageUrl(linkMessageParams.getImageUrl());

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(linkMessageParams.getToUid());
        pChatSendReq.setMsgType("link");
        pChatSendReq.setMsgBody(pLinkMsg.toJson());
        return pChatSendReq;
    }

    public static PChatSendReq createGpsMessage(GpsMessageParams gpsMessageParams) {
        PGpsMsg pGpsMsg = new PGpsMsg();
        pGpsMsg.setTitle(gpsMessageParams.getTitle());
        pGpsMsg.setLat(gpsMessageParams.getLat());
        pGpsMsg.setLng(gpsMessageParams.getLng());

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(gpsMessageParams.getToUid());
        pChatSendReq.setMsgType("gps");
        pChatSendReq.setMsgBody(pGpsMsg.toJson());
        return pChatSendReq;
    }

    public static PChatSendReq createCustomMessage(CustomMessageParams customMessageParams) {
        PCustomMsg pCustomMsg = new PCustomMsg();
        pCustomMsg.setType(customMessageParams.getType());
        pCustomMsg.setData(customMessageParams.getData());

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(customMessageParams.getToUid());
        pChatSendReq.setMsgType("custom");
        pChatSendReq.setMsgBody(pCustomMsg.toJson());
        return pChatSendReq;
    }

    public static PChatSendReq createMergeMessage(MergeMessageParams mergeMessageParams) {
        PMergeMsg pMergeMsg = new PMergeMsg();
        pMergeMsg.setTitle(mergeMessageParams.getTitle());
        pMergeMsg.setAbstractList(mergeMessageParams.getAbstractList());
        pMergeMsg.setMessages(mergeMessageParams.getMessages());
        pMergeMsg.setMsgIdList(mergeMessageParams.getMsgIdList());

        PChatSendReq pChatSendReq = createBasicMessage();
        pChatSendReq.setToUid(mergeMessageParams.getToUid());
        pChatSendReq.setMsgType("merge");
        pChatSendReq.setMsgBody(pMergeMsg.toJson());
        return pChatSendReq;
    }

    public static PChatReadSyncReq createChatReadSyncMessage(ReadParams readParams) {
        List<PChatReadSyncItem> items = readParams.getItems();
        // Returns null instead of a request when there is nothing to mark as read, so callers must
        // check for null before sending.
        if (items == null || items.isEmpty()) return null;

        PChatReadSyncReq pChatReadSyncReq = new PChatReadSyncReq();
        pChatReadSyncReq.setUri(Constants.ImUri.CHAT_READ_SYNC_REQ_URI);
        pChatReadSyncReq.setAppId(SmartServiceImSdk.getMyAppId());
        pChatReadSyncReq.setChannel(SmartServiceImSdk.getChannel());
        pChatReadSyncReq.setUid(SmartServiceImSdk.getMyUid());
        pChatReadSyncReq.setItems(items);
        return pChatReadSyncReq;
    }

    /**
     * The message string is the send request serialized at this moment, stored alongside the
     * request object itself. Sender, target app, channel and source app are filled from
     * SmartServiceImSdk rather than taken from the request.
     */
    public static HistoryMsgEntity createHistoryMsgEntity(PChatSendReq pChatSendReq) {
        String httpJsonData = pChatSendReq.toJson();
        HistoryMsgEntity chatHistoryItem = new HistoryMsgEntity();
        chatHistoryItem.setpChatSendReq(pChatSendReq);
        chatHistoryItem.setFromUid(SmartServiceImSdk.getMyUid());
        chatHistoryItem.setToAppId(SmartServiceImSdk.getChatAppId());
        chatHistoryItem.setChannel(SmartServiceImSdk.getChannel());
        chatHistoryItem.setMessage(httpJsonData);
        chatHistoryItem.setFromAppId(SmartServiceImSdk.getMyAppId());
        return chatHistoryItem;
    }

}
