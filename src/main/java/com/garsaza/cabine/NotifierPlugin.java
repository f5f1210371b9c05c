/*
 * Lets the web layer show local notifications on a single high-importance channel, which is
 * created on first use. notify builds each notification from the title, text and id options and
 * attaches a PendingIntent that brings MainActivity to the front. Both calls check the permission
 * first. When the permission is missing, notify resolves without posting anything.
 */
package com.garsaza.cabine;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Posts local notifications for withdrawal events, requested from JS, on a
 * high-importance channel with sound and vibration.
 */
@CapacitorPlugin(name = "Notifier")
public class NotifierPlugin extends Plugin {
  private static final String CHANNEL = "withdrawals";
  /**
   * Request code sent with the permission request; the result callback isn't handled here.
   */
  private static final int PERMISSION_REQUEST = 4217;

  /** Asks for the notification permission (Android 13+) and reports whether it was already granted. */
  @PluginMethod
  public void requestPermission(PluginCall call) {
    boolean granted = granted();
    if (!granted && Build.VERSION.SDK_INT >= 33) {
      // The dialog's answer arrives later, so the returned flag reflects the state before asking,
      // and JS must call again to learn the outcome.
      ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSION_REQUEST);
    }
    JSObject result = new JSObject();
    result.put("granted", granted);
    call.resolve(result);
  }

  @PluginMethod
  public void notify(PluginCall call) {
    Context context = getContext();
    // Resolves rather than rejects, so JS sees no error when notifications are off.
    if (!granted()) { call.resolve(); return; }
    if (Build.VERSION.SDK_INT >= 26) ensureChannel(context);

    // CLEAR_TOP with SINGLE_TOP reuses the running activity instead of stacking a new one.
    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent,
    // refreshed each time; FLAG_IMMUTABLE is required from API 31.
    PendingIntent pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // DEFAULT_ALL and PRIORITY_HIGH shape sound, vibration and urgency only on releases without
    // channels; on newer ones the channel's settings apply.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(call.getString("title", "ToutRéseaux"))
      .setContentText(call.getString("text", ""))
      .setStyle(new NotificationCompat.BigTextStyle().bigText(call.getString("text", "")))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setDefaults(Notification.DEFAULT_ALL)
      .setAutoCancel(true)
      .setContentIntent(pending);
    try {
      // The id defaults to 1, so notifications posted without an id replace each other instead of
      // stacking.
      NotificationManagerCompat.from(context).notify(call.getInt("id", 1), builder.build());
    } catch (SecurityException ignored) { /* permission revoked after the check */ }
    call.resolve();
  }

  private boolean granted() {
    // Before API 33 there is no runtime permission, so the user's app-level notification switch
    // stands in for it.
    if (Build.VERSION.SDK_INT < 33) return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  private static void ensureChannel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // An existing channel is left alone, since its importance can't be changed by code once
    // created and the user may have adjusted it.
    if (manager.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Retraits chez un agent", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Demandes de retrait, réponse de l'agent et confirmation de l'opérateur.");
    channel.enableVibration(true);
    manager.createNotificationChannel(channel);
  }
}
