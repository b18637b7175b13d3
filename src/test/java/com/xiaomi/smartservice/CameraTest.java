/*
 * Robolectric tests of the camera and QR-scan path. CameraModule starts ImageVideoCaptureActivity
 * or QrScanActivity for a result, MainActivity hands the result back, and the module settles the
 * JS promise with a map of file facts. Other tests feed QrCodeAnalyzer mocked YUV frames built
 * from ZXing matrices, check where ScanResultImageView places its result dots, and run
 * YuvToRgbConverter and CameraImageUtil on small hand-made images. Native graphics mode makes
 * bitmaps really encode, decode and draw. Promise outcomes collect in settled, which the helpers
 * poll while idling the host.
 */
package com.xiaomi.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.view.View;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.facebook.react.bridge.PromiseImpl;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xiaomi.smartservice.camera.ImageVideoCaptureActivity;
import com.xiaomi.smartservice.camera.QrScanActivity;
import com.xiaomi.smartservice.camera.ResultFragment;
import com.xiaomi.smartservice.camera.utils.CameraImageUtil;
import com.xiaomi.smartservice.camera.utils.QrCodeAnalyzer;
import com.xiaomi.smartservice.camera.utils.YuvToRgbConverter;
import com.xiaomi.smartservice.camera.widget.ScanResultImageView;
import com.xiaomi.smartservice.host.JsHost;
import com.xiaomi.smartservice.modules.CameraModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Camera and QR scan: XMCameraModule, its screens, QrCodeAnalyzer and the image helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
  private CameraModule module;
  private MainActivity main;
  /**
   * Each resolve or reject adds one entry: the resolved value made plain by JsHost.plain, or the
   * word rejected. result() expects exactly one entry.
   */
  private final List<Object> settled = new ArrayList<>();

  @Before
  public void setUp() {
    JsHost host = JsHost.start();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    host.setActivity(main);
    module = host.module("XMCameraModule");
  }

  private PromiseImpl promise() {
    return new PromiseImpl(v -> settled.add(JsHost.plain(v[0])), v -> settled.add("rejected"));
  }

  /** The screen the module started, checked against the request code. */
  private Intent started(int requestCode) {
    ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(requestCode, next.requestCode);
    return next.intent;
  }

  /** Hands a finished screen's result back to MainActivity, which forwards it to the module. */
  private Object result(Intent request, Activity screen) throws InterruptedException {
    // The screen must already have finished with a result. Its code and intent are then replayed
    // into MainActivity as if the system had returned them.
    assertTrue(screen.isFinishing());
    shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    // Waits up to about 3 s (300 rounds of 10 ms) for the promise to settle, idling the host each
    // round.
    for (int i = 0; i < 300 && settled.isEmpty(); i++) {
      JsHost.idle();
      Thread.sleep(10);
    }
    assertEquals(1, settled.size());
    return settled.get(0);
  }

  /**
   * Writes a w×h JPEG at quality 95, red on top and blue below from row h / 2. For odd h the blue
   * half gets the extra row: with h = 5, rows 0–1 are red and rows 2–4 are blue. The two colours
   * let the rotation test tell up from down.
   */
  private static File jpeg(String name, int w, int h) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    for (int y = h / 2; y < h; y++) {
      for (int x = 0; x < w; x++) bitmap.setPixel(x, y, Color.BLUE);
    }
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  private static ImageVideoCaptureActivity capture(Intent intent) {
    // Grants both permissions the capture screen uses before building it; the idle lets its
    // start-up work run.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    ImageVideoCaptureActivity activity = Robolectric.buildActivity(ImageVideoCaptureActivity.class, intent).setup().get();
    JsHost.idle();
    return activity;
  }

  @Test
  public void launchCameraPhotoDoneResolvesItsSizeAndBackDeletesIt() throws Exception {
    // Without the onlyRecordVideo extra the capture screen opens in photo-and-video mode, shown by
    // a plain RecordButton.
    module.launchCamera(promise());
    Intent request = started(CameraModule.REQ_CAPTURE_CODE);
    assertEquals(ImageVideoCaptureActivity.class.getName(), request.getComponent().getClassName());
    assertFalse(request.hasExtra("onlyRecordVideo"));
    ImageVideoCaptureActivity activity = capture(request);
    assertTrue(activity.findViewById(R.id.mRecordBtn) instanceof com.xiaomi.smartservice.camera.widget.RecordButton);

    // Back on the result deletes the capture and returns to the camera.
    File discarded = jpeg("discarded.jpg", 40, 20);
    activity.showCaptureResult(discarded, ResultFragment.ARG_TYPE_IMAGE);
    JsHost.idle();
    activity.findViewById(R.id.mPreviewBack).performClick();
    // Back pops the result fragment without waiting; the loop gives the back stack up to about 3 s
    // to empty before the file and the activity are checked.
    for (int i = 0; i < 300 && activity.getSupportFragmentManager().getBackStackEntryCount() > 0; i++) {
      Thread.sleep(10);
      JsHost.idle();
    }
    assertFalse(discarded.exists());
    assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    assertFalse(activity.isFinishing());

    // A second capture, accepted with Done, resolves with path, byte size, MIME type and pixel
    // size, all as strings: "40" and "20" for this image.
    File photo = jpeg("photo.jpg", 40, 20);
    activity.showCaptureResult(photo, ResultFragment.ARG_TYPE_IMAGE);
    JsHost.idle();
    activity.findViewById(R.id.mPreviewDone).performClick();
    Map<?, ?> map = (Map<?, ?>) result(request, activity);
    assertEquals(photo.getPath(), map.get("path"));
    assertEquals(String.valueOf(photo.length()), map.get("size"));
    assertEquals("image/jpeg", map.get("mimeType"));
    assertEquals("40", map.get("width"));
    assertEquals("20", map.get("height"));
  }

  @Test
  public void aPhotoThatCannotBeProcessedShowsAnError() throws Exception {
    // Calls CameraFragment's private onImageSaved by reflection with a three-byte file that no
    // image decoder accepts. The fragment must answer with a toast whose text starts with the
    // expected prefix, and the loop waits up to about 3 s for it.
    ImageVideoCaptureActivity activity = capture(new Intent(main, ImageVideoCaptureActivity.class));
    Object camera = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    File unreadable = new File(activity.getCacheDir(), "unreadable.jpg");
    try (FileOutputStream out = new FileOutputStream(unreadable)) {
      out.write(new byte[] {1, 2, 3});
    }
    java.lang.reflect.Method saved = com.xiaomi.smartservice.camera.CameraFragment.class
        .getDeclaredMethod("onImageSaved", android.content.Context.class, File.class);
    saved.setAccessible(true);
    saved.invoke(camera, activity, unreadable);
    for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
      Thread.sleep(10);
      JsHost.idle();
    }
    assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("拍照出错"));
  }

  @Test
  public void recordVideoOpensTheRecorderAndResolvesTheVideoInfo() throws Exception {
    // recordVideo sets onlyRecordVideo, and the screen then shows the VideoRecordButton instead.
    module.recordVideo(promise());
    Intent request = started(CameraModule.REQ_CAPTURE_CODE);
    assertTrue(request.getBooleanExtra("onlyRecordVideo", false));
    ImageVideoCaptureActivity activity = capture(request);
    assertTrue(activity.findViewById(R.id.mRecordBtn) instanceof com.xiaomi.smartservice.camera.widget.VideoRecordButton);

    File video = new File(activity.getCacheDir(), "video-1.mp4");
    try (FileOutputStream out = new FileOutputStream(video)) {
      out.write(new byte[1234]);
    }
    // The shadow retriever serves these values for this path only. The file holds 1234 zero bytes,
    // so size comes from the file itself, while width, duration and the thumbnail come from the
    // registered metadata and the frame at time 1.
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    activity.showCaptureResult(video, ResultFragment.ARG_TYPE_VIDEO);
    JsHost.idle();
    activity.findViewById(R.id.mPreviewDone).performClick();
    Map<?, ?> map = (Map<?, ?>) result(request, activity);
    assertEquals("1234", map.get("size"));
    assertEquals("video/mp4", map.get("mimeType"));
    assertEquals("640", map.get("width"));
    assertEquals("3000", map.get("duration"));
    // The thumbnail is written to a file of its own, whose path is returned in the map.
    assertTrue(new File((String) map.get("thumbnailPath")).exists());
  }

  @Test
  public void recordingStopsAtItsHundredSecondLimitAndATapStartsAnother() {
    ImageVideoCaptureActivity activity = capture(new Intent(main, ImageVideoCaptureActivity.class).putExtra("onlyRecordVideo", true));
    android.widget.TextView hint = activity.findViewById(R.id.mHintText);
    activity.findViewById(R.id.mRecordBtn).performClick();
    // Recording starts in video-only mode. 101 s of main-looper time passes the 100 s limit, after
    // which the hint is blank; a new tap restarts recording, and after 1.1 s the hint reads 1s.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(101));
    assertEquals("", hint.getText().toString());
    activity.findViewById(R.id.mRecordBtn).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    assertEquals("1s", hint.getText().toString());
  }

  @Test
  public void scanQrCodeBackResolvesEmptyAndCancelResolvesNull() throws Exception {
    module.scanQrCode(promise());
    Intent request = started(CameraModule.REQ_SCAN_QR_CODE);
    assertEquals(QrScanActivity.class.getName(), request.getComponent().getClassName());
    QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class, request).setup().get();
    // A cancel with no data resolves the promise with null, recorded as a single null entry.
    shadowOf(main).callOnActivityResult(CameraModule.REQ_SCAN_QR_CODE, Activity.RESULT_CANCELED, null);
    JsHost.idle();
    assertEquals(java.util.Collections.singletonList(null), settled);
    settled.clear();
    // A new promise, then the screen's own back button: that screen finishes with a result that
    // resolves to an empty string, not null.
    module.scanQrCode(promise());
    scan.findViewById(R.id.mBackBtn).performClick();
    assertEquals("", result(request, scan));
  }

  /** A camera frame (Y plane, then U and V at quarter size) of a black-on-white matrix. */
  private static ImageProxy frame(BitMatrix matrix) {
    // Luma is 0 for set (black) cells and 255 for the rest. Both chroma planes wrap the same
    // neutral 128 array of w*h/4 bytes with row stride w/2 and pixel stride 1, which is planar
    // 4:2:0 without padding. Each wrap gets its own buffer position.
    int w = matrix.getWidth(), h = matrix.getHeight();
    byte[] y = new byte[w * h];
    for (int i = 0; i < w * h; i++) y[i] = (byte) (matrix.get(i % w, i / w) ? 0 : 255);
    byte[] uv = new byte[w * h / 4];
    java.util.Arrays.fill(uv, (byte) 128);
    Image.Plane[] planes = {plane(y, w, 1), plane(uv, w / 2, 1), plane(uv, w / 2, 1)};
    // Mocks answer only format, size, planes and image info; any other call gets Mockito's
    // defaults (0, null, false).
    Image image = mock(Image.class);
    when(image.getWidth()).thenReturn(w);
    when(image.getHeight()).thenReturn(h);
    when(image.getPlanes()).thenReturn(planes);
    ImageProxy proxy = mock(ImageProxy.class);
    ImageInfo info = mock(ImageInfo.class);
    when(proxy.getFormat()).thenReturn(ImageFormat.YUV_420_888);
    when(proxy.getWidth()).thenReturn(w);
    when(proxy.getHeight()).thenReturn(h);
    when(proxy.getImage()).thenReturn(image);
    when(proxy.getImageInfo()).thenReturn(info);
    return proxy;
  }

  private static Image.Plane plane(byte[] bytes, int rowStride, int pixelStride) {
    Image.Plane plane = mock(Image.Plane.class);
    when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(bytes));
    when(plane.getRowStride()).thenReturn(rowStride);
    when(plane.getPixelStride()).thenReturn(pixelStride);
    return plane;
  }

  @Test
  public void qrCodeAnalyzerDecodesTwoCodesOnceAndATapPicksOne() throws Exception {
    QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
    // Two 160×160 codes are pasted side by side into one 320×160 matrix, so a single frame holds
    // both, the first on the left.
    BitMatrix one = new QRCodeWriter().encode("https://example.org/a", BarcodeFormat.QR_CODE, 160, 160);
    BitMatrix two = new QRCodeWriter().encode("second", BarcodeFormat.QR_CODE, 160, 160);
    BitMatrix both = new BitMatrix(320, 160);
    for (int x = 0; x < 160; x++) {
      for (int y = 0; y < 160; y++) {
        if (one.get(x, y)) both.set(x, y);
        if (two.get(x, y)) both.set(x + 160, y);
      }
    }
    List<Result[]> found = new ArrayList<>();
    List<Bitmap> frames = new ArrayList<>();
    // The callback gets the frame bitmap, the decoded results and whether they were found only
    // after turning the frame; here they are found unturned.
    QrCodeAnalyzer analyzer = new QrCodeAnalyzer(scan, (bitmap, results, rotated) -> {
      assertFalse(rotated);
      frames.add(bitmap);
      found.add(results);
      return kotlin.Unit.INSTANCE;
    });
    ImageProxy first = frame(both);
    analyzer.analyze(first);
    // The analyzer closes the frame itself, found or not, so CameraX can deliver the next one.
    verify(first).close();
    assertEquals(1, found.size());
    assertEquals(2, found.get(0).length);
    assertEquals(320, frames.get(0).getWidth());

    // Later frames are dropped once something was found.
    ImageProxy later = frame(one);
    analyzer.analyze(later);
    verify(later).close();
    assertEquals(1, found.size());

    // Several codes: each shows a dot near its code, and a tap on it picks that text.
    ScanResultImageView view = scan.findViewById(R.id.mImageView);
    // setResultPoints takes the frame height to map code points into the view. The loop starts at
    // child 1 because the dots follow the view's first child.
    view.setResultPoints(found.get(0), false, frames.get(0).getHeight());
    view.show(frames.get(0));
    List<String> picked = new ArrayList<>();
    view.setOnResultSelectedListener(text -> {
      picked.add(text);
      return kotlin.Unit.INSTANCE;
    });
    for (int i = 1; i < view.getChildCount(); i++) {
      View dot = view.getChildAt(i);
      dot.performClick();
      // A dot in the left half of the screen belongs to the first code, which sat in the left half
      // of the frame.
      boolean left = dot.getX() < scan.getResources().getDisplayMetrics().widthPixels / 2f;
      assertEquals(left ? "https://example.org/a" : "second", picked.get(picked.size() - 1));
    }
    assertEquals(2, picked.size());
  }

  @Test
  public void qrCodeAnalyzerClosesFramesItCannotUse() throws Exception {
    // An analyzer whose activity is already destroyed still closes the frame it receives.
    QrScanActivity gone = Robolectric.buildActivity(QrScanActivity.class).setup().destroy().get();
    ImageProxy late = frame(new QRCodeWriter().encode("late", BarcodeFormat.QR_CODE, 160, 160));
    new QrCodeAnalyzer(gone, (bitmap, results, rotated) -> kotlin.Unit.INSTANCE).analyze(late);
    verify(late).close();

    // A frame that gives no bitmap (here one of no size) is closed too.
    QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
    // A bare mock reports width and height 0 and no image, so no bitmap can be built from it.
    ImageProxy empty = mock(ImageProxy.class);
    when(empty.getFormat()).thenReturn(ImageFormat.YUV_420_888);
    new QrCodeAnalyzer(scan, (bitmap, results, rotated) -> kotlin.Unit.INSTANCE).analyze(empty);
    verify(empty).close();
  }

  @Test
  public void scanResultDotsSitOnTheirCodesInTheCroppedImage() {
    QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
    android.util.DisplayMetrics screen = android.content.res.Resources.getSystem().getDisplayMetrics();
    // A square frame as high as the screen is shown at full size, cut by this much on each side.
    int h = screen.heightPixels, cut = (h - screen.widthPixels) / 2;
    // True only on a portrait display. For example, a screen 480 wide and 800 high gives cut =
    // 160, so frame x = 190 shows at view x = 30.
    assertTrue(cut > 0);
    Bitmap square = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
    // A code at (cut + 30, 100) of the frame; found on the 90-degree retry, it is at (h - 100, cut + 30).
    for (boolean rotated : new boolean[] {false, true}) {
      // The turned point is given in the turned frame's coordinates. The view must map it back
      // through h before subtracting cut, so both cases land at (30, 100).
      com.google.zxing.ResultPoint at = rotated ? new com.google.zxing.ResultPoint(h - 100, cut + 30) : new com.google.zxing.ResultPoint(cut + 30, 100);
      ScanResultImageView view = new ScanResultImageView(scan);
      view.setResultPoints(new Result[] {new Result("a", null, new com.google.zxing.ResultPoint[] {at}, BarcodeFormat.QR_CODE)}, rotated, h);
      view.show(square);
      assertEquals(30f, view.getChildAt(1).getX(), 0.5f);
      assertEquals(100f, view.getChildAt(1).getY(), 0.5f);
    }
  }

  @Test
  public void yuvToRgbReadsStridedInterleavedPlanes() {
    // 4x2 frame, rows padded to 6 bytes, U and V interleaved (pixel stride 2) as many cameras give.
    byte[] y = {76, 76, (byte) 150, (byte) 150, 0, 0, 76, 76, (byte) 150, (byte) 150, 0, 0};
    byte[] vu = {(byte) 255, 85, 21, 44, 0, 0}; // red block then green block
    // The U plane is the VU array shifted by one byte, so both chroma planes read one interleaved
    // array with pixel stride 2, and each 2×2 block shares one V/U pair. Rows of 6 bytes carry 4
    // pixels, so the converter has to skip 2 padding bytes per row.
    Image.Plane[] planes = {plane(y, 6, 1), plane(java.util.Arrays.copyOfRange(vu, 1, 6), 6, 2), plane(vu, 6, 2)};
    Image image = mock(Image.class);
    when(image.getWidth()).thenReturn(4);
    when(image.getHeight()).thenReturn(2);
    when(image.getPlanes()).thenReturn(planes);
    Bitmap out = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    new YuvToRgbConverter(RuntimeEnvironment.getApplication()).yuvToRgb(image, out);
    for (int row = 0; row < 2; row++) {
      // Pixel 1 lies in the first two-pixel block and pixel 2 in the second, so each check reads a
      // different chroma pair on both rows.
      int red = out.getPixel(1, row), green = out.getPixel(2, row);
      assertTrue(Integer.toHexString(red), Color.red(red) > 240 && Color.green(red) < 15 && Color.blue(red) < 15);
      assertTrue(Integer.toHexString(green), Color.green(green) > 240 && Color.red(green) < 15 && Color.blue(green) < 15);
    }
  }

  @Test
  public void rotateAndCompressFlipsFrontShotsThenRotates() throws Exception {
    File source = jpeg("front.jpg", 40, 20); // red top, blue bottom
    // The arguments are the source file, a 90° turn, quality 90 and false. The source is kept, and
    // a new file named with the compressed- prefix is written.
    File out = CameraImageUtil.INSTANCE.rotateAndCompress(RuntimeEnvironment.getApplication(), source, 90f, 90, false);
    assertTrue(source.exists());
    assertTrue(out.getName().startsWith("compressed-"));
    Bitmap bitmap = BitmapFactory.decodeFile(out.getPath());
    // Turning 40×20 by a quarter gives 20×40.
    assertEquals(20, bitmap.getWidth());
    assertEquals(40, bitmap.getHeight());
    // Flipped: blue on top; turned a quarter clockwise, the top ends on the right.
    assertEquals(255, Color.blue(bitmap.getPixel(15, 20)), 30);
    // Column 15 lies in the right half of the 20-pixel width and column 4 in the left, both at
    // mid-height; the tolerance of 30 allows for JPEG colour drift.
    assertEquals(255, Color.red(bitmap.getPixel(4, 20)), 30);
  }
}
