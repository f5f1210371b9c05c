/*
 * Turns each incoming FCM message into a high-priority notification on the shared channel, and
 * forwards new tokens to PushPlugin so the web layer receives a token event. Tapping the
 * notification brings up MainActivity carrying the message's url extra, which PushPlugin then
 * reads. Notifications are keyed by the message tag, so messages with the same tag replace one
 * another.
 */
package com.garsaza.cabine.push;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garsaza.cabine.MainActivity;
import com.garsaza.cabine.R;

/**
 * Receives FCM messages and posts them as a local notification, taking the
 * title and body from the notification payload or, failing that, the data.
 * Messages without title and body are dropped silently.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Nothing is delivered if no plugin instance has loaded yet, because tokenChanged returns
        // early when none is set.
        PushPlugin.tokenChanged(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // Title and body are resolved separately: a notification with a title but no body still
        // takes its body from the data map.
        String title = notification != null && notification.getTitle() != null
            ? notification.getTitle()
            : message.getData().get("title");
        String body = notification != null && notification.getBody() != null
            ? notification.getBody()
            : message.getData().get("body");
        if (title == null && body == null) {
            return;
        }

        String path = message.getData().get("url");
        String tag = message.getData().get("tag");

        // Creates the channel when needed, because the service can run while no plugin has loaded
        // and called ensureChannel.
        PushPlugin.ensureChannel(this);

        Intent intent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (path != null) {
            intent.putExtra(PushPlugin.EXTRA_URL, path);
        }
        // The same tag gives the same id, so two messages tagged chat-7 share one slot and the
        // second replaces the first; untagged messages use the truncated clock, so each gets its
        // own.
        int notificationId = tag != null ? tag.hashCode() : (int) System.currentTimeMillis();
        // The id doubles as the request code, so with FLAG_UPDATE_CURRENT a newer message with the
        // same tag overwrites the url extra of the earlier PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // A missing title shows a fixed fallback title, and a missing body shows empty text in
        // both the short and expanded views.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PushPlugin.CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title != null ? title : "ToutRéseaux")
            .setContentText(body != null ? body : "")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pending);

        try {
            NotificationManagerCompat.from(this).notify(tag, notificationId, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission not granted.
        }
    }
}
