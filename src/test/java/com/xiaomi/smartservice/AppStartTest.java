/*
 * Robolectric tests of app start-up. They cover the privacy dialog on SplashActivity and what
 * agreeing or refusing does, and the choice between the packed JS bundle and a downloaded one,
 * made by a stored version code. They also check how the React Native HTTP client handles a 302
 * after a POST. The last test covers MainActivity passing a push message, a QR scan, a watermark
 * and an exit request through the JS modules driven by JsHost. Results are read from the shadow
 * application's queue of started activities, from the bundle SharedPreferences file and from
 * static fields of the modules.
 */
package com.xiaomi.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.rn.lib.onetrack.RNOneTrackModule;
import com.xiaomi.rn.mipush.MiPushModule;
import com.xiaomi.smartservice.host.JsHost;
import com.xiaomi.smartservice.modules.CameraModule;
import com.xiaomi.smartservice.utils.PolicyClickableSpan;
import com.xiaomi.smartservice.utils.PrivacySpUtil;
import com.xiaomi.smartservice.views.PrivacyDialog;
import com.xiaomi.smartservice.views.WaterMarkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file and key names the host uses to pick a bundle; the bundle tests
     * seed it, then read it back to see what the host wrote.
     */
    private final SharedPreferences bundlePrefs = app.getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE);
    /**
     * Version code of the bundle packed into the build; the bundle tests store one below and one
     * above it to take each branch.
     */
    private final int builtIn = BuildConfig.jsBundleVersionCode;

    /**
     * Pops the next intent the application started and names it by its component class, or by its
     * action when it has no component; null when nothing was started. Each call consumes one
     * entry, so the order of calls matters.
     */
    private String startedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void agreeStoresConsentInitsLibrariesAndStartsMain() {
        // Kept so the assertions can tell whether agreeing replaced the tracker instance or left
        // it alone.
        OneTrack before = RNOneTrackModule.getOneTrack();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no stored consent, setup() leaves the privacy dialog showing over the splash
        // screen.
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());

        // both titles are links; the first opens the user agreement
        TextView content = dialog.findViewById(R.id.dialog_content);
        // The dialog text carries its links as PolicyClickableSpan spans; clicking one starts a
        // VIEW intent on a web address rather than another screen of the app.
        PolicyClickableSpan[] spans = ((Spanned) content.getText()).getSpans(0, content.length(), PolicyClickableSpan.class);
        assertEquals(2, spans.length);
        spans[0].onClick(content);
        // Popping the link intent here means startedActivity() below sees the start caused by the
        // agree click, not this one.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().contains("user-agreement"));

        // One click must do all four things checked next: store consent, start MainActivity,
        // create a new tracker and finish the splash screen.
        dialog.findViewById(R.id.dialog_agree_btn).performClick();
        assertTrue(PrivacySpUtil.hasAgreePrivacyPolicy(app));
        assertEquals(MainActivity.class.getName(), startedActivity());
        assertNotNull(RNOneTrackModule.getOneTrack());
        assertNotSame(before, RNOneTrackModule.getOneTrack());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disagreeTwiceFinishesWithoutConsent() {
        OneTrack before = RNOneTrackModule.getOneTrack();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first refusal closes nothing: the dialog stays open and switches its title to the
        // personal-information text.
        dialog.findViewById(R.id.dialog_disagree_btn).performClick();
        assertFalse(splash.isFinishing());
        assertEquals(app.getString(R.string.privacy_personal_info_collection),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // Only the second refusal finishes the splash, with no consent stored, nothing started and
        // the tracker left as it was.
        dialog.findViewById(R.id.dialog_disagree_btn).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(PrivacySpUtil.hasAgreePrivacyPolicy(app));
        assertNull(startedActivity());
        assertSame(before, RNOneTrackModule.getOneTrack());
    }

    @Test
    public void storedConsentStartsMainAtOnce() {
        // Consent stored before start-up skips the dialog entirely and goes straight to
        // MainActivity.
        PrivacySpUtil.setHasAgreePrivacyPolicy(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), startedActivity());
        assertTrue(splash.isFinishing());
    }

    /**
     * Calls the host's protected getJSBundleFile by reflection, as React Native does when loading.
     * A null result means the bundle packed in the APK is used; otherwise the result is the path
     * of a bundle file on disk.
     */
    private String bundleFile() throws Exception {
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        Method method = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
        method.setAccessible(true);
        return (String) method.invoke(host);
    }

    @Test
    public void storedCodeNotAboveBuiltInUsesPackedBundle() throws Exception {
        // Stored code below the built-in one: the downloaded file is ignored even though it
        // exists, the host returns null and writes the built-in code back over the stored one.
        bundlePrefs.edit().putInt("JsBundleVersionCode", builtIn - 1).putString("DownloadJsBundlePath", "a").commit();
        new File(app.getFilesDir(), "a").mkdirs();
        new File(app.getFilesDir(), "a/index.android.bundle").createNewFile();
        assertNull(bundleFile());
        assertEquals(builtIn, bundlePrefs.getInt("JsBundleVersionCode", 0));
    }

    @Test
    public void higherStoredCodeUsesDownloadedBundleOnlyIfPresent() throws Exception {
        // Higher stored code, with a download path set but no file there: the host returns null
        // and leaves both paths as they were.
        bundlePrefs.edit().putInt("JsBundleVersionCode", builtIn + 1).putString("CurJsBundlePath", "b")
                .putString("DownloadJsBundlePath", "a").commit();
        assertNull(bundleFile());
        assertEquals("a", bundlePrefs.getString("DownloadJsBundlePath", null));
        assertEquals("b", bundlePrefs.getString("CurJsBundlePath", null));

        // Once <filesDir>/a/index.android.bundle exists, the download is promoted. Its path
        // becomes the current path, the download key is removed and the higher code is kept.
        File bundle = new File(app.getFilesDir(), "a/index.android.bundle");
        bundle.getParentFile().mkdirs();
        bundle.createNewFile();
        assertEquals(bundle.getAbsolutePath(), bundleFile());
        assertEquals("a", bundlePrefs.getString("CurJsBundlePath", null));
        assertFalse(bundlePrefs.contains("DownloadJsBundlePath"));
        assertEquals(builtIn + 1, bundlePrefs.getInt("JsBundleVersionCode", 0));
    }

    @Test
    public void reactClientKeepsPostBodyAcross302() throws Exception {
        // The first response redirects the POST with 302. OkHttp's default redirect handling would
        // resend it as a GET without a body, so this checks that the provider's client keeps the
        // method and the body.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/moved"));
            server.enqueue(new MockResponse().setBody("ok"));
            Request request = new Request.Builder().url(server.url("/form"))
                    .post(RequestBody.create("a=1", MediaType.get("text/plain"))).build();
            assertEquals("ok", OkHttpClientProvider.createClient(app).newCall(request).execute().body().string());
            // Drops the first recorded request, so the next take returns the redirected one.
            server.takeRequest();
            RecordedRequest moved = server.takeRequest();
            assertEquals("/moved", moved.getPath());
            assertEquals("POST", moved.getMethod());
            assertEquals("a=1", moved.getBody().readUtf8());
        }
    }

    @Test
    public void mainActivityHandsOnPushCameraWatermarkAndExit() {
        JsHost host = JsHost.start();
        MiPushMessage message = new MiPushMessage();
        message.setContent("hello");
        // The push message travels in the launch intent under the MiPushMessage extra. The clicked
        // event is awaited only after the MiPush module is fetched and emitImPushMessages has run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("MiPushMessage", message)).setup();
        MainActivity main = controller.get();
        host.setActivity(main);
        assertTrue(MiPushModule.isAppStarted);
        host.module("MiPush");
        MiPushModule.emitImPushMessages();
        assertEquals("hello", ((Map<?, ?>) host.awaitEvent("on_notification_clicked", 1000).data).get("content"));

        // A one-slot array lets the resolve lambda hand its value out. The scan screen's result
        // intent carries the text under the data extra, which resolves the promise.
        Object[] qr = new Object[1];
        ((CameraModule) host.module("XMCameraModule")).scanQrCode(new PromiseImpl(v -> qr[0] = v[0], null));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "QR-1"));
        assertEquals("QR-1", qr[0]);

        // Arguments go as JSON text, hence the quoted string. idle() lets the queued call run
        // before the view tree is inspected, and the watermark must be the last child of the
        // content view.
        host.call("WaterMarkModule.addWaterMarkView", "\"u-42\"");
        JsHost.idle();
        ViewGroup content = main.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof WaterMarkView);
        assertEquals("u-42", WaterMarkView.TEXT);

        // killApp finishes MainActivity. Running the rest of its lifecycle to destroy must clear
        // MiPushModule.isAppStarted, which setup had set.
        host.call("Update.killApp");
        JsHost.idle();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(MiPushModule.isAppStarted);
    }
}
