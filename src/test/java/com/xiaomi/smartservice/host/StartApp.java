package com.xiaomi.smartservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.smartservice.MainActivity;
import com.xiaomi.smartservice.R;
import com.xiaomi.smartservice.SplashActivity;
import com.xiaomi.smartservice.im.server.ImServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start command: boots the real MainApplication, launches SplashActivity, agrees to the
 * privacy dialog, starts MainActivity, then runs the JS calls of a calls file (system property
 * {@code calls}, default examples/calls.txt) and prints each settle value and each event emitted
 * to JS as JSON. Robolectric's native graphics run, so the images that calls write hold real
 * pixels. The IM server stand-in runs on a free loopback port for the calls, with the users u1
 * (service token t1) and u2 (t2); NetworkModule pings localhost with this machine's ping.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void startAndRunCalls() throws Exception {
    ImServer imServer = new ImServer();
    imServer.addUser("u1", "t1", "Alice", "13800000001", null);
    imServer.addUser("u2", "t2", "Bob", "13800000002", null);
    imServer.start(0);
    System.setProperty("smartservice.im.httpHost", imServer.httpUrl());
    System.setProperty("smartservice.im.wsHost", imServer.wsUrl());
    System.setProperty("smartservice.pingCommand", System.getProperty("smartservice.pingCommand", "ping"));
    System.setProperty("smartservice.pingHost", System.getProperty("smartservice.pingHost", "localhost"));

    Application app = RuntimeEnvironment.getApplication();
    JsHost host = JsHost.start();

    Robolectric.buildActivity(SplashActivity.class).setup();
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_agree_btn).performClick();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    host.setActivity(Robolectric.buildActivity(MainActivity.class, started).setup().get());
    System.out.println("started " + started.getComponent().getClassName());

    Path calls = Paths.get(System.getProperty("calls", "examples/calls.txt"));
    int seen = 0;
    for (String line : Files.readAllLines(calls)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      JsHost.Result result = host.callLine(line);
      for (JsHost.Event event : host.events().subList(seen, host.events().size())) {
        System.out.println("event " + event.json());
      }
      seen = host.events().size();
      System.out.println("< " + result.json());
      assertTrue(line, result.settled);
    }
    imServer.stop();
  }
}
