/*
 * Turns a stored chat message into a one-line preview for its conversation.
 * parseLastMsgInConversation decodes the conversation's message JSON into a PChatSendReq with the
 * shared Gson. parseMessageContent then looks the type up in msgEntityMap, parses the body into
 * the mapped class and returns either the text itself or a bracketed label. The map, the MsgTypes
 * constants and the switch cases have to agree for a type to get its own label.
 */
package com.xiaomi.smartservice.im.utils;

import com.google.gson.JsonSyntaxException;
import com.xiaomi.smartservice.im.impl.SmartServiceImSdk;
import com.xiaomi.smartservice.im.model.ChatListEntity;
import com.xiaomi.smartservice.im.model.PAudioMsg;
import com.xiaomi.smartservice.im.model.PChatSendReq;
import com.xiaomi.smartservice.im.model.PCustomMsg;
import com.xiaomi.smartservice.im.model.PFileMsg;
import com.xiaomi.smartservice.im.model.PGpsMsg;
import com.xiaomi.smartservice.im.model.PImageMsg;
import com.xiaomi.smartservice.im.model.PLinkMsg;
import com.xiaomi.smartservice.im.model.PMergeMsg;
import com.xiaomi.smartservice.im.model.PMsgBase;
import com.xiaomi.smartservice.im.model.PTextMsg;
import com.xiaomi.smartservice.im.model.PVideoMsg;

import java.util.HashMap;
import java.util.Map;

public class MessageParser {

    /**
     * 根据消息类型拿到对应的实体
     */
    private static final Map<String, Class<? extends PMsgBase>> msgEntityMap = new HashMap<>();

    static {
        // Only these keys count as supported. Any other msgType, null included, finds no entry and
        // gets the unsupported label before the switch runs.
        msgEntityMap.put(MsgTypes.TEXT, PTextMsg.class);
        msgEntityMap.put(MsgTypes.IMAGE, PImageMsg.class);
        msgEntityMap.put(MsgTypes.VIDEO, PVideoMsg.class);
        msgEntityMap.put(MsgTypes.AUDIO, PAudioMsg.class);
        msgEntityMap.put(MsgTypes.FILE, PFileMsg.class);
        msgEntityMap.put(MsgTypes.LINK, PLinkMsg.class);
        msgEntityMap.put(MsgTypes.GPS, PGpsMsg.class);
        msgEntityMap.put(MsgTypes.CUSTOM, PCustomMsg.class);
        msgEntityMap.put(MsgTypes.MERGE, PMergeMsg.class);
    }

    /**
     * Values of a message's msgType. A new type needs an entry in msgEntityMap and a case in the
     * switch to get its own label.
     */
    public static class MsgTypes {
        public static final String TEXT = "text";
        // 图片消息
        public static final String IMAGE = "image";
        // 视频消息
        public static final String VIDEO = "video";
        // 音频消息
        public static final String AUDIO = "audio";
        // 文件消息
        public static final String FILE = "file";
        // 链接消息
        public static final String LINK = "link";
        // 位置消息
        public static final String GPS = "gps";
        // 自定义消息
        public static final String CUSTOM = "custom";
        // 合并转发消息
        public static final String MERGE = "merge";
    }

    /**
     * Returns "" for a null conversation or a null message. It also returns "" for JSON that Gson
     * rejects, whose syntax error is logged rather than thrown.
     */
    public static String parseLastMsgInConversation(ChatListEntity conversation) {
        String msgStr = "";
        if (conversation != null) {
            try {
                String content = conversation.getMessage();
                // Body decoding inside parseMessageContent can throw JsonSyntaxException too, and
                // the catch here covers it.
                PChatSendReq messagePackage = SmartServiceImSdk.GSON.fromJson(content, PChatSendReq.class);
                if (messagePackage != null) {
                    msgStr = parseMessageContent(messagePackage);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                LogUtil.e("parseLastMsgInConversation error: " + e.getMessage());
            }
        }
        return msgStr;
    }

    /**
     * 解析消息内容，如果是文本消息，则直接返回文本内容，其他已知类型返回对应的简要描述，未知类型返回"[不支持的消息类型]"
     *
     * @param pChatSendReq 消息
     * @return 消息内容
     */
    public static String parseMessageContent(PChatSendReq pChatSendReq) {
        String content = "";
        String msgType = pChatSendReq.getMsgType();
        Class<? extends PMsgBase> entityClass = msgEntityMap.get(msgType);
        if (entityClass != null) {
            String msgBody = pChatSendReq.getMsgBody();
            // The body is parsed for every known type, though only text uses the result, so a
            // malformed body throws instead of giving a label. Example: msgType "image" with body
            // "{}" gives "[图片]".
            PMsgBase pMsgBase = SmartServiceImSdk.GSON.fromJson(msgBody, entityClass);
            switch (msgType) {
                case MsgTypes.TEXT:
                    // The cast holds because TEXT is mapped to PTextMsg above. A null or empty
                    // body parses to null and gives "".
                    content = pMsgBase == null ? "" : ((PTextMsg) pMsgBase).getText();
                    break;
                case MsgTypes.IMAGE:
                    content = "[图片]";
                    break;
                case MsgTypes.VIDEO:
                    content = "[视频]";
                    break;
                case MsgTypes.AUDIO:
                    content = "[语音]";
                    break;
                case MsgTypes.FILE:
                    content = "[文件]";
                    break;
                case MsgTypes.LINK:
                    content = "[链接]";
                    break;
                case MsgTypes.GPS:
                    content = "[位置]";
                    break;
                case MsgTypes.CUSTOM:
                    content = "[自定义消息]";
                    break;
                case MsgTypes.MERGE:
                    content = "[合并消息]";
                    break;
            }
        } else {
            // Example: a msgType of "sticker" has no entry, so this label is returned whatever the
            // body holds.
            content = "[不支持的消息类型]";
        }
        return content;
    }
}
