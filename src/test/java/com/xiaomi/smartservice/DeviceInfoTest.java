/*
 * Robolectric tests drive the app's bridge modules through JsHost.start() and host.call(name,
 * jsonArgs), checking each call's resolved value, settled flag or emitted events. Outside
 * dependencies are redirected with system properties: the gray-list download goes to a local
 * MockWebServer, and the reachability check runs a chosen ping command against a chosen host.
 * Installed packages, connectivity and the account list come from Robolectric shadows. The server
 * and the properties are set per test and undone in tearDown.
 */
package com.xiaomi.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.rn.lib.onetrack.RNOneTrackModule;
import com.xiaomi.smartservice.host.JsHost;
import com.xiaomi.smartservice.modules.ChannelsModule;
import com.xiaomi.smartservice.perf.StartupMarker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Robolectric's Application for this test; its files directory holds the fixture files, and
     * its package manager and connectivity shadows are changed per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.close();
        // Without clearing, a property set in one test would still point the next test at this
        // closed server or at a script that no longer exists.
        System.clearProperty("smartservice.grayListUrl");
        System.clearProperty("smartservice.pingCommand");
        System.clearProperty("smartservice.pingHost");
    }

    /**
     * Writes other.txt first, with a line shaped like a list entry, then the named entry. If a
     * reader took the first entry instead of the named one, perf#ignored would show up in the
     * results. Closing the ZipOutputStream also closes out.
     */
    private static void zip(OutputStream out, String name, String text) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("other.txt"));
            zip.write("perf#ignored\n".getBytes());
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("UTF-8"));
        }
    }

    private void serveGrayList(MockResponse response) {
        server.enqueue(response);
        System.setProperty("smartservice.grayListUrl", server.url("/list.zip").toString());
    }

    @Test
    public void grayListReportsStartupTimesForListedAccount() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The spaces around perf#u1 and the blank and space-only lines are expected to be dropped,
        // leaving exactly perf#u1 and other.
        zip(bytes, "SmartServiceUpgradeGrayList.txt", " perf#u1 \n\n  \nother\n");
        serveGrayList(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
        // PerfManager reads the account through the first Application of this JVM
        shadowOf(AccountManager.get(MainApplication.sContext)).addAccount(new Account("u1", "com.xiaomi"));
        JsHost host = JsHost.start();
        // init resolves before the startup marks; the event checked below is read from
        // RNOneTrackModule.getOneTrack().
        assertTrue(host.call("OneTrackModule.init", "{\"appId\":\"1\",\"channel\":\"main\"}").resolved);

        long before = System.currentTimeMillis();
        StartupMarker.getInstance().recordNativeLaunched();
        long after = System.currentTimeMillis();
        // The native mark falls at some time N between before and after, so a js_time of ts minus
        // N lies between 500 and 500 plus (after minus before). For example, with before 1000, N
        // 1001 and after 1002, ts is 1502 and js_time is 501.
        long ts = after + 500;
        assertTrue(host.call("PerfMarkerModule.markAppLaunched", "{\"ts\":\"" + ts + "\"}").resolved);

        JsHost.Result result = host.call("VersionModule.getUpgradeGrayList");
        assertEquals(Arrays.asList("perf#u1", "other"), result.value);
        // The request carries a ts query parameter, so only the path prefix is checked.
        assertTrue(server.takeRequest().getPath().startsWith("/list.zip?ts="));

        // Exactly one event is expected after these calls, and its properties hold the times as
        // Long values.
        List<OneTrack.Event> events = RNOneTrackModule.getOneTrack().getEvents();
        assertEquals(1, events.size());
        Map<String, Object> times = events.get(0).properties;
        long js = (Long) times.get("js_time");
        assertTrue(js >= 500 && js <= 500 + after - before);
        // start_time must equal native_time plus js_time exactly, with no rounding between them.
        assertEquals((Long) times.get("start_time"), Long.valueOf((Long) times.get("native_time") + js));
    }

    @Test
    public void grayListIsEmptyOn404() {
        serveGrayList(new MockResponse().setResponseCode(404));
        // A 404 yields an empty list rather than a failed call.
        assertEquals(Arrays.asList(), JsHost.start().call("VersionModule.getUpgradeGrayList").value);
    }

    @Test
    public void grayListErrorPageIsNotKeptAsTheList() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        zip(bytes, "SmartServiceUpgradeGrayList.txt", "other\n");
        // This 500 response is queued ahead of the zip, so the first call gets it and must return
        // an empty list. The second call gets the zip, which shows the HTML body was not kept as
        // the list.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>busy</html>"));
        serveGrayList(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
        JsHost host = JsHost.start();
        assertEquals(Arrays.asList(), host.call("VersionModule.getUpgradeGrayList").value);
        assertEquals(Arrays.asList("other"), host.call("VersionModule.getUpgradeGrayList").value);
    }

    @Test
    public void installedApplicationList() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        List<?> apps = (List<?>) JsHost.start().call("SettingsModule.getInstalledApplicationList").value;
        Map<String, Object> notes = null;
        // The list can hold other packages, so the entry is found by pkgName.
        for (Object item : apps) {
            if ("com.example.notes".equals(((Map<?, ?>) item).get("pkgName"))) notes = (Map<String, Object>) item;
        }
        assertNotNull(notes);
        assertEquals("Notes", notes.get("appName"));
        // versionCode arrives as the string "7", not a number.
        assertEquals("7", notes.get("versionCode"));
    }

    @Test
    public void networkSwitchAndChangeEvents() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        JsHost host = JsHost.start();
        System.setProperty("smartservice.pingCommand", "ping");
        // localhost is expected to reply. Names under .invalid are reserved and never resolve, so
        // the second check must report the network as unavailable.
        System.setProperty("smartservice.pingHost", "localhost");
        Map<?, ?> on = (Map<?, ?>) host.call("NetworkModule.checkNetworkAvailable").value;
        assertEquals(true, on.get("isNetworkSwitchTurnOn"));
        assertEquals(true, on.get("isNetworkAvailable"));
        System.setProperty("smartservice.pingHost", "no-such-host.invalid");
        assertEquals(false, ((Map<?, ?>) host.call("NetworkModule.checkNetworkAvailable").value).get("isNetworkAvailable"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // While the network switch is on, a connectivity broadcast must produce a status event
        // within one second.
        assertNotNull(host.awaitEvent("event_network_status_changed", 1000));

        // With no active network info, the module reports the switch as off.
        shadowOf(cm).setActiveNetworkInfo(null);
        Map<?, ?> off = (Map<?, ?>) host.call("NetworkModule.checkNetworkAvailable").value;
        assertEquals(false, off.get("isNetworkSwitchTurnOn"));
        assertEquals(false, off.get("isNetworkAvailable"));
        int seen = host.events().size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle() lets any pending broadcast work run, so an event sent late would still be counted
        // before the sizes are compared.
        JsHost.idle();
        assertEquals(seen, host.events().size());
    }

    @Test
    public void pingWithoutRepliesEndsAtItsDeadline() throws Exception {
        // A ping whose host never replies: it prints nothing until its -w deadline passes.
        File ping = new File(app.getFilesDir(), "ping");
        // The script sleeps for its fourth argument, then exits with status 0 having printed
        // nothing.
        Files.write(ping.toPath(), "#!/bin/sh\nsleep \"$4\"\n".getBytes());
        assertTrue(ping.setExecutable(true));
        System.setProperty("smartservice.pingCommand", ping.getPath());
        JsHost.Result r = JsHost.start().call("NetworkModule.checkNetworkAvailable");
        // settled shows the call finished rather than hanging; r.json() is shown if it did not. A
        // clean exit with no output must still count as unavailable.
        assertTrue(r.json(), r.settled);
        assertEquals(false, ((Map<?, ?>) r.value).get("isNetworkAvailable"));
    }

    @Test
    public void isFileExists() throws Exception {
        File file = new File(app.getFilesDir(), "photo.jpg");
        file.createNewFile();
        JsHost host = JsHost.start();
        assertEquals(true, host.call("PhoneModule.isFileExists", "\"" + file.getPath() + "\"").value);
        assertEquals(true, host.call("PhoneModule.isFileExists", "\"file://" + file.getPath() + "\"").value);
        // A directory counts as not existing, and so does an empty path.
        assertEquals(false, host.call("PhoneModule.isFileExists", "\"file://" + app.getFilesDir() + "\"").value);
        assertEquals(false, host.call("PhoneModule.isFileExists", "\"\"").value);
    }

    @Test
    public void apkEntryReaders() throws Exception {
        // The APK the build made and the app runs from holds the channel and ABI entries.
        JsHost host = JsHost.start();
        // "main" and "arm64-v8a" are the expected values when the build sets no channel or abi
        // property.
        assertEquals(System.getProperty("channel", "main"), ((ChannelsModule) host.module("ChannelsModule")).getConstants().get("CHANNEL_NAME"));
        assertEquals(System.getProperty("abi", "arm64-v8a"), host.call("VersionModule.getCpuArch").value);

        File apk = new File(app.getFilesDir(), "base.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            zip(out, "classes.dex", "");
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Once sourceDir points at an archive holding only other.txt and classes.dex, there is no
        // ABI entry, so getCpuArch resolves to null.
        assertNull(host.call("VersionModule.getCpuArch").value);
    }
}
