/*
 * Robolectric tests for the Identification module's startMegLive, which starts a liveness screen
 * for a result and settles a React promise from that result. Each test starts MainActivity,
 * invokes the call, feeds back a result where needed and checks which promise slot was filled. The
 * cases cover a liveness screen that finishes itself during setup, a cancelled result, a screen
 * that cannot be started and a call made with no activity at all.
 */
package com.calrorex.identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.PromiseImpl;
import com.megvii.livenesslib.LivenessActivity;
import com.xiaomi.smartservice.MainActivity;
import com.xiaomi.smartservice.host.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IdentificationTest {
    private JsHost host;
    private MainActivity activity;
    /**
     * Slot 0 receives the plain form of the resolved value and slot 1 the plain form of the
     * rejection, so each test reads the slot for the outcome it expects.
     */
    private final Object[] settled = new Object[2];

    @Before
    public void setUp() {
        host = JsHost.start();
    }

    /**
     * Starts MainActivity (its resume reaches the modules' context through React Native's instance
     * manager), calls startMegLive and returns the liveness screen's start request (the promise
     * waits for its result).
     */
    private ShadowActivity.IntentForResult startMegLive() {
        // MainActivity is set up before the module call so that a current activity exists to start
        // the screen from; noActivityRejects covers the opposite case.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdentificationModule module = host.module("Identification");
        module.startMegLive(new PromiseImpl(v -> settled[0] = JsHost.plain(v[0]), v -> settled[1] = JsHost.plain(v[0])));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startMegLiveEndsBehindTheRefusedLicence() {
        ShadowActivity.IntentForResult request = startMegLive();
        assertEquals(LivenessActivity.class.getName(), request.intent.getComponent().getClassName());

        // Building the liveness screen from the captured intent runs it as the module started it,
        // and the screen is already finishing once setup ends.
        LivenessActivity liveness = Robolectric.buildActivity(LivenessActivity.class, request.intent).setup().get();
        assertTrue(liveness.isFinishing());
        ShadowActivity shadow = shadowOf(liveness);
        // The liveness screen's own result code and data are passed back to MainActivity, and that
        // is what settles the promise.
        shadowOf(activity).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        // An empty map in the resolve slot means the finished screen's result was resolved with no
        // fields.
        assertEquals(Collections.emptyMap(), settled[0]);
    }

    @Test
    public void cancelRejects() {
        ShadowActivity.IntentForResult request = startMegLive();
        // An empty intent with RESULT_CANCELED is enough to send the promise to the reject slot.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("E_PICKER_CANCELLED", ((Map<?, ?>) settled[1]).get("code"));
    }

    /** System settings as an app sees them that has not been allowed to write them. */
    @Implements(Settings.System.class)
    public static class ShadowUnwritableSettings extends ShadowSettings.ShadowSystem {
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
            throw new SecurityException("WRITE_SETTINGS not granted");
        }
    }

    @Test
    @Config(shadows = ShadowUnwritableSettings.class)
    public void aLivenessScreenThatCannotStartRejects() {
        // checkActivities makes starting an unregistered activity fail, and removing
        // LivenessActivity from the package manager makes its start fail. The module then reports
        // a rejection rather than crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName(RuntimeEnvironment.getApplication(), LivenessActivity.class));
        // No result is fed back here, so the rejection must already be in place when the call
        // returns.
        startMegLive();
        assertEquals("E_FAILED_TO_SHOW_PICKER", ((Map<?, ?>) settled[1]).get("code"));
    }

    @Test
    public void noActivityRejects() {
        // MainActivity is never built in this test, so the host has no current activity and the
        // call rejects straight away.
        JsHost.Result result = host.call("Identification.startMegLive");
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", result.code);
    }
}
