/*
 * Robolectric tests that drive Passport sign-in, the WXEntryActivity screen, MiPush registration
 * and message handling, and OneTrack tracking through a JS host, calling them as JS does. Sign-in
 * state comes from Robolectric's AccountManager, seeded with account 10001 of type com.xiaomi, a
 * service token and cUserId user data. Some tests replace the Passport module's MiAccountManager
 * with a Mockito spy to force a token that needs user interaction or a cancelled account addition.
 * Push tests broadcast MiPush intents to this package and wait for the resulting events,
 * notifications and activity starts.
 */
package com.xiaomi.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.ui.internal.PassportUI;
import com.xiaomi.passport.ui.internal.WeChatAuthProvider;
import com.xiaomi.passport.ui.sns.WXEntryActivity;
import com.xiaomi.rn.lib.onetrack.RNOneTrackModule;
import com.xiaomi.rn.mipush.MessageReceiver;
import com.xiaomi.rn.mipush.MiPushModule;
import com.xiaomi.rn.passportsdk.PassportSDKModule;
import com.xiaomi.smartservice.host.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Passport sign-in, WeChat callback, MiPush and OneTrack, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class AccountPushTest {
    private Application app;
    private JsHost host;
    private AccountManager am;
    /**
     * One shared account; its name, 10001, is the userId the login tests expect back.
     */
    private final Account account = new Account("10001", "com.xiaomi");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = JsHost.start();
        am = AccountManager.get(app);
        // Gives every media source a 50 ms duration and no preparation delay, so any MediaPlayer
        // used during a test can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    /**
     * Seeds the account with an optional token for sid and a cUserId, gives the host an activity,
     * then initialises Passport in stage mode. Later login calls read these values.
     */
    private void signIn(String sid, String token) {
        am.addAccountExplicitly(account, null, null);
        // A null token leaves no cached token for sid.
        if (token != null) am.setAuthToken(account, sid, token);
        am.setUserData(account, "cUserId", "c-10001");
        host.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(host.call("Passport.init", "{\"isStage\":true}").resolved);
    }

    @Test
    public void loginResolvesTheServiceTokens() {
        signIn("sidA", "tokenA");
        JsHost.Result r = host.call("Passport.login", "\"sidA\"");
        assertTrue(r.json(), r.resolved);
        Map<?, ?> token = (Map<?, ?>) r.value;
        assertEquals("tokenA", token.get("serviceToken"));
        assertEquals("10001", token.get("userId"));
        assertEquals("c-10001", token.get("cUserId"));

        // loginMulti resolves to a map keyed by sid, and each value holds the same token fields as
        // login.
        r = host.call("Passport.loginMulti", "[\"sidA\"]");
        assertEquals("tokenA", ((Map<?, ?>) ((Map<?, ?>) r.value).get("sidA")).get("serviceToken"));
    }

    @Test
    public void signInIssuesTokensAndARefusedTokenRejectsWithItsCode() {
        host.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        host.call("Passport.init", "{}");
        // With no account seeded, login signs in and creates a com.xiaomi account, whose name
        // becomes the userId.
        Map<?, ?> token = (Map<?, ?>) host.call("Passport.login", "\"sidB\"").value;
        assertEquals(am.getAccountsByType("com.xiaomi")[0].name, token.get("userId"));
        // A second login for the same sid resolves to an equal token map.
        assertEquals(token, host.call("Passport.login", "\"sidB\"").value);
        assertTrue(host.call("Passport.logout").resolved);
        // After logout, refreshToken finds no account and rejects with ERROR_NO_ACCOUNT.
        JsHost.Result r = host.call("Passport.refreshToken", "\"sidB\"");
        assertFalse(r.resolved);
        assertEquals("ERROR_NO_ACCOUNT", r.code);
    }

    /** The passport module's account manager, with a spy in its place that a test can make fail. */
    private MiAccountManager spyAccounts() {
        PassportSDKModule passport = host.module("Passport");
        // The field is swapped through reflection. The spy calls the real manager until a test
        // stubs it.
        MiAccountManager accounts = spy((MiAccountManager) ReflectionHelpers.getField(passport, "miAccountManager"));
        ReflectionHelpers.setField(passport, "miAccountManager", accounts);
        return accounts;
    }

    @Test
    public void aTokenThatNeedsSignInAgainWaitsForTheScreensResult() {
        signIn("sidA", "tokenA");
        ServiceTokenResult needed = new ServiceTokenResult();
        needed.errorCode = ServiceTokenResult.ErrorCode.ERROR_USER_INTERACTION_NEEDED;
        needed.intent = new Intent(app, WXEntryActivity.class);
        // The stubbed calls return, in order: a token needing user interaction, the real token,
        // then interaction needed again. The first two serve login and the third serves
        // loginMulti.
        doReturn(new ServiceTokenFuture(needed)).doCallRealMethod().doReturn(new ServiceTokenFuture(needed))
                .when(spyAccounts()).getServiceToken(any(), any());
        PassportSDKModule passport = host.module("Passport");
        Activity activity = host.context().getCurrentActivity();
        Object[] settled = new Object[2];
        // Runs io-scheduler work on the calling thread so the login flow completes inside
        // JsHost.idle. The reset in finally gives later tests the real scheduler again.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            passport.login("sidA", new PromiseImpl(v -> settled[0] = JsHost.plain(v[0]), v -> settled[1] = JsHost.plain(v[0])));
            JsHost.idle();
            // Login is held open: the interaction-needed result makes the module start the screen
            // for a result instead of settling the promise.
            assertNull(settled[0]);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            // A negative request code would mean startActivityForResult delivers no result, so the
            // code must be zero or above.
            assertTrue(screen.requestCode >= 0);
            // Reporting RESULT_OK retries the token call, which now gets the real token, so the
            // promise resolves with tokenA.
            host.context().onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, null);
            JsHost.idle();
            assertEquals("tokenA", ((Map<?, ?>) settled[0]).get("serviceToken"));

            Object[] multi = new Object[2];
            passport.loginMulti(JavaOnlyArray.of("sidA"), new PromiseImpl(v -> multi[0] = JsHost.plain(v[0]), v -> multi[1] = JsHost.plain(v[0])));
            JsHost.idle();
            assertNull(multi[0]);
            screen = shadowOf(activity).getNextStartedActivityForResult();
            // Cancelling the screen makes loginMulti reject with code 4.
            host.context().onActivityResult(activity, screen.requestCode, Activity.RESULT_CANCELED, null);
            JsHost.idle();
            assertEquals("4", ((Map<?, ?>) multi[1]).get("code"));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aFailedSignInRejectsTheLogin() throws Exception {
        host.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        host.call("Passport.init", "{}");
        // A future whose result throws OperationCanceledException stands for a cancelled account
        // addition.
        AccountManagerFuture<Bundle> cancelled = mock(AccountManagerFuture.class);
        when(cancelled.getResult()).thenThrow(new OperationCanceledException());
        // The fifth argument of addXiaomiAccount is the callback. Running it with the cancelled
        // future makes login reject with -1.
        doAnswer(call -> {
            ((AccountManagerCallback<Bundle>) call.getArgument(4)).run(cancelled);
            return cancelled;
        }).when(spyAccounts()).addXiaomiAccount(any(), any(), any(), any(), any(), any());
        assertEquals("-1", host.call("Passport.login", "\"sidB\"").code);
    }

    @Test
    public void logoutThenGetUserIdRejects() {
        signIn("sidA", "tokenA");
        // getUserId resolves with the account name while signed in and rejects with -1 once logged
        // out.
        assertEquals("10001", host.call("Passport.getUserId", "\"sidA\"").value);
        assertTrue(host.call("Passport.logout").resolved);
        JsHost.Result r = host.call("Passport.getUserId", "\"sidA\"");
        assertEquals("-1", r.code);
    }

    @Test
    public void wxEntryHandsTheIntentOnAndFinishes() {
        WeChatAuthProvider provider = new WeChatAuthProvider();
        // The entry activity is expected to hand its intent to this registered provider and to
        // finish during create.
        PassportUI.addProvider("WECHAT_AUTH_PROVIDER", provider);
        Intent intent = new Intent().putExtra("_wxapi_command_type", 1);
        ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        assertEquals(1, provider.getWxIntent().getIntExtra("_wxapi_command_type", 0));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void registerThenGetRegId() {
        // Cleared first, so a non-null value afterwards proves that init registered and stored a
        // new id.
        MessageReceiver.mRegId = null;
        assertTrue(host.call("MiPush.init", "\"appId\"", "\"appKey\"").resolved);
        // Registration completes off the call, and idling lets it store mRegId.
        JsHost.idle();
        assertNotNull(MessageReceiver.mRegId);
        assertEquals(MessageReceiver.mRegId, host.call("MiPush.getRegId").value);
    }

    /**
     * Builds a push with a title, a description, JSON content and an extra holding orderId 7, plus
     * a voice key when one is given. passThrough is 1 in the pass-through test and 0 in the
     * notification ones.
     */
    private static MiPushMessage message(int passThrough, String voice) {
        MiPushMessage m = new MiPushMessage();
        m.setPassThrough(passThrough);
        m.setTitle("New order");
        m.setDescription("Order 7 is waiting");
        m.setContent("{\"orderId\":7}");
        Map<String, String> extra = new HashMap<>();
        extra.put("orderId", "7");
        if (voice != null) extra.put("voice", voice);
        m.setExtra(extra);
        return m;
    }

    private void push(String action, MiPushMessage m) {
        // The broadcast is limited to this package so the app's receiver gets it, and the idle
        // afterwards runs the work the receiver posted.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(PushMessageReceiver.KEY_MESSAGE, m));
        JsHost.idle();
    }

    @Test
    public void passThroughMessageEmitsAndNotifiesAndItsTapReachesTheClickLoop() throws Exception {
        // Loads the MiPush module before any push arrives.
        host.module("MiPush");
        // startLoop comes before the push and stopLoop at the end, so the click event is delivered
        // while the loop runs.
        host.call("MiPush.startLoop");
        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, message(1, "voice_new_msg"));
        JsHost.Event e = host.awaitEvent(MessageReceiver.EVENT_RCV_PASS_THROUGH_MSG, 2000);
        assertNotNull(e);
        assertEquals("{\"orderId\":7}", ((Map<?, ?>) e.data).get("content"));
        assertEquals("7", ((Map<?, ?>) ((Map<?, ?>) e.data).get("extra")).get("orderId"));

        // The newest notification is the one posted for this message, and sending its content
        // intent simulates the tap.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification n = posted.get(posted.size() - 1);
        assertEquals("New order", shadowOf(n).getContentTitle().toString());
        n.contentIntent.send();
        JsHost.idle();
        // The tap yields both EventMiPushClick, which carries the extras, and
        // on_notification_clicked.
        e = host.awaitEvent("EventMiPushClick", 3000);
        assertNotNull(e);
        assertEquals("7", ((Map<?, ?>) e.data).get("orderId"));
        assertNotNull(host.awaitEvent("on_notification_clicked", 1000));
        host.call("MiPush.stopLoop");
    }

    @Test
    public void arrivedAndClickedNotifications() {
        host.module("MiPush");
        push(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, message(0, null));
        assertNotNull(host.awaitEvent(MessageReceiver.EVENT_NOTIFICATION_PUSH_ARRIVED, 1000));

        // isAppStarted chooses what a received notification message does: when true the clicked
        // event is emitted, when false MainActivity is started with the message as an extra.
        MiPushModule.isAppStarted = true;
        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, message(0, null));
        assertNotNull(host.awaitEvent("on_notification_clicked", 1000));

        MiPushModule.isAppStarted = false;
        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, message(0, null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.xiaomi.smartservice.MainActivity", started.getComponent().getClassName());
        assertEquals("7", ((MiPushMessage) started.getSerializableExtra("MiPushMessage")).getExtra().get("orderId"));
    }

    @Test
    public void oneTrackInitNeedsAppIdAndChannelAndMergesCommonProperties() {
        // init rejects with -1 when appId or channel is missing and resolves once both are given.
        JsHost.Result r = host.call("OneTrackModule.init", "{\"channel\":\"main\"}");
        assertEquals("-1", r.code);
        assertEquals("-1", host.call("OneTrackModule.init", "{\"appId\":\"31000000001\"}").code);
        assertTrue(host.call("OneTrackModule.init", "{\"appId\":\"31000000001\",\"channel\":\"main\",\"isReleaseEnv\":false}").resolved);

        // Common properties are merged into each tracked event. Because role is removed before
        // track, the event carries city and its own orderId but no role.
        host.call("OneTrackModule.setCommonProperty", "{\"city\":\"Beijing\",\"role\":\"engineer\"}");
        host.call("OneTrackModule.removeCommonProperty", "\"role\"");
        host.call("OneTrackModule.track", "\"order_open\"", "{\"orderId\":\"7\"}");
        // Events are read from the OneTrack instance the module holds, and the first entry is this
        // track call.
        OneTrack.Event event = RNOneTrackModule.getOneTrack().getEvents().get(0);
        assertEquals("order_open", event.name);
        assertEquals("Beijing", event.properties.get("city"));
        assertEquals("7", event.properties.get("orderId"));
        assertNull(event.properties.get("role"));
    }
}
