/*
 * Posts high-priority new-message notifications and remembers which ids belong to which chat so
 * they can be cancelled later. createNewMsgNotification takes the next id from a static counter
 * and attaches a broadcast to NotificationReceiver carrying the params as JSON. It then records
 * the id under the chat id. Both clear methods cancel ids read from that shared map.
 */
package com.xiaomi.smartservice.im.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.xiaomi.smartservice.im.api.R;
import com.xiaomi.smartservice.im.api.params.NotificationParams;
import com.xiaomi.smartservice.im.impl.SmartServiceImSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationUtil {
    /**
     * Last id handed out. It starts at 0, so the first notification gets id 1, and ids only grow
     * for the life of the process.
     */
    private static int notificationId = 0;

    private static final String NOTIFICATION_CHANNEL_ID = "SmartServiceImSdkNotification";

    /**
     * Maps a chat id to every notification id posted for it. Ids are only appended here, and the
     * clear methods read the lists without removing them.
     */
    private static final Map<String, List<Integer>> NOTIFICATION_ID_MAP = new HashMap<>();

    public static void createNewMsgNotification(Context context, NotificationParams params) {
        LogUtil.i("createNewMsgNotification ===> params: " + params);
        Intent intent = new Intent(context, SmartServiceImSdk.NotificationReceiver.class);
        intent.putExtra("data", SmartServiceImSdk.GSON.toJson(params));
        // The request code is the id this notification is posted under below, so each
        // notification keeps its own PendingIntent and a tap delivers its own params.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context,
            NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(params.getTitle())
            .setContentText(params.getSubtitle())
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build();
        // Channels are needed from Android O on. The channel is created on each call, and creating
        // one whose id already exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, "ImSdk",
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        // Pre-increment makes the posted id match the request code used above. Example: with the
        // counter at 4, the PendingIntent uses 5 and the notification is posted as 5.
        NotificationManagerCompat.from(context).notify(++notificationId, notification);
        String chatId = params.getChatId();
        // Without a chat id the notification is not recorded, so the clear methods never reach it.
        if (!TextUtils.isEmpty(chatId)) {
            List<Integer> idSet = NOTIFICATION_ID_MAP.get(chatId);
            if (idSet == null) {
                idSet = new ArrayList<>();
            }
            idSet.add(notificationId);
            NOTIFICATION_ID_MAP.put(chatId, idSet);
        }
    }

    /**
     * Cancels each id recorded for this chat. An unknown or null chat id finds no list and does
     * nothing.
     */
    public static void clearNotificationFromSameChatId(Context context, String chatId) {
        List<Integer> idSet = NOTIFICATION_ID_MAP.get(chatId);
        if (idSet != null && !idSet.isEmpty()) {
            for (int id : idSet) {
                NotificationManagerCompat.from(context).cancel(id);
            }
        }
    }

    public static void clearAllNotifications(Context context) {
        for (String chatId : NOTIFICATION_ID_MAP.keySet()) {
            List<Integer> idSet = NOTIFICATION_ID_MAP.get(chatId);
            if (idSet != null && !idSet.isEmpty()) {
                for (int id : idSet) {
                    NotificationManagerCompat.from(context).cancel(id);
                }
            }
        }
    }
}
