/*
 * Robolectric tests for the Update module's two-slot hot update of the JS bundle and for its APK
 * install path, all driven through a JS host. Bundle version codes and slot names live in the
 * JsBundleVersionCode shared preferences. setJsBundleVersion records the new code and picks the
 * slot not in use as the download target. restartApp then makes that slot current and reloads
 * React through the instance manager. Other tests check the unknown-sources permission gate, the
 * installer opened through the file provider, and the exit broadcast.
 */
package com.dorratec.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.xiaomi.smartservice.host.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;
    private JsHost host;
    /**
     * Preferences file shared with the Update module, holding the version code and the
     * CurJsBundlePath and DownloadJsBundlePath keys.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = JsHost.start();
        prefs = app.getSharedPreferences("JsBundleVersionCode", Context.MODE_PRIVATE);
    }

    @Test
    public void hotUpdateDownloadsUnzipsAndLoadsTheNewSlot() throws Exception {
        // JsHost.start built the instance manager: the packed bundle's code was stored.
        assertEquals(100260000, prefs.getInt("JsBundleVersionCode", 0));
        // The host's instance manager is replaced with a mock through reflection, so restartApp
        // can be checked without reloading a real bundle; the mock also keeps the bundle loader
        // the module sets on it.
        ReactNativeHost rnHost = ((ReactApplication) app).getReactNativeHost();
        ReactInstanceManager instanceManager = mock(ReactInstanceManager.class);
        Field managerField = ReactNativeHost.class.getDeclaredField("mReactInstanceManager");
        managerField.setAccessible(true);
        managerField.set(rnHost, instanceManager);

        // Builds an in-memory zip holding a single index.android.bundle entry, which the mock
        // server then serves as the download.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.android.bundle"));
            out.write("__d(function(){});".getBytes(StandardCharsets.UTF_8));
        }
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        server.start();
        try {
            String docs = (String) host.<BaseJavaModule>module("RNFSManager").getConstants().get("RNFSDocumentDirectoryPath");
            Map<?, ?> constants = host.<BaseJavaModule>module("Update").getConstants();
            // Unzips into whichever slot is not current, matching setJsBundleVersion's choice.
            // When the current slot is anything other than a, this picks a, which is the path
            // asserted after the restart.
            String slot = "a".equals(constants.get("curJsBundlePath")) ? "b" : "a";
            // Calls RNFS's download with the JSON options JS would send: begin and progress
            // callbacks are off, and the file lands in the documents directory.
            JsHost.Result download = host.call("RNFSManager.downloadFile", "{\"fromUrl\":\"" + server.url("/bundle.zip")
                    + "\",\"toFile\":\"" + docs + "/bundle.zip\",\"jobId\":1,\"headers\":{},\"progressInterval\":0,"
                    + "\"progressDivider\":0,\"readTimeout\":5000,\"connectionTimeout\":5000,"
                    + "\"hasBeginCallback\":false,\"hasProgressCallback\":false}");
            // Numbers cross the bridge as doubles, so the 200 status is compared as 200.0.
            assertEquals(200.0, ((Map<?, ?>) download.value).get("statusCode"));
            JsHost.Result unzip = host.call("RNZipArchive.unzip", "\"" + docs + "/bundle.zip\"", "\"" + docs + "/" + slot + "\"", "\"UTF-8\"");
            assertTrue(unzip.json(), unzip.resolved);
        } finally {
            server.shutdown();
        }
        // Setting 100270000, after the stored 100260000, records the download slot, and restartApp
        // then switches to it.
        host.call("Update.setJsBundleVersion", "100270000");
        host.call("Update.restartApp");

        // Expected path of the bundle that was unzipped into slot a under the files directory.
        String bundle = app.getFilesDir().getAbsolutePath() + "/a/index.android.bundle";
        Field loaderField = ReactInstanceManager.class.getDeclaredField("mBundleLoader");
        loaderField.setAccessible(true);
        JSBundleLoader loader = (JSBundleLoader) loaderField.get(instanceManager);
        // The test expects loadScript to return the bundle path the loader was built with, which
        // shows which slot restartApp chose.
        assertEquals(bundle, loader.loadScript(mock(JSBundleLoaderDelegate.class)));
        verify(instanceManager).recreateReactContextInBackground();
        assertEquals("a", prefs.getString("CurJsBundlePath", null));
        // The restart consumes the download slot: it becomes CurJsBundlePath and
        // DownloadJsBundlePath is removed.
        assertFalse(prefs.contains("DownloadJsBundlePath"));
        // getJsBundleVersion returns the newly set code, again as a double after crossing the
        // bridge.
        assertEquals(100270000.0, host.call("Update.getJsBundleVersion").value);
    }

    @Test
    public void setJsBundleVersionDownloadsIntoTheOtherSlot() {
        // With CurJsBundlePath unset, the download slot is a. Once CurJsBundlePath is a, the next
        // call picks b, and the stored code becomes the latest one, 100280000.
        host.call("Update.setJsBundleVersion", "100270000");
        assertEquals("a", prefs.getString("DownloadJsBundlePath", null));
        prefs.edit().putString("CurJsBundlePath", "a").commit();
        host.call("Update.setJsBundleVersion", "100280000");
        assertEquals("b", prefs.getString("DownloadJsBundlePath", null));
        assertEquals(100280000, prefs.getInt("JsBundleVersionCode", 0));
    }

    @Test
    public void installAppOpensTheInstallerThroughTheFileProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.setActivity(activity);
        // canRequestPackageInstalls drives checkHasInstallUnknownSourcePermission, so the check
        // returns true here.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, host.call("Update.checkHasInstallUnknownSourcePermission").value);
        String apk = new File(app.getFilesDir(), "update.apk").getAbsolutePath();

        // With nothing registered to handle the install intent, installApp shows a failure toast
        // instead of starting an activity.
        host.call("Update.installApp", "\"" + apk + "\"");
        assertEquals("安装更新失败！", ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallStart";
        // Registers an installer for the exact content URI and APK type the module builds, so the
        // second installApp call can resolve it. The URI maps update.apk in the files directory
        // through the app's file provider.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view.setDataAndType(
                android.net.Uri.parse("content://com.xiaomi.smartservice.provider/files/update.apk"),
                "application/vnd.android.package-archive"), installer);
        host.call("Update.installApp", "\"" + apk + "\"");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals("content://com.xiaomi.smartservice.provider/files/update.apk", started.getDataString());
        // The installer must be granted read access to the content URI, because it cannot open the
        // app's private file otherwise.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installAppAsksForTheUnknownSourcesPermissionFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.setActivity(activity);
        // Without install permission, installApp opens the unknown-sources settings page for this
        // package for a result instead of starting the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, host.call("Update.checkHasInstallUnknownSourcePermission").value);

        host.call("Update.installApp", "\"" + new File(app.getFilesDir(), "update.apk") + "\"");
        var request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppUpdateModule.REQ_CODE_INSTALL_UNKNOWN_SOURCE_APP, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
        assertEquals("package:com.xiaomi.smartservice", request.intent.getDataString());
        // The installer is not started: the only start recorded is the settings screen.
        assertEquals(request.intent, shadowOf(app).getNextStartedActivity());
        // A second poll returning null confirms that nothing else was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void killAppBroadcastsTheExitEvent() {
        host.call("Update.killApp");
        // EVENT_EXIT_APP is expected as the first broadcast after killApp.
        assertEquals(AppUpdateModule.EVENT_EXIT_APP, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
