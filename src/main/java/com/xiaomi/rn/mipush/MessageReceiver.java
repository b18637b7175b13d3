/*
 * Receives MiPush SDK callbacks. A pass-through message is forwarded to JavaScript, shown as a
 * local notification whose tap is routed to LocalMessageReceiver, and may play a voice clip picked
 * by its "voice" extra. Clips play one at a time through a static queue and the isPlaying flag,
 * and playComplete advances the queue whenever a clip ends, fails or is skipped. Register results
 * store the id in the static mRegId that MiPushModule.getRegId reads. Notification taps go to
 * MiPushModule when the app has started, otherwise they launch an activity carrying the message.
 */
package com.xiaomi.rn.mipush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MessageReceiver extends PushMessageReceiver implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Set only when a register command reports result code 0; static so MiPushModule can read it
     * without a receiver instance.
     */
    public static String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTitle;
    private String mContent;

    /**
     * Static so ids keep rising across receiver instances; each notification takes the next value,
     * starting at 0.
     */
    private static volatile int incId = 0;
    /**
     * Used as the channel id, as the channel's visible name, and as the prefix of each tap
     * intent's action.
     */
    private static final String CHANNEL_ID = "xms_notification_id";
    private static final String KEY_SERVICE_NO = "sId";
    /**
     * Per instance, so each new receiver object creates the channel again before its first
     * notification.
     */
    private volatile boolean isCreated = false;
    /**
     * One player per receiver, reset and reused for every clip; the listeners set in the
     * constructor are what drive playComplete.
     */
    private MediaPlayer player = new MediaPlayer();
    /**
     * Maps a "voice" extra to a raw audio resource; any other value, including a missing extra,
     * plays nothing.
     */
    private Map<String, Integer> voiceMap = new HashMap<>();
    /**
     * Messages waiting for their clip while another plays. It is static and shared by all
     * receivers, while the player and context that play the queued clips belong to whichever
     * instance advances it.
     */
    private static Queue<MiPushMessage> queue = new ArrayDeque<>();
    /**
     * True from the moment a clip is requested until playComplete finds nothing left to play;
     * while true, new pass-through messages are queued instead of played.
     */
    private static volatile boolean isPlaying = false;

    public static final String EVENT_RCV_PASS_THROUGH_MSG = "on_receive_pass_through_msg";
    public static final String EVENT_NOTIFICATION_PUSH_ARRIVED = "on_notification_push_arrived";

    public static final String TAG = "mipush";
    private Context context;

    public MessageReceiver() {
        // Registered once because the same player is reused for every clip rather than recreated.
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        voiceMap.put("voice_new_msg", R.raw.voice_1);
        voiceMap.put("voice_timeout_msg", R.raw.voice_6);
        voiceMap.put("voice_warning_msg", R.raw.voice_7);
        voiceMap.put("voice_delay_msg", R.raw.voice_8);
        voiceMap.put("voice_accept_msg", R.raw.voice_9);
        voiceMap.put("voice_reassign_msg", R.raw.voice_10);
        voiceMap.put("voice_new_urgent_msg", R.raw.voice_11);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        // 透传
        if (MiPushModule.context != null) {
            MiPushModule.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_RCV_PASS_THROUGH_MSG, MiPushModule.parsePushMessage(message));
        }
        // Kept so playComplete, called from player callbacks that get no Context, can still play
        // queued clips.
        this.context = context;
        // Only the first non-empty one of topic, alias and user account is recorded.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        Log.d("tag", message.toString());
        // The channel must exist before the notification is posted, since on API 26+ a
        // notification for an unknown channel is not shown.
        if (!isCreated) {
            isCreated = true;
            createNotificationChannel(context);
        }
        createNotification(context, message);
        // Read from this message now; a queued message's voice is read again from its extras when
        // playComplete polls it.
        String voice = message.getExtra().get("voice");
        // This keeps clips from overlapping, e.g. two messages arriving during a clip are played
        // in arrival order after it ends.
        if (isPlaying) {
            queue.add(message);
        } else {
            isPlaying = true;
            playVoice(context, voice);
        }
    }

    /**
     * When a clip can't or shouldn't play, playComplete is called at once so the queue keeps
     * moving; otherwise the player's listeners call it when the clip ends or fails.
     */
    private void playVoice(Context context, String voice) {
        if (!TextUtils.isEmpty(voice) && voiceMap.containsKey(voice)) {
            // The in-call check runs only when READ_PHONE_STATE is granted, because isInCall needs
            // it; without the permission the clip plays even during a call.
            if (PackageManager.PERMISSION_GRANTED ==
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                // 通话中不播放语音
                boolean callStatus = telecomManager.isInCall();
                if (callStatus) {
                    playComplete();
                    return;
                }
            }
            Integer voiceResId = voiceMap.get(voice);
            if (voiceResId != null) {
                try {
                    // Returns the reused player to its idle state so a new data source can be set
                    // after an earlier clip.
                    player.reset();
                    AssetFileDescriptor afd = context.getResources().openRawResourceFd(voiceResId);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // Closing is allowed once setDataSource has returned, which happens here
                    // before prepare.
                    afd.close();
                    // prepare is synchronous, so the clip is loaded on the calling thread before
                    // start.
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    // A clip that can't be loaded is skipped, and the next queued message is
                    // tried.
                    e.printStackTrace();
                    playComplete();
                }
            }
        } else {
            playComplete();
        }
    }

    /**
     * Each notification gets its own broadcast intent holding the message for
     * LocalMessageReceiver.
     */
    private void createNotification(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, LocalMessageReceiver.class);
        intent.putExtra("message", message);
        // PendingIntents that differ only in extras are treated as the same one, so the time-based
        // action gives each notification its own PendingIntent and message; two posted in the same
        // millisecond would share one.
        intent.setAction(CHANNEL_ID + System.currentTimeMillis());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        // setAutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message.getTitle())
                .setContentText(message.getDescription())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(broadcast);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        notificationManager.notify(incId++, notification);//每个推送消息id要不一样，才会弹出多个框
    }

    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            String description = "小米服务通-重要通知";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        // Only the first non-empty one of topic, alias, user account, title and content is
        // recorded.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        } else if (!TextUtils.isEmpty(message.getTitle())) {
            mTitle = message.getTitle();
        } else if (!TextUtils.isEmpty(message.getContent())) {
            mContent = message.getContent();
        }
        // If MiPushModule.isAppStarted is true, the tap is emitted to JavaScript at once.
        // Otherwise the message goes as the "MiPushMessage" extra to a fixed activity, which needs
        // FLAG_ACTIVITY_NEW_TASK because a receiver's context has no task.
        if (MiPushModule.isAppStarted) {
            MiPushModule.onNotificationMessageClicked(message);
        } else {
            try {
                Intent push = new Intent();
                push.setComponent(new ComponentName("com.xiaomi.smartservice", "com.xiaomi.smartservice.MainActivity"));
                push.putExtra("MiPushMessage", message);
                push.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(push);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        if (MiPushModule.context != null) {
            MiPushModule.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_NOTIFICATION_PUSH_ARRIVED, MiPushModule.parsePushMessage(message));
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // Arguments are positional and missing ones become null, e.g. an accept-time result with
        // one argument sets mStartTime and leaves mEndTime null.
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // A result code of 0 means success; any other code leaves the recorded fields unchanged.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.d(TAG, "mRegId2: "+mRegId);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }


    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.d(TAG, "mRegId1: "+mRegId);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playComplete();
        // Returning true marks the error handled, so the player does not also call onCompletion
        // and playComplete runs once per failed clip.
        return true;
    }

    /**
     * Advances the voice queue after a clip. With more than three waiting, all are dropped and
     * "voice_too_many" is requested; playVoice has no voiceMap entry for that name and calls back
     * here, where the empty queue ends playback. With three or fewer, the oldest is played next.
     * isPlaying stays true while any next clip is underway.
     */
    private void playComplete() {
        boolean isFinish = false;
        if (queue.size() > 3) {
            queue.clear();
            if (context != null) {
                playVoice(context, "voice_too_many");
            } else {
                isFinish = true;
            }
        } else {
            MiPushMessage nextMessage = queue.poll();
            if (nextMessage != null && context != null) {
                String voice = nextMessage.getExtra().get("voice");
                playVoice(context, voice);
            } else {
                isFinish = true;
            }
        }
        if (isFinish) {
            isPlaying = false;
        }
    }




}
