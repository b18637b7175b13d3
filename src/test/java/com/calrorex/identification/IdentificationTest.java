package com.calrorex.identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.PromiseImpl;
import com.megvii.livenesslib.LivenessActivity;
import com.xiaomi.smartservice.MainActivity;
import com.xiaomi.smartservice.host.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IdentificationTest {
    private JsHost host;
    private MainActivity activity;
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
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdentificationModule module = host.module("Identification");
        module.startMegLive(new PromiseImpl(v -> settled[0] = JsHost.plain(v[0]), v -> settled[1] = JsHost.plain(v[0])));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startMegLiveEndsBehindTheRefusedLicence() {
        ShadowActivity.IntentForResult request = startMegLive();
        assertEquals(LivenessActivity.class.getName(), request.intent.getComponent().getClassName());

        LivenessActivity liveness = Robolectric.buildActivity(LivenessActivity.class, request.intent).setup().get();
        assertTrue(liveness.isFinishing());
        ShadowActivity shadow = shadowOf(liveness);
        shadowOf(activity).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(Collections.emptyMap(), settled[0]);
    }

    @Test
    public void cancelRejects() {
        ShadowActivity.IntentForResult request = startMegLive();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("E_PICKER_CANCELLED", ((Map<?, ?>) settled[1]).get("code"));
    }

    @Test
    public void noActivityRejects() {
        JsHost.Result result = host.call("Identification.startMegLive");
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", result.code);
    }
}
