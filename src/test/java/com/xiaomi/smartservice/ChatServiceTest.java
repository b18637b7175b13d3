/*
 * Robolectric tests that drive ChatServiceModule calls through JsHost against an ImServer on a
 * free loopback port. The server's HTTP and WebSocket addresses go into system properties before
 * the host starts. Tests log in as u1, check the frames the server records and the events the host
 * collects, and act as u2 through a second socket or the HTTP send API. They cover login and
 * logout, user-info caching, messages both ways, chat list and history, uploads of files, images,
 * video and audio, notifications, video download caching and reconnects after the server stops.
 * tearDown logs out unless a test set loggedOut.
 */
package com.xiaomi.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.smartservice.host.JsHost;
import com.xiaomi.smartservice.im.api.Callback;
import com.xiaomi.smartservice.im.api.RemoveListener;
import com.xiaomi.smartservice.im.impl.FakeChatService;
import com.xiaomi.smartservice.im.impl.XMChatService;
import com.xiaomi.smartservice.im.model.PChatSendReq;
import com.xiaomi.smartservice.im.model.UInfoGetReq;
import com.xiaomi.smartservice.im.model.UInfoGetRes;
import com.xiaomi.smartservice.im.server.ImServer;
import com.xiaomi.smartservice.im.utils.FileUtil;
import com.xiaomi.smartservice.im.utils.MessageParser;
import com.xiaomi.smartservice.im.utils.ProtocolParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** IM chat through ChatServiceModule against the IM server stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatServiceTest {
  private ImServer server;
  private int port;
  private JsHost host;
  private File dir;
  /**
   * Set by tests that already logged out or never logged in, so tearDown skips its logout call.
   */
  private boolean loggedOut;

  @Before
  public void setUp() throws Exception {
    server = new ImServer();
    server.addUser("u1", "t1", "Ann", "130", "http://img/ann.png");
    server.addUser("u2", "t2", "Bob", "131", null);
    // Binding to port 0 picks a free port. The socket is closed at once so the server can take the
    // port, and the same number is reused when tests restart the server.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server.start(port);
    // Both addresses are set before JsHost.start(), ahead of any module call that could read them.
    System.setProperty("smartservice.im.httpHost", server.httpUrl());
    System.setProperty("smartservice.im.wsHost", server.wsUrl());
    host = JsHost.start();
    dir = RuntimeEnvironment.getApplication().getCacheDir();
  }

  @After
  public void tearDown() throws Exception {
    if (!loggedOut) host.call("ChatServiceModule.logout");
    server.stop();
  }

  /**
   * Fails the test, showing the result's JSON, unless the promise resolved.
   */
  private JsHost.Result call(String target, String... args) {
    JsHost.Result r = host.call(target, args);
    assertTrue(r.json(), r.resolved);
    return r;
  }

  /**
   * Logs in as u1 with the given token. The server only knows t1 for u1, so any other token is
   * refused.
   */
  private JsHost.Result login(String token) {
    return host.call("ChatServiceModule.login", "{\"uid\":\"u1\",\"sid\":\"s\",\"cUserId\":\"c1\",\"serviceToken\":\""
        + token + "\",\"channel\":1000,\"appId\":1,\"toAppId\":2,\"isTest\":true}");
  }

  /**
   * Polls up to 500 times, 10 ms apart (about 5 s), idling the host each round, then asserts once
   * more so a timeout fails the test.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      JsHost.idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Counts recorded frames whose JSON holds the uri followed by a comma. The comma keeps a short
   * uri such as 1 from matching 19660801.
   */
  private long frames(int uri) {
    return server.frames().stream().filter(f -> f.contains("\"uri\":" + uri + ",")).count();
  }

  private int count(String event) {
    return (int) host.events().stream().filter(e -> e.name.equals(event)).count();
  }

  /** u2 on its own socket; returns the frames pushed to it. */
  private BlockingQueue<String> peer() throws InterruptedException {
    BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    new OkHttpClient().newWebSocket(new Request.Builder().url(server.wsUrl()).build(), new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        webSocket.send("{\"uri\":19660803,\"appId\":2,\"channel\":1000,\"uid\":\"u2\",\"serviceToken\":\"t2\"}");
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        frames.add(text);
      }
    });
    // poll gives null after 5 s, which fails here. A resCode 0 answer to u2's uid and token must
    // arrive first, so later polls see only chat traffic.
    assertTrue(frames.poll(5, TimeUnit.SECONDS).contains("\"resCode\":0"));
    return frames;
  }

  /** u2 sends a text message to u1 through the HTTP API. */
  private void peerSends(String text) throws Exception {
    // msgBody is itself a JSON string inside the frame, and the whole frame goes as a string under
    // message. The text is pasted in unescaped, so it cannot hold quotes or backslashes.
    JsonObject frame = JsonParser.parseString("{\"uri\":26214401,\"appId\":2,\"channel\":1000,\"fromUid\":\"u2\","
        + "\"toUid\":\"u1\",\"toAppId\":1,\"msgType\":\"text\"}").getAsJsonObject();
    frame.addProperty("msgBody", "{\"text\":\"" + text + "\"}");
    JsonObject body = new JsonObject();
    body.addProperty("message", frame.toString());
    try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.httpUrl()
        + "/mobile-api/im/msg/chat/send").post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build())
        .execute()) {
      assertEquals(200, response.code());
    }
  }

  /**
   * Fetches up to 10 messages of chat u1_u2 as JSON strings: those after msgId when latest is
   * true, otherwise those before it. With messages 1–3, msgId 1 with latest gives 2 and 3, and
   * msgId 2 without gives 1.
   */
  private List<?> history(String msgId, boolean latest) {
    return (List<?>) call("ChatServiceModule.getMessages", "{\"chatId\":\"u1_u2\",\"msgId\":\"" + msgId
        + "\",\"isPullLatest\":" + latest + ",\"size\":10}").value;
  }

  /**
   * msgId 0 with latest returns the whole chat, so the last entry is the newest message sent.
   */
  private JsonObject lastSent() {
    List<?> list = history("0", true);
    return JsonParser.parseString((String) list.get(list.size() - 1)).getAsJsonObject();
  }

  /**
   * Unlike call(), this returns the result without asserting it resolved, so rejections can be
   * tested.
   */
  private JsHost.Result send(String type, String path, String uuid) {
    return host.call("ChatServiceModule.send", "{\"msgUuid\":\"" + uuid + "\",\"toUid\":\"u2\",\"msgType\":\""
        + type + "\",\"msgBody\":{\"url\":\"" + path + "\"}}");
  }

  private File file(String name, byte[] bytes) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  private byte[] download(String url) throws Exception {
    try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
      return response.body().bytes();
    }
  }

  @Test
  public void loginResolvesUserPingsEvery15sAndLogoutReleases() throws Exception {
    JsHost.Result r = login("t1");
    assertTrue(r.json(), r.resolved);
    assertEquals(Map.of("uid", "u1", "name", "Ann", "phone", "130", "avatarUrl", "http://img/ann.png"), r.value);
    waitFor(() -> frames(19660801) == 1);
    // The first frame of this uri goes out right after login. After 14 s of main-looper time there
    // is still only one, and the 15th second brings the second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    // Real time for any frame the looper released to reach the server before counting.
    Thread.sleep(200);
    assertEquals(1, frames(19660801));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    waitFor(() -> frames(19660801) == 2);

    // Logout resolves with null and sends exactly one frame of its own uri.
    assertNull(call("ChatServiceModule.logout").value);
    loggedOut = true;
    assertEquals(1, frames(19660805));
  }

  @Test
  public void aSecondLoginClosesTheFirstSocket() throws Exception {
    // A second login while the first socket is open.
    login("t1");
    assertTrue(login("t1").resolved);
    call("ChatServiceModule.startListener");
    Thread.sleep(200);
    // Stopping the server yields a single disconnect event, which shows the first socket was
    // closed rather than left running beside the second. After the restart, 2 s of looper time
    // bring the reconnect.
    server.stop();
    assertNotNull(host.awaitEvent("ChatService_EventWsDisconnected", 5000));
    Thread.sleep(300);
    assertEquals(1, count("ChatService_EventWsDisconnected"));
    server.start(port);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotNull(host.awaitEvent("ChatService_EventWsConnected", 5000));
  }

  @Test
  public void refusedLoginRejects() {
    JsHost.Result r = login("wrong");
    assertFalse(r.json(), r.resolved);
    assertTrue(r.message, r.message.contains("invalid uid or serviceToken"));
  }

  @Test
  public void userInfoIsFetchedThenCachedPerUidAndAppId() {
    // The cache key is uid plus appId. After the server renames u2, appId 1 still gets the cached
    // Bob, while appId 2 asks the server and gets Bobby.
    login("t1");
    Map<?, ?> bob = (Map<?, ?>) call("ChatServiceModule.getUserInfo", "{\"uid\":\"u2\",\"appId\":1}").value;
    assertEquals("Bob", bob.get("name"));
    server.addUser("u2", "t2", "Bobby", "131", null);
    bob = (Map<?, ?>) call("ChatServiceModule.getUserInfo", "{\"uid\":\"u2\",\"appId\":1}").value;
    assertEquals("Bob", bob.get("name"));
    bob = (Map<?, ?>) call("ChatServiceModule.getUserInfo", "{\"uid\":\"u2\",\"appId\":2}").value;
    assertEquals("Bobby", bob.get("name"));

    // For a list, unknown uids are left out and each entry reports its uid as uid:appId.
    List<?> list = (List<?>) call("ChatServiceModule.getUserInfoList",
        "[{\"uid\":\"u1\",\"appId\":1},{\"uid\":\"nobody\",\"appId\":1}]").value;
    assertEquals(List.of(Map.of("uid", "u1:1", "name", "Ann", "phone", "130", "avatarUrl", "http://img/ann.png")), list);
  }

  @Test
  public void theFakeServiceAnswersUserInfoUnderUidAndAppId() throws Exception {
    loggedOut = true;
    UInfoGetReq.UInfoParam param = new UInfoGetReq.UInfoParam();
    param.setUid("u2");
    param.setAppId((short) 1);
    BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    Object answer = null;
    // About one call in ten fails by design: ask until one succeeds.
    for (int i = 0; i < 10 && !(answer instanceof UInfoGetRes); i++) {
      new FakeChatService().getUserInfo(param, new Callback<UInfoGetRes>() {
        @Override
        public void onSuccess(UInfoGetRes result) {
          answers.add(result);
        }

        @Override
        public void onError(Exception e) {
          answers.add("error");
        }
      });
      // Each round waits up to 3 s for an answer; the answer's map is keyed uid:appId.
      answer = answers.poll(3, TimeUnit.SECONDS);
    }
    assertEquals("测试数据", ((UInfoGetRes) answer).getUserInfoMap().get("u2:1").getName());
  }

  @Test
  public void messagesGoBothWaysThroughTheSockets() throws Exception {
    // The peer connects before u1 logs in, so it is already listening when u1 sends.
    BlockingQueue<String> peer = peer();
    login("t1");
    call("ChatServiceModule.startListener");
    // send resolves with null. The peer then gets the frame with u1 as sender, the uuid and
    // extension passed through, and msgBody as a JSON string that parses back to <hi>.
    assertNull(call("ChatServiceModule.send", "{\"msgUuid\":\"m1\",\"toUid\":\"u2\",\"msgType\":\"text\","
        + "\"msgBody\":{\"text\":\"<hi>\"},\"extension\":\"ext\"}").value);
    JsonObject pushed = JsonParser.parseString(peer.poll(5, TimeUnit.SECONDS)).getAsJsonObject();
    assertEquals(26214401, pushed.get("uri").getAsInt());
    assertEquals("u1", pushed.get("fromUid").getAsString());
    assertEquals("m1", pushed.get("msgUuid").getAsString());
    assertEquals("<hi>", JsonParser.parseString(pushed.get("msgBody").getAsString()).getAsJsonObject().get("text").getAsString());
    assertEquals("ext", pushed.get("extension").getAsString());

    peerSends("hello");
    // Message ids count across the chat: u1's message took 1, so the peer's is 2.
    JsHost.Event event = host.awaitEvent("ChatService_EventRcvNewMsg", 5000);
    assertTrue((String) event.data, ((String) event.data).contains("\"msgId\":\"2\""));
    PChatSendReq received = new com.google.gson.Gson().fromJson((String) event.data, PChatSendReq.class);
    assertEquals("hello", MessageParser.parseMessageContent(received));
  }

  @Test
  public void aListenerMayRemoveItselfOnItsEvent() throws Exception {
    // The listener removes itself while its own event is being delivered. Both messages must still
    // reach the host, so removal during dispatch must not stop delivery to the host.
    login("t1");
    call("ChatServiceModule.startListener");
    RemoveListener[] remover = new RemoveListener[1];
    remover[0] = new XMChatService().addListener((type, data) -> remover[0].remove(), "EventRcvNewMsg");
    peerSends("one");
    peerSends("two");
    waitFor(() -> count("ChatService_EventRcvNewMsg") == 2);
  }

  @Test
  public void aTextMessageWithoutBodyParsesToEmptyText() {
    loggedOut = true;
    // An empty msgBody on a text message gives empty text rather than failing.
    PChatSendReq msg = (PChatSendReq) ProtocolParser.parse("{\"uri\":26214401,\"msgType\":\"text\",\"msgBody\":\"\"}");
    assertEquals("", MessageParser.parseMessageContent(msg));
  }

  @Test
  public void chatListHistoryReadStateAndBodies() throws Exception {
    // Three messages from u2 make one chat with maxMsgId 3 and three unread. Numbers come back
    // from JSON as doubles, hence 3.0.
    login("t1");
    peerSends("one");
    peerSends("two");
    peerSends("three");
    long now = System.currentTimeMillis();
    String range = "{\"minTs\":" + (now - 60000) + ",\"maxTs\":" + (now + 60000) + ",\"size\":10}";
    List<?> chats = (List<?>) call("ChatServiceModule.getChatList", range).value;
    assertEquals(1, chats.size());
    Map<?, ?> chat = (Map<?, ?>) chats.get(0);
    assertEquals("u2", chat.get("uid"));
    assertEquals("3", chat.get("maxMsgId"));
    assertEquals(3.0, chat.get("unReadCount"));
    // A window that starts a minute in the future, with maxTs 0, matches no chat.
    assertEquals(0, ((List<?>) call("ChatServiceModule.getChatList",
        "{\"minTs\":" + (now + 60000) + ",\"maxTs\":0,\"size\":10}").value).size());

    // Marking msgId 2 read leaves one unread (message 3). The server may apply it later, hence the
    // wait.
    call("ChatServiceModule.hasRead", "[{\"chatId\":\"u1_u2\",\"msgId\":\"2\"}]");
    waitFor(() -> ((Map<?, ?>) ((List<?>) call("ChatServiceModule.getChatList", range).value).get(0))
        .get("unReadCount").equals(1.0));

    List<?> latest = history("1", true);
    assertEquals(2, latest.size());
    assertTrue((String) latest.get(0), ((String) latest.get(0)).contains("two"));
    assertTrue(((String) latest.get(1)).contains("three"));
    List<?> older = history("2", false);
    assertEquals(1, older.size());
    assertTrue(((String) older.get(0)).contains("one"));

    // An unknown id gives null in its slot, and an empty id list resolves null rather than an
    // empty list.
    List<?> bodies = (List<?>) call("ChatServiceModule.getMessagesByIds", "{\"msgIdList\":[\"3\",\"9\"]}").value;
    assertTrue(((String) bodies.get(0)).contains("three"));
    assertNull(bodies.get(1));
    assertNull(call("ChatServiceModule.getMessagesByIds", "{\"msgIdList\":[]}").value);

    // An order stored under extension o1 gives chatState 1 and its detail, with goodsId 42
    // returned as the string "42". An unknown order and peer give chatState 0 with a tip.
    server.addServiceOrder("o1", JsonParser.parseString("{\"serviceNo\":\"S1\",\"goodsId\":42}").getAsJsonObject());
    Map<?, ?> state = (Map<?, ?>) call("ChatServiceModule.queryState",
        "{\"extension\":\"o1\",\"uid\":\"u1\",\"eid\":\"u2\",\"appId\":1,\"channel\":1000}").value;
    assertEquals(1.0, state.get("chatState"));
    assertEquals("S1", ((Map<?, ?>) state.get("serviceOrderDetail")).get("serviceNo"));
    assertEquals("42", ((Map<?, ?>) state.get("serviceOrderDetail")).get("goodsId"));
    state = (Map<?, ?>) call("ChatServiceModule.queryState",
        "{\"extension\":\"o2\",\"uid\":\"u1\",\"eid\":\"u3\",\"appId\":1,\"channel\":1000}").value;
    assertEquals(Map.of("tips", "No chat yet", "chatState", 0.0), state);
  }

  @Test
  public void fileIsUploadedWithProgressThenSent() throws Exception {
    // Before it resolves, send emits progress events named after msgUuid and toUid, the last
    // carrying 1.0. The sent body names the file, gives its extension as format and links an
    // uploaded copy with the same bytes.
    login("t1");
    File doc = file("doc.txt", "hello".getBytes());
    call("ChatServiceModule.send", "{\"msgUuid\":\"f1\",\"toUid\":\"u2\",\"msgType\":\"file\",\"msgBody\":{\"url\":\""
        + doc.getPath() + "\"}}");
    assertEquals(1.0, host.events().get(host.events().size() - 1).data);
    assertEquals("ChatService_progress_f1_u2", host.events().get(0).name);
    JsonObject sent = lastSent();
    JsonObject body = JsonParser.parseString(sent.get("msgBody").getAsString()).getAsJsonObject();
    assertEquals("f1", sent.get("msgUuid").getAsString());
    assertEquals("doc.txt", body.get("name").getAsString());
    assertEquals("txt", body.get("format").getAsString());
    assertEquals("hello", new String(download(body.get("url").getAsString())));
  }

  @Test
  public void aRefusedUploadRejectsAndSendsNothing() throws Exception {
    login("t1");
    // With uploads refused with 507, send rejects with that code in its message and stores no
    // message.
    server.failUploads(507);
    JsHost.Result r = send("file", file("doc.txt", "hello".getBytes()).getPath(), "f2");
    assertFalse(r.json(), r.resolved);
    assertTrue(r.message, r.message.contains("code=507"));
    assertEquals(0, history("0", true).size());
  }

  @Test
  public void imageIsCompressedBeforeUpload() throws Exception {
    login("t1");
    // Noise from a fixed seed keeps the PNG large and the test repeatable. The upload must be
    // smaller than the PNG, start with byte 0xFF as JPEG files do, and end its name with _75.jpg.
    Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
    Random random = new Random(1);
    for (int y = 0; y < 300; y++) {
      for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, 0xFF000000 | random.nextInt());
    }
    File photo = new File(dir, "photo.png");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    call("ChatServiceModule.send", "{\"msgUuid\":\"i1\",\"toUid\":\"u2\",\"msgType\":\"image\",\"msgBody\":{\"url\":\""
        + photo.getPath() + "\"}}");
    JsonObject body = JsonParser.parseString(lastSent().get("msgBody").getAsString()).getAsJsonObject();
    // The thumbnail is the uploaded URL with a processing query appended.
    assertTrue(body.get("name").getAsString(), body.get("name").getAsString().endsWith("_75.jpg"));
    byte[] uploaded = download(body.get("url").getAsString());
    assertTrue(uploaded.length < photo.length());
    assertEquals((byte) 0xFF, uploaded[0]);
    assertTrue(body.get("thumbnailUrl").getAsString().startsWith(body.get("url").getAsString() + "?x-fds-process="));
  }

  @Test
  public void anImageOfUnknownWidthGetsNoResizeQuery() throws Exception {
    // This 40×40 PNG gets its URL back unchanged, with no resize query appended.
    loggedOut = true;
    File image = new File(dir, "plain.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertEquals("http://files/plain.png", FileUtil.getImageThumbnailUrl(image.getPath(), "http://files/plain.png"));
  }

  @Test
  public void videoAndAudioCarryTheirMetadata() throws Exception {
    login("t1");
    File video = file("clip.mp4", new byte[2048]);
    // The rotation of 90 swaps width and height, so the body reports 360 × 640. The duration of
    // 2500 ms becomes 2 seconds, rounded down.
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
    ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    call("ChatServiceModule.send", "{\"msgUuid\":\"v1\",\"toUid\":\"u2\",\"msgType\":\"video\",\"msgBody\":{\"url\":\""
        + video.getPath() + "\"}}");
    JsonObject body = JsonParser.parseString(lastSent().get("msgBody").getAsString()).getAsJsonObject();
    // The screenshot upload comes from the registered frame and starts with 0xFF, as a JPEG does.
    assertEquals(360, body.get("width").getAsInt());
    assertEquals(640, body.get("height").getAsInt());
    assertEquals(2, body.get("duration").getAsInt());
    assertEquals(2048, download(body.get("url").getAsString()).length);
    assertEquals((byte) 0xFF, download(body.get("screenshotUrl").getAsString())[0]);

    File audio = file("say.aac", new byte[100]);
    // 61500 ms gives a duration of 61. size is the file's 100 bytes.
    ShadowMediaMetadataRetriever.addMetadata(audio.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
    call("ChatServiceModule.send", "{\"msgUuid\":\"a1\",\"toUid\":\"u2\",\"msgType\":\"audio\",\"msgBody\":{\"url\":\""
        + audio.getPath() + "\"}}");
    body = JsonParser.parseString(lastSent().get("msgBody").getAsString()).getAsJsonObject();
    assertEquals(61, body.get("duration").getAsInt());
    assertEquals(100, body.get("size").getAsInt());
  }

  @Test
  public void aVideoWithoutMetadataIsReportedOnce() throws Exception {
    loggedOut = true;
    // The list tolerates being filled from any thread. After the first error the test waits and
    // idles again, so a second report would be counted.
    List<Exception> errors = new CopyOnWriteArrayList<>();
    FileUtil.getVideoInformation(RuntimeEnvironment.getApplication(), null, file("bare.mp4", new byte[64]).getPath(),
        new FileUtil.GetVideoInformationListener() {
          @Override
          public void onVideoInfo(Map<String, Object> videoInfo) {
          }

          @Override
          public void onError(Exception e) {
            errors.add(e);
          }
        });
    waitFor(() -> !errors.isEmpty());
    Thread.sleep(200);
    JsHost.idle();
    assertEquals(1, errors.size());
  }

  @Test
  public void aMissingFileRejects() {
    login("t1");
    for (String type : new String[] {"image", "video", "audio", "file"}) {
      // Each of the four types rejects for a path that does not exist.
      JsHost.Result r = send(type, dir + "/none." + type, "x");
      assertFalse(type + r.json(), r.resolved);
    }
    // No frame of the uri the pushed chat messages use reaches the server.
    assertEquals(0, frames(26214401));
  }

  @Test
  public void notificationTapReachesTheListener() throws Exception {
    login("t1");
    call("ChatServiceModule.startListener");
    // The second notification is from u1, the logged-in user, and is not shown. Tapping the first
    // fires its content intent, emits the clicked event with its chatId and removes the
    // notification.
    call("ChatServiceModule.createNewMessageNotification", "{\"title\":\"Bob\",\"subtitle\":\"hi\",\"chatId\":\"u1_u2\","
        + "\"fromUid\":\"u2\",\"channel\":1000,\"extension\":\"e\"}");
    call("ChatServiceModule.createNewMessageNotification", "{\"title\":\"me\",\"subtitle\":\"hi\",\"chatId\":\"u1_u2\","
        + "\"fromUid\":\"u1\",\"channel\":1000,\"extension\":\"e\"}");
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> shown = shadowOf(manager).getAllNotifications();
    assertEquals(1, shown.size());
    assertEquals("Bob", shadowOf(shown.get(0)).getContentTitle());
    shown.get(0).contentIntent.send();
    JsHost.Event event = host.awaitEvent("ChatService_EventNewMsgNotificationClicked", 5000);
    assertNotNull(event);
    assertTrue((String) event.data, ((String) event.data).contains("\"chatId\":\"u1_u2\""));
    assertEquals(0, shadowOf(manager).getAllNotifications().size());
  }

  @Test
  public void eachNotificationTapCarriesItsOwnChat() throws Exception {
    login("t1");
    call("ChatServiceModule.startListener");
    call("ChatServiceModule.createNewMessageNotification", "{\"title\":\"Bob\",\"subtitle\":\"hi\",\"chatId\":\"u1_u2\","
        + "\"fromUid\":\"u2\",\"channel\":1000,\"extension\":\"e\"}");
    call("ChatServiceModule.createNewMessageNotification", "{\"title\":\"Cy\",\"subtitle\":\"yo\",\"chatId\":\"u1_u3\","
        + "\"fromUid\":\"u3\",\"channel\":1000,\"extension\":\"e\"}");
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Only Bob's notification is tapped. The event must name u1_u2, not u1_u3 from the
    // notification created last, so the two taps must not share one chat.
    for (Notification shown : shadowOf(manager).getAllNotifications()) {
      if ("Bob".equals(shadowOf(shown).getContentTitle())) shown.contentIntent.send();
    }
    JsHost.Event event = host.awaitEvent("ChatService_EventNewMsgNotificationClicked", 5000);
    assertTrue((String) event.data, ((String) event.data).contains("\"chatId\":\"u1_u2\""));
  }

  @Test
  public void videoDownloadIsCachedUnderTheUrlKey() throws Exception {
    // The file is uploaded through send, then downloaded by its URL. It lands at
    // <cacheDir>/<key>.mp4, where key is what getVideoHashKeyByUrl returns.
    login("t1");
    send("file", file("movie.mp4", "frames".getBytes()).getPath(), "d1");
    String url = JsonParser.parseString(lastSent().get("msgBody").getAsString()).getAsJsonObject().get("url").getAsString();
    String key = (String) call("ChatServiceModule.getVideoHashKeyByUrl", "\"" + url + "\"").value;
    String path = (String) call("ChatServiceModule.downloadVideo", "\"" + url + "\"").value;
    assertEquals(new File(dir, key + ".mp4").getPath(), path);
    assertEquals("frames", new String(Files.readAllBytes(new File(path).toPath())));
    // The last progress event of the download reads 100.0.
    assertEquals(100.0, host.events().get(host.events().size() - 1).data);
    // Overwriting the cached file shows that the second download returns the cached path without
    // fetching again.
    Files.write(new File(path).toPath(), "cached".getBytes());
    assertEquals(path, call("ChatServiceModule.downloadVideo", "\"" + url + "\"").value);
    assertEquals("cached", new String(Files.readAllBytes(new File(path).toPath())));
  }

  @Test
  public void videoDownloadFallsBackToTheUrlOnAnErrorStatusOrAnUnwritableCache() throws Exception {
    login("t1");
    // A URL the server does not have: the call resolves to the URL itself and leaves no cache
    // file.
    String url = server.httpUrl() + "/files/none";
    String key = (String) call("ChatServiceModule.getVideoHashKeyByUrl", "\"" + url + "\"").value;
    assertEquals(url, call("ChatServiceModule.downloadVideo", "\"" + url + "\"").value);
    assertFalse(new File(dir, key + ".mp4").exists());
    // A file in the cache directory's place: the cache file can't be created.
    File moved = new File(dir.getParent(), "cache-moved");
    // The cache directory is swapped for a plain file of the same name. The finally block restores
    // it even if the assertion fails, since later steps and tests depend on it.
    assertTrue(dir.renameTo(moved) && dir.createNewFile());
    try {
      assertEquals(url, call("ChatServiceModule.downloadVideo", "\"" + url + "\"").value);
    } finally {
      assertTrue(dir.delete() && moved.renameTo(dir));
    }
  }

  @Test
  public void aDroppedConnectionIsRetriedAfterTheBackOff() throws Exception {
    // A frame of uri 19660803 has already gone out once for this connection.
    login("t1");
    call("ChatServiceModule.startListener");
    server.stop();
    assertNotNull(host.awaitEvent("ChatService_EventWsDisconnected", 5000));
    server.start(port);
    Thread.sleep(300);
    // No reconnect within 300 ms of real time while the looper is not advanced. 2 s of looper time
    // release the back-off, and the second connection raises the count to 2.
    assertEquals(0, count("ChatService_EventWsConnected"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotNull(host.awaitEvent("ChatService_EventWsConnected", 5000));
    assertEquals(2, frames(19660803));
  }

  @Test
  public void aDropAfterAReconnectIsRetriedAfterTheFirstBackOff() throws Exception {
    login("t1");
    call("ChatServiceModule.startListener");
    // Two drop-and-reconnect rounds must each recover within 2 s of looper time, so the delay
    // before retrying after a successful reconnect is the first one again.
    for (int i = 1; i <= 2; i++) {
      int drops = i;
      server.stop();
      waitFor(() -> count("ChatService_EventWsDisconnected") == drops);
      server.start(port);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      waitFor(() -> count("ChatService_EventWsConnected") == drops);
    }
  }

  @Test
  public void framesParseByUri() {
    // An image message parses to its fixed placeholder text. An unknown uri and text that is not
    // JSON both parse to null.
    PChatSendReq msg = (PChatSendReq) ProtocolParser.parse("{\"uri\":26214401,\"msgType\":\"image\",\"msgBody\":\"{}\"}");
    assertEquals("[图片]", MessageParser.parseMessageContent(msg));
    assertNull(ProtocolParser.parse("{\"uri\":12}"));
    assertNull(ProtocolParser.parse("not json"));
  }
}
