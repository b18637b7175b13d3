/*
 * Runs the media bridge modules, the GIF view manager and the image compressor against a live
 * FragmentActivity with Robolectric's native graphics, so bitmaps are really encoded, decoded and
 * drawn. setUp starts a fresh host and binds a set-up activity; tests of the no-activity path swap
 * in a destroyed one. image() writes test pictures to the app cache dir. Results come back as
 * JsHost.Result (resolved flag, value, code, message) or as events from host.events(). Picture
 * selector calls invoke the module method with a PromiseImpl and then finish by calling the
 * selector config's result listener directly.
 */
package com.xiaomi.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;
import com.xiaomi.smartservice.compressor.ImageVideoCompressor;
import com.xiaomi.smartservice.events.WaterMarkEvent;
import com.xiaomi.smartservice.host.JsHost;
import com.xiaomi.smartservice.modules.PictureSelectorModule;
import com.xiaomi.smartservice.utils.GlideEngine;
import com.xiaomi.smartservice.views.GifImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Media jobs: watermark, upload, picture selector, GIF view, toast, compression. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
  /**
   * Used only by q to quote string arguments.
   */
  private static final Gson GSON = new Gson();
  private JsHost host;
  private FragmentActivity activity;
  private File dir;

  @Before
  public void setUp() {
    host = JsHost.start();
    activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    host.setActivity(activity);
    dir = RuntimeEnvironment.getApplication().getCacheDir();
  }

  /**
   * Turns a string into a JSON string literal, with quotes and escapes, the form host.call takes
   * for a string argument.
   */
  private static String q(String s) {
    return GSON.toJson(s);
  }

  /**
   * Writes a w by h image that is solid black, or random opaque pixels when noise is set, so that
   * lossy re-encoding clearly shrinks the file. The fixed seed makes the noise the same on every
   * run.
   */
  private File image(String name, int w, int h, boolean noise, Bitmap.CompressFormat format) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLACK);
    Random random = new Random(1);
    for (int y = 0; noise && y < h; y++) {
      // OR with 0xFF000000 forces full alpha, so each pixel is opaque.
      for (int x = 0; x < w; x++) bitmap.setPixel(x, y, 0xFF000000 | random.nextInt());
    }
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG ignores the quality argument; only JPEG uses the 90.
      bitmap.compress(format, 90, out);
    }
    return file;
  }

  @Test
  public void waterMarkDrawsTextOnANewJpeg() throws Exception {
    File source = image("photo.jpg", 200, 100, false, Bitmap.CompressFormat.JPEG);
    JsHost.Result r = host.call("WaterMarkModule.addWaterMarkToImage",
        "{\"imageUri\":\"file://" + source.getPath() + "\",\"waterMarkText\":\"WWWW\"}");
    assertTrue(r.json(), r.resolved);
    assertNotEquals(source.getPath(), r.value);
    Bitmap marked = BitmapFactory.decodeFile((String) r.value);
    assertEquals(200, marked.getWidth());
    int bright = 0;
    // Counts light pixels in the top-left region where the text lands on the black picture; the
    // probe at (150, 80) must stay black within 10.
    for (int y = 10; y < 45; y++) {
      for (int x = 10; x < 80; x++) if (Color.red(marked.getPixel(x, y)) > 128) bright++;
    }
    assertTrue("text pixels: " + bright, bright > 20);
    assertEquals(0, Color.red(marked.getPixel(150, 80)), 10);
  }

  @Test
  public void waterMarkWithoutALiveActivityResolvesTheSourcePath() throws Exception {
    File source = image("plain.jpg", 20, 20, false, Bitmap.CompressFormat.JPEG);
    // With a destroyed activity, the module resolves the unchanged source path and draws nothing.
    host.setActivity(Robolectric.buildActivity(FragmentActivity.class).setup().destroy().get());
    JsHost.Result r = host.call("WaterMarkModule.addWaterMarkToImage",
        "{\"imageUri\":\"" + source.getPath() + "\",\"waterMarkText\":\"a\"}");
    assertTrue(r.json(), r.resolved);
    assertEquals(source.getPath(), r.value);
  }

  @Test
  public void waterMarkRejectsEachBadInput() {
    // Cases in order: missing text, empty uri, missing file, and a directory in place of a file.
    // Each rejects with code error and its own message.
    String[][] cases = {
        {"{\"imageUri\":\"/x.jpg\"}", "缺少imageUri或waterMarkText参数！"},
        {"{\"imageUri\":\"\",\"waterMarkText\":\"a\"}", "imageUri或waterMarkText参数不能为空！"},
        {"{\"imageUri\":\"/no/such.jpg\",\"waterMarkText\":\"a\"}", "图片文件不存: /no/such.jpg"},
        {"{\"imageUri\":\"" + dir.getPath() + "\",\"waterMarkText\":\"a\"}", "imageUri不合法: " + dir.getPath()},
    };
    for (String[] c : cases) {
      JsHost.Result r = host.call("WaterMarkModule.addWaterMarkToImage", c[0]);
      assertFalse(r.json(), r.resolved);
      assertEquals("error", r.code);
      assertEquals(c[1], r.message);
    }
  }

  /**
   * Records the user id of the last WaterMarkEvent posted on the default bus.
   */
  public static class WaterMarkSubscriber {
    String userId;

    @Subscribe
    public void onEvent(WaterMarkEvent event) {
      userId = event.getUserId();
    }
  }

  @Test
  public void addWaterMarkViewPostsTheUserId() {
    WaterMarkSubscriber subscriber = new WaterMarkSubscriber();
    EventBus.getDefault().register(subscriber);
    try {
      // The id is checked right after the call, so the event is posted before the call returns.
      host.call("WaterMarkModule.addWaterMarkView", q("u42"));
      assertEquals("u42", subscriber.userId);
    } finally {
      EventBus.getDefault().unregister(subscriber);
    }
  }

  @Test
  public void uploadToFdsPutsTheFileAndReportsProgress() throws Exception {
    File file = new File(dir, "up.bin");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // 20000 zero bytes; that size is checked against the PUT body and the final progress total.
      out.write(new byte[20000]);
    }
    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
      server.start();
      JsHost.Result r = host.call("UploaderModule.uploadToFds",
          q(server.url("/bucket/up.bin").toString()), q("file:" + file.getPath()), q("image/jpeg"));
      assertTrue(r.json(), r.resolved);
      // The server's response body becomes the resolved value.
      assertEquals("{\"ok\":true}", r.value);
      RecordedRequest request = server.takeRequest();
      assertEquals("PUT", request.getMethod());
      assertEquals("image/jpeg", request.getHeader("Content-Type"));
      assertEquals(20000, request.getBodySize());
    }
    List<JsHost.Event> events = host.events();
    assertFalse(events.isEmpty());
    // The last event is the final progress report, keyed by the path exactly as passed in.
    Map<?, ?> last = (Map<?, ?>) events.get(events.size() - 1).data;
    assertEquals("OrderImageProgressListener", events.get(events.size() - 1).name);
    assertEquals("file:" + file.getPath(), last.get("key"));
    assertEquals(true, last.get("done"));
    assertEquals(20000.0, last.get("total"));
    assertEquals("100%", last.get("progressDesc"));

    // An empty URL rejects, and a bare path to a missing file rejects with that path in the
    // message.
    JsHost.Result empty = host.call("UploaderModule.uploadToFds", q(""), q(file.getPath()), q("image/jpeg"));
    assertFalse(empty.resolved);
    assertTrue(empty.message, empty.message.contains("should not be empty"));
    JsHost.Result missing = host.call("UploaderModule.uploadToFds", q("http://localhost/"), q("/no/such"), q("a/b"));
    assertFalse(missing.resolved);
    assertTrue(missing.message, missing.message.contains("/no/such is not exist"));
  }

  @Test
  public void compressImageReEncodesLargeImagesAtTheQuality() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File big = image("noise.png", 400, 400, true, Bitmap.CompressFormat.PNG);
    // Quality 10 and 90 on the same noisy 400 by 400 PNG: the lower quality gives the smaller
    // file, both are smaller than the source, and the width is kept.
    String low = ImageVideoCompressor.compressImage(context, big.getPath(), 10);
    String high = ImageVideoCompressor.compressImage(context, big.getPath(), 90);
    assertTrue(new File(low).length() < new File(high).length());
    assertTrue(new File(high).length() < big.length());
    assertEquals(400, BitmapFactory.decodeFile(low).getWidth());
    File small = image("small.png", 20, 20, false, Bitmap.CompressFormat.PNG);
    // The small black image comes back under its own path, not as a new file.
    assertEquals(small.getPath(), ImageVideoCompressor.compressImage(context, small.getPath(), 10));
  }

  @Test
  public void toastShowsTheTypeIconAndSkipsEmptyText() {
    // type and gravity come in as JSON numbers; the gravity reaches the toast unchanged, and the
    // type picks the icon checked by its first pixel.
    JsHost.Result r = host.call("NativeToastModule.show", "{\"type\":2,\"text\":\"网络连接出错\",\"gravity\":49}");
    assertTrue(r.resolved);
    Toast toast = ShadowToast.getLatestToast();
    assertEquals(49, toast.getGravity());
    View view = toast.getView();
    assertEquals("网络连接出错", ((TextView) view.findViewById(R.id.toast_content)).getText().toString());
    BitmapDrawable icon = (BitmapDrawable) ((ImageView) view.findViewById(R.id.toast_icon)).getDrawable();
    assertEquals(0xFFF44336, icon.getBitmap().getPixel(0, 0));

    int shown = ShadowToast.shownToastCount();
    // Empty text still resolves but shows no toast.
    assertTrue(host.call("NativeToastModule.show", "{\"text\":\"\"}").resolved);
    assertEquals(shown, ShadowToast.shownToastCount());
  }

  @Test
  public void gifViewReportsTopLoaded() throws Exception {
    File gif = new File(dir, "a.gif");
    // ImageIO writes a real 8 by 6 GIF that the view can decode.
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "gif", gif);
    ThemedReactContext context = new ThemedReactContext(host.context(), activity);
    GifImageView view = (GifImageView) host.viewManager("RCTGifImageView")
        .createView(7, context, new ReactStylesDiffMap(JavaOnlyMap.of("url", gif.getPath())), null, null);
    // The load runs off the test thread, so the event is awaited for up to 5 seconds.
    JsHost.Event event = host.awaitEvent("topLoaded", 5000);
    assertNotNull(event);
    assertEquals(view.getId(), event.target);
    // Width and height come back as doubles, with isGif true.
    assertEquals(JavaOnlyMap.of("width", 8.0, "height", 6.0, "isGif", true).toHashMap(), event.data);
  }

  @Test
  public void gifViewShowsOnlyTheLatestUrl() throws Exception {
    File first = new File(dir, "first.gif");
    File latest = new File(dir, "latest.gif");
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "gif", first);
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "gif", latest);
    ThemedReactContext context = new ThemedReactContext(host.context(), activity);
    ViewManager manager = host.viewManager("RCTGifImageView");
    GifImageView view = (GifImageView) manager.createView(7, context,
        new ReactStylesDiffMap(JavaOnlyMap.of("url", first.getPath())), null, null);
    // The url changes right after creation, so only the 4 by 3 image may report.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("url", latest.getPath())));
    assertNotNull(host.awaitEvent("topLoaded", 5000));
    // Idles for up to about a second, giving a stale load of the first url time to emit a second
    // event, which must not happen.
    for (int i = 0; i < 100 && host.events().size() < 2; i++) {
      JsHost.idle();
      Thread.sleep(10);
    }
    assertEquals(1, host.events().size());
    assertEquals(4.0, ((Map<?, ?>) host.events().get(0).data).get("width"));
    assertEquals(4, ((ImageView) view.findViewById(R.id.gif_image_view)).getDrawable().getIntrinsicWidth());
  }

  /** Starts one selector call, as JS would, and returns the selector's config and the settled values. */
  private SelectorConfig select(String method, JavaOnlyMap params, List<Object> settled, Class<?> screen) throws Exception {
    // The selector drops a call within 600 ms of the last; its clock outlives each test's.
    ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Resolved values pass through JsHost.plain into settled; any rejection is recorded as the
    // string rejected.
    Promise promise = new PromiseImpl(v -> settled.add(JsHost.plain(v[0])), v -> settled.add("rejected"));
    PictureSelectorModule module = host.module("PictureSelectorModule");
    // Invoked by reflection so one helper serves all three selector methods, each taking a
    // ReadableMap and a Promise.
    PictureSelectorModule.class.getMethod(method, com.facebook.react.bridge.ReadableMap.class, Promise.class)
        .invoke(module, params, promise);
    // The started activity shows which selector screen opened: the transparent one for the camera,
    // the supporter one for galleries.
    assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The selector keeps its config in a singleton, which is where tests find the result listener.
    return SelectorProviders.getInstance().getSelectorConfig();
  }

  /**
   * Builds a picked item with real path, size and dimensions, the shape the result listener gets.
   */
  private static LocalMedia media(String path, String mimeType, int w, int h) {
    LocalMedia media = LocalMedia.generateLocalMedia(path, mimeType);
    media.setRealPath(path);
    media.setWidth(w);
    media.setHeight(h);
    media.setSize(new File(path).length());
    return media;
  }

  @Test
  public void openCameraResolvesTheCompressedPhoto() throws Exception {
    File big = image("camera.png", 400, 400, true, Bitmap.CompressFormat.PNG);
    List<Object> settled = new ArrayList<>();
    SelectorConfig config = select("openCamera", JavaOnlyMap.of("compressQuality", 50), settled,
        PictureSelectorTransparentActivity.class);
    // A 400 by 400 noisy PNG with compressQuality 50 resolves to a .jpg path smaller than the
    // source.
    config.onResultCallListener.onResult(new ArrayList<>(Arrays.asList(media(big.getPath(), "image/png", 400, 400))));
    String path = (String) settled.get(0);
    assertTrue(path, path.endsWith(".jpg") && new File(path).length() < big.length());
  }

  @Test
  public void chooseImageResolvesPathsAndNullOnCancel() throws Exception {
    File a = image("a.png", 10, 10, false, Bitmap.CompressFormat.PNG);
    List<Object> settled = new ArrayList<>();
    SelectorConfig config = select("chooseImage", JavaOnlyMap.of("maxSelectCount", 3), settled,
        PictureSelectorSupporterActivity.class);
    // The gallery uses the shared Glide engine instance, and maxSelectCount becomes maxSelectNum.
    assertSame(GlideEngine.createGlideEngine(), config.imageEngine);
    assertEquals(3, config.maxSelectNum);
    config.onResultCallListener.onResult(new ArrayList<>(Arrays.asList(media(a.getPath(), "image/png", 10, 10))));
    // A pick resolves to the list of real paths.
    assertEquals(Arrays.asList(a.getPath()), settled.get(0));

    settled.clear();
    select("chooseImage", new JavaOnlyMap(), settled, PictureSelectorSupporterActivity.class)
        .onResultCallListener.onCancel();
    assertEquals(1, settled.size());
    assertNull(settled.get(0));
  }

  @Test
  public void chooseImageAndVideoResolvesMediaInfo() throws Exception {
    File a = image("b.jpg", 40, 30, false, Bitmap.CompressFormat.JPEG);
    List<Object> settled = new ArrayList<>();
    SelectorConfig config = select("chooseImageAndVideo", new JavaOnlyMap(), settled,
        PictureSelectorSupporterActivity.class);
    // With no params the file size cap is 50 MB: 50 × 1024 × 1024 = 52428800 bytes.
    assertEquals(50L * 1024 * 1024, config.selectMaxFileSize);
    config.onResultCallListener.onResult(new ArrayList<>(Arrays.asList(media(a.getPath(), "image/jpeg", 40, 30))));
    Map<?, ?> info = (Map<?, ?>) ((List<?>) settled.get(0)).get(0);
    // Each item becomes a map of strings, so size, width and height are turned into text.
    assertEquals(JavaOnlyMap.of("mimeType", "image/jpeg", "path", a.getPath(), "size", String.valueOf(a.length()),
        "width", "40", "height", "30").toHashMap(), info);
  }

  @Test
  public void selectorCallsWithoutALiveActivityReject() {
    // With a destroyed activity, each of the three methods rejects with E_ACTIVITY_DOES_NOT_EXIST.
    host.setActivity(Robolectric.buildActivity(FragmentActivity.class).setup().destroy().get());
    for (String method : new String[] {"openCamera", "chooseImage", "chooseImageAndVideo"}) {
      JsHost.Result r = host.call("PictureSelectorModule." + method, "{}");
      assertFalse(method + r.json(), r.resolved);
      assertEquals("E_ACTIVITY_DOES_NOT_EXIST", r.code);
    }
  }
}
