// Stands in for the IM server that SmartServiceImSdk talks to (its HTTP JSON API, the file storage
// behind preSign, and the WebSocket gateway), which nothing serves here. Users, chats, messages and
// uploaded files live in memory. Run: ImServer <port> [uid:serviceToken:name:phone ...]
package com.xiaomi.smartservice.im.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves every request through the synchronized dispatch, so the maps and lists below are guarded
 * by this instance's lock, which the Gateway listener also takes. Paths /ws, /upload and
 * /files/<key> are routed by their first segment, and the rest are JSON POSTs answered as {code:0,
 * message, data}. A RuntimeException or IOException becomes a 400. Sent chat messages get a rising
 * msgId and are pushed to the recipient once that uid has logged in on a gateway socket.
 */
public class ImServer extends Dispatcher {
    private static final Pattern FORM_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private MockWebServer server;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    /** "chatId uid" to the last message id that user has read there. */
    private final Map<String, Long> reads = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private final Map<String, JsonObject> preSigned = new HashMap<>();
    private final Map<String, Buffer> files = new HashMap<>();
    private final Map<String, JsonObject> serviceOrders = new HashMap<>();
    private final List<String> frames = new ArrayList<>();
    private long lastMsgId = 0;
    private int uploadError = 0;

    public static void main(String[] args) throws IOException {
        ImServer imServer = new ImServer();
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 4);
            imServer.addUser(user[0], user[1], user[2], user.length > 3 ? user[3] : null, null);
        }
        imServer.start(Integer.parseInt(args[0]));
        System.out.println("IM server: " + imServer.httpUrl() + " " + imServer.wsUrl());
    }

    /** Listens on the loopback address; after stop it may start again on the same port, keeping its data. */
    public synchronized void start(int port) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public String httpUrl() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    public String wsUrl() {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/ws";
    }

    public synchronized void addUser(String uid, String serviceToken, String name, String phone, String avatarUrl) {
        JsonObject user = new JsonObject();
        user.addProperty("serviceToken", serviceToken);
        user.addProperty("avatarUrl", avatarUrl);
        user.addProperty("name", name);
        user.addProperty("phone", phone);
        users.put(uid, user);
    }

    /** Answers each later upload with this error status and stores nothing; 0 stores them again. */
    public synchronized void failUploads(int status) {
        uploadError = status;
    }

    /** The service order that queryState returns for this id. */
    public synchronized void addServiceOrder(String id, JsonObject detail) {
        serviceOrders.put(id, detail);
    }

    /** Every frame the gateway has received, in order. */
    public synchronized List<String> frames() {
        return new ArrayList<>(frames);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        List<String> path = request.getRequestUrl().pathSegments();
        try {
            switch (path.get(0)) {
                case "ws":
                    return new MockResponse().withWebSocketUpgrade(new Gateway());
                case "upload":
                    return upload(request);
                case "files":
                    Buffer file = files.get(path.get(1));
                    return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(file.clone());
            }
            // Every other path must carry a JSON object body; a missing or malformed one throws
            // and ends as a 400.
            JsonObject req = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            JsonElement data;
            switch (request.getRequestUrl().encodedPath()) {
                case "/mobile-api/im/uinfo/get":
                    data = userInfo(req);
                    break;
                case "/mobile-api/im/chatlist/chat/get":
                    data = chatList(req);
                    break;
                case "/mobile-api/im/msg/chat/get":
                    data = history(req);
                    break;
                case "/mobile-api/im/msg/chat/body/get":
                    data = bodies(req);
                    break;
                case "/mobile-api/im/msg/chat/send":
                    data = send(JsonParser.parseString(req.get("message").getAsString()).getAsJsonObject());
                    break;
                case "/mobile-api/common/file/upload/preSign":
                    data = preSign(req.get("fileName").getAsString());
                    break;
                case "/mobile-api/im/chat/queryState":
                    data = queryState(req);
                    break;
                default:
                    return new MockResponse().setResponseCode(404);
            }
            JsonObject result = new JsonObject();
            result.addProperty("code", 0);
            result.addProperty("message", "ok");
            result.add("data", data);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString());
        } catch (RuntimeException | IOException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private JsonObject userInfo(JsonObject req) {
        JsonObject infos = new JsonObject();
        for (JsonElement param : req.getAsJsonArray("uids")) {
            if (param.isJsonNull()) continue;
            String uid = str(param.getAsJsonObject(), "uid");
            JsonObject user = users.get(uid);
            if (user != null) {
                JsonObject desc = user.deepCopy();
                desc.remove("serviceToken");
                infos.add(uid + ":" + param.getAsJsonObject().get("appId").getAsInt(), desc);
            }
        }
        JsonObject data = new JsonObject();
        data.add("uinfos", infos);
        return data;
    }

    private JsonObject chatList(JsonObject req) {
        String uid = str(req, "uid");
        long minTs = req.get("minTs").getAsLong();
        long maxTs = req.get("maxTs").getAsLong();
        Map<String, JsonObject> lastOfChat = new LinkedHashMap<>();
        for (JsonObject msg : messages) {
            if (uid.equals(str(msg, "fromUid")) || uid.equals(str(msg, "toUid"))) {
                // Removing before putting moves the chat to the end, so the map orders chats by
                // their latest message; add(0) below reverses that, newest chat first.
                lastOfChat.remove(str(msg, "chatId"));
                lastOfChat.put(str(msg, "chatId"), msg);
            }
        }
        List<JsonObject> chats = new ArrayList<>();
        for (JsonObject msg : lastOfChat.values()) {
            long uts = msg.get("uts").getAsLong();
            // A bound of 0 leaves that end of the time window open.
            if ((minTs > 0 && uts < minTs) || (maxTs > 0 && uts > maxTs)) continue;
            String chatId = str(msg, "chatId");
            int unRead = 0;
            for (JsonObject m : messages) {
                if (chatId.equals(str(m, "chatId")) && uid.equals(str(m, "toUid"))
                        && m.get("msgId").getAsLong() > reads.getOrDefault(chatId + " " + uid, 0L)) unRead++;
            }
            JsonObject chat = new JsonObject();
            chat.addProperty("uid", uid.equals(str(msg, "fromUid")) ? str(msg, "toUid") : str(msg, "fromUid"));
            chat.add("channel", msg.get("channel"));
            chat.addProperty("chatId", chatId);
            chat.add("maxMsgId", msg.get("msgId"));
            chat.addProperty("uts", uts);
            chat.add("message", msg.get("message"));
            chat.addProperty("unReadCount", unRead);
            chats.add(0, chat);
        }
        return page(chats, req.get("size").getAsInt());
    }

    /** Newest first; "0" leaves that end of the id range open. */
    private JsonObject history(JsonObject req) {
        String uid = str(req, "uid");
        String chatId = str(req, "chatId");
        long min = Long.parseLong(str(req, "minMsgId"));
        long max = Long.parseLong(str(req, "maxMsgId"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject msg : messages) {
            long id = msg.get("msgId").getAsLong();
            if (chatId.equals(str(msg, "chatId")) && (uid.equals(str(msg, "fromUid")) || uid.equals(str(msg, "toUid")))
                    && (min == 0 || id > min) && (max == 0 || id < max)) list.add(0, msg);
        }
        return page(list, req.get("size").getAsInt());
    }

    private JsonObject bodies(JsonObject req) {
        JsonObject bodies = new JsonObject();
        for (JsonElement id : req.getAsJsonArray("msgIds")) {
            for (JsonObject msg : messages) {
                if (str(msg, "msgId").equals(id.getAsString())) bodies.add(id.getAsString(), msg.get("message"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("messages", bodies);
        return data;
    }

    /** A chat message is stored and pushed to the recipient's socket; a read sync moves read marks. */
    private JsonObject send(JsonObject frame) {
        int uri = frame.get("uri").getAsInt();
        // With this uri each item sets the sender's read mark for its chat and no message is
        // stored; any uri other than these two ends as a 400.
        if (uri == 26214403) {
            for (JsonElement item : frame.getAsJsonArray("items")) {
                reads.put(str(item.getAsJsonObject(), "chatId") + " " + str(frame, "uid"),
                        Long.parseLong(str(item.getAsJsonObject(), "readMsgId")));
            }
            return null;
        }
        if (uri != 26214401) throw new IllegalArgumentException("unknown uri " + uri);
        String from = str(frame, "fromUid");
        String to = str(frame, "toUid");
        frame.addProperty("msgId", String.valueOf(++lastMsgId));
        JsonObject msg = new JsonObject();
        // Both uids are joined in string order, so either sender gives the same chat; from "u2" to
        // "u1" gives "u1_u2".
        msg.addProperty("chatId", from.compareTo(to) < 0 ? from + "_" + to : to + "_" + from);
        msg.addProperty("fromUid", from);
        msg.add("fromAppId", frame.get("appId"));
        msg.addProperty("toUid", to);
        msg.add("toAppId", frame.get("toAppId"));
        msg.add("channel", frame.get("channel"));
        msg.addProperty("msgId", String.valueOf(lastMsgId));
        msg.addProperty("message", frame.toString());
        msg.addProperty("uts", System.currentTimeMillis());
        messages.add(msg);
        WebSocket socket = sockets.get(to);
        if (socket != null) socket.send(frame.toString());
        return msg;
    }

    private JsonObject preSign(String fileName) {
        String key = UUID.randomUUID() + "-" + fileName;
        JsonObject form = new JsonObject();
        form.addProperty("fileName", key);
        form.addProperty("accessKeyId", "local");
        form.addProperty("policy", UUID.randomUUID().toString());
        form.addProperty("signature", UUID.randomUUID().toString());
        form.addProperty("contentType", URLConnection.guessContentTypeFromName(fileName));
        form.addProperty("preSignUri", server.url("/upload").toString());
        form.addProperty("accessUrl", server.url("/files/").newBuilder().addPathSegment(key).build().toString());
        preSigned.put(key, form);
        return form;
    }

    /** The multipart form must carry a key and the policy and signature issued for it. */
    private MockResponse upload(RecordedRequest request) throws IOException {
        if (uploadError != 0) return new MockResponse().setResponseCode(uploadError);
        Map<String, String> fields = new HashMap<>();
        Buffer file = null;
        String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                Matcher name = FORM_NAME.matcher(part.headers().get("Content-Disposition"));
                name.find();
                Buffer value = new Buffer();
                part.body().readAll(value);
                if (name.group(1).equals("file")) file = value;
                else fields.put(name.group(1), value.readUtf8());
            }
        }
        JsonObject form = preSigned.get(fields.get("key"));
        if (form == null || file == null || !str(form, "policy").equals(fields.get("policy"))
                || !str(form, "signature").equals(fields.get("signature"))
                || !str(form, "accessKeyId").equals(fields.get("AWSAccessKeyId"))) {
            return new MockResponse().setResponseCode(403);
        }
        // Dropping the form makes each preSign good for one upload; a second post with the same
        // key gets 403.
        preSigned.remove(fields.get("key"));
        files.put(fields.get("key"), file);
        return new MockResponse().setResponseCode(204);
    }

    private JsonObject queryState(JsonObject req) {
        String uid = str(req, "uid");
        String eid = str(req, "eid");
        boolean chatting = false;
        for (JsonObject msg : messages) {
            chatting |= (uid.equals(str(msg, "fromUid")) && eid.equals(str(msg, "toUid")))
                    || (eid.equals(str(msg, "fromUid")) && uid.equals(str(msg, "toUid")));
        }
        JsonObject state = new JsonObject();
        state.addProperty("chatState", chatting ? 1 : 0);
        state.addProperty("tips", chatting ? "In a chat" : "No chat yet");
        if (req.has("id")) state.add("serviceOrderDetail", serviceOrders.get(str(req, "id")));
        return state;
    }

    private static JsonObject page(List<JsonObject> list, int size) {
        JsonArray items = new JsonArray();
        // With 5 matches and size 3, the first 3 are returned and hasMore is true.
        for (int i = 0; i < list.size() && i < size; i++) items.add(list.get(i));
        JsonObject page = new JsonObject();
        page.addProperty("hasMore", list.size() > size);
        page.add("data", items);
        return page;
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** One client connection: login, logout and ping frames, each answered with uri + 1. */
    private class Gateway extends WebSocketListener {
        private String uid;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (ImServer.this) {
                frames.add(text);
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                int uri = frame.get("uri").getAsInt();
                JsonObject reply = new JsonObject();
                reply.addProperty("uri", uri + 1);
                reply.add("appId", frame.get("appId"));
                reply.add("channel", frame.get("channel"));
                if (uri == 19660801) {
                    reply.add("cts", frame.get("cts"));
                } else if (uri == 19660803) {
                    JsonObject user = users.get(str(frame, "uid"));
                    boolean accepted = user != null && str(user, "serviceToken").equals(str(frame, "serviceToken"));
                    reply.add("uid", frame.get("uid"));
                    reply.addProperty("resCode", accepted ? 0 : 1);
                    if (accepted) {
                        uid = str(frame, "uid");
                        sockets.put(uid, webSocket);
                    } else {
                        reply.addProperty("cause", "invalid uid or serviceToken");
                    }
                } else if (uri == 19660805) {
                    reply.add("uid", frame.get("uid"));
                    reply.addProperty("resCode", uid == null ? 1 : 0);
                    if (uid == null) reply.addProperty("cause", "not logged in");
                    // Removing by key and socket drops the entry only while this connection still
                    // holds it, so the same uid logged in on another socket keeps its entry.
                    sockets.remove(uid, webSocket);
                    uid = null;
                } else {
                    return;
                }
                webSocket.send(reply.toString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (ImServer.this) {
                sockets.remove(uid, webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            onClosed(webSocket, 1006, null);
        }
    }
}
