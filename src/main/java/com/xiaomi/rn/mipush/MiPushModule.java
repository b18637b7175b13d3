/*
 * Bridges MiPush to JavaScript. Taps reach it through static methods: addMessage keeps only the
 * newest tap in a one-slot blocking queue, and the thread that startLoop starts takes it, tries to
 * bring the app's task forward and emits its extras as EventMiPushClick.
 * onNotificationMessageClicked instead emits the whole message as on_notification_clicked at once.
 * The static context, set by the constructor, is what MessageReceiver and the static emitters use
 * to reach JavaScript, and they skip emitting while it is null.
 */
package com.xiaomi.rn.mipush;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.annotation.Nullable;

public class MiPushModule extends ReactContextBaseJavaModule {
    /**
     * Read by MessageReceiver to choose between emitting a tap and launching the app's activity.
     */
    public static boolean isAppStarted = false;

    private static final String TAG = "mipush";
    private static final String ON_NOTIFICATION_CLICKED = "on_notification_clicked";

    /**
     * Overwritten by each new module instance, so it refers to the latest bridge context.
     */
    public static ReactApplicationContext context;
    /**
     * Capacity 1: at most one tap waits, and addMessage replaces it with a newer one.
     */
    private static BlockingQueue<MiPushMessage> messages = new ArrayBlockingQueue<>(1);
    /**
     * Taps held until emitImPushMessages replays them as click events.
     */
    private static List<MiPushMessage> imPushMessages = new ArrayList<>();
    /**
     * isRunning keeps a second loop thread from starting; needStop asks the running one to exit
     * after its next take.
     */
    private volatile boolean isRunning = false;
    private volatile boolean needStop = false;
    private final String EVENT_CLICK = "EventMiPushClick";

    public MiPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    /**
     * Synchronized so the offer, poll and offer sequence of one caller isn't interleaved with
     * another's. For example, if tap A is waiting when B arrives, the first offer fails, A is
     * dropped and B is stored.
     */
    synchronized static void addMessage(MiPushMessage message) {
        Log.i(TAG, "add message: " + message.toString());
        boolean offer = messages.offer(message);
        if (!offer) {
            messages.poll();
            messages.offer(message);
        }
    }

    @ReactMethod
    public void getRegId(Promise promise) {
        // With no id yet it waits one second once and resolves whatever is there, which may still
        // be null.
        if (MessageReceiver.mRegId == null) {
            SystemClock.sleep(1000);
        }
        promise.resolve(MessageReceiver.mRegId);
    }

    @ReactMethod
    public void init(String appId, String appKey, Promise promise) {
        Log.d(TAG, "miPushRegId reInitPush");
        // The registration result arrives later through MessageReceiver, so resolving true only
        // means the request was sent.
        MiPushClient.registerPush(getReactApplicationContext(), appId, appKey);
        promise.resolve(true);
    }

    @ReactMethod
    public void startLoop() {
        Log.i(TAG, "start...: ");
        if (isRunning) return;
        needStop = false;
        isRunning = true;
        new Thread(() -> {
            do {
                try {
                    // take blocks until a tap arrives; stopLoop cannot wake it, so needStop is
                    // noticed only when the next message comes.
                    MiPushMessage message = messages.take();
                    if (needStop) {
                        isRunning = false;
                        // The message is put back for a later loop; if another tap filled the
                        // single slot meanwhile, this offer fails and the message is dropped.
                        messages.offer(message);
                        return;
                    }
                    // Tries to bring the app's task to the front before the event is emitted.
                    MiPushModule.setTopApp(context);
                    Log.i(TAG, "send message: " + message.toString());
                    // Only the message's extras are sent, as flat string entries.
                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(EVENT_CLICK, convertMsg(message));
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop goes back to waiting.
                    e.printStackTrace();
                }
            } while (true);
        }, "MiPushModule").start();
    }

    /**
     * 停止轮询推送的消息
     */
    @ReactMethod
    public void stopLoop() {
        // Takes effect only when the loop thread wakes for its next message.
        needStop = true;
    }

    @Override
    public String getName() {
        return "MiPush";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Lets JavaScript subscribe with the same event name and log with the same tag.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("EVENT_CLICK", EVENT_CLICK);
        constants.put("LOG_TAG", TAG);
        return constants;
    }

    /**
     * Does nothing when the app is in the foreground; otherwise it scans up to 100 running tasks
     * and moves the first one whose top activity belongs to this package to the front.
     */
    public static void setTopApp(Context context) {
        boolean runningForeground = isRunningForeground(context);
        if (runningForeground) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                am.moveTaskToFront(task.id, 0);
                break;
            }
        }
    }

    /**
     * True only when a process named like this app's process has foreground importance, e.g. a
     * visible app reports IMPORTANCE_FOREGROUND and returns true.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfos) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 判断当前应用是否在后台
    public boolean isBackground(Context context) {
        // Matches on the package name and returns false when no process matches, so an app with no
        // listed process is treated as not in the background.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i("后台", appProcess.processName);
                    return true;
                } else {
                    Log.i("前台", appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Flattens extras into top-level string entries without the content, unlike parsePushMessage;
     * null extras give an empty map.
     */
    private WritableMap convertMsg(MiPushMessage msg) {
        Map<String, String> extra = msg.getExtra();
        WritableMap event = Arguments.createMap();
        if (extra != null) {
            Set<Map.Entry<String, String>> entries = extra.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                event.putString(entry.getKey(), entry.getValue());
            }
        }
        return event;
    }

    /**
     * Builds {content, extra: {...}} for both receiver events; unlike convertMsg, it expects
     * getExtra() to be non-null.
     */
    public static WritableMap parsePushMessage(MiPushMessage message) {
        String content = message.getContent();
        Map<String, String> extra = message.getExtra();

        WritableMap event = Arguments.createMap();
        event.putString("content", content);
        Log.i("PushLog", "parsePushMessage ===> content = " + content);
        WritableMap extraMap = Arguments.createMap();
        Set<String> keys = extra.keySet();
        for (String key : keys) {
            String value = extra.get(key);
            extraMap.putString(key, value);
            Log.i("PushLog", "parsePushMessage ===> extra = {" + key + ": " + value + "}");
        }

        event.putMap("extra", extraMap);
        return event;
    }

    /**
     * Values that are not a MiPushMessage, including null, are ignored, so an intent extra can be
     * passed in directly.
     */
    public static void addImPushMessages(Serializable message) {
        if (message instanceof MiPushMessage) {
            imPushMessages.add((MiPushMessage) message);
        }
    }

    /**
     * Replays stored taps in order, then empties the list; with a null context the replayed taps
     * are not emitted but are still cleared.
     */
    public static void emitImPushMessages() {
        if (!imPushMessages.isEmpty()) {
            for (MiPushMessage imPushMessage : imPushMessages) {
                onNotificationMessageClicked(imPushMessage);
            }
            imPushMessages.clear();
        }
    }

    public static void onNotificationMessageClicked(MiPushMessage message) {
        // Skips emitting while no module has been created.
        if (MiPushModule.context != null)
            MiPushModule.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(ON_NOTIFICATION_CLICKED, MiPushModule.parsePushMessage(message));
    }
}
