/*
 * Bridges Firebase Cloud Messaging to the web layer. register reports whether a token is
 * available. Token changes from the messaging service arrive as token events through the static
 * current instance. Notification taps deliver a url through takeOpened at cold start, or through
 * an opened event when the activity is already running. Only url extras that are root-relative
 * paths are passed on, and ensureChannel is shared with the service so either side can create the
 * channel first.
 */
package com.garsaza.cabine.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * FCM bridge for the native shell.
 *
 * register() returns the device token, or {"available": false} when Firebase
 * cannot be initialised or no token is obtained.
 *
 * Tapping a notification opens the matching screen inside the WebView: the
 * service's PendingIntent carries the url, takeOpened() drains it on launch,
 * and an `opened` event covers the already-running case.
 */
@CapacitorPlugin(name = "Push")
public class PushPlugin extends Plugin {

    static final String CHANNEL = "messages";
    static final String EXTRA_URL = "url";

    /**
     * Set by load and read by tokenChanged, which runs from the messaging service without a plugin
     * reference of its own; stays null until the plugin loads.
     */
    private static PushPlugin current;

    /**
     * One-shot url taken from the launch intent and cleared by takeOpened.
     */
    private String opened;

    @Override
    public void load() {
        current = this;
        ensureChannel(getContext());
        // URL from a notification tap that launched the activity.
        opened = urlOf(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        String path = urlOf(intent);
        if (path == null) {
            return;
        }
        JSObject event = new JSObject();
        event.put("url", path);
        // The final true retains the event until a listener consumes it, so a tap that arrives
        // before the web layer subscribes is not lost.
        notifyListeners("opened", event, true);
    }

    @PluginMethod
    public void register(PluginCall call) {
        // Without a usable Firebase app the call resolves with available false and never rejects,
        // so callers check that flag instead of catching.
        if (!firebaseReady(getContext())) {
            JSObject result = new JSObject();
            result.put("available", false);
            call.resolve(result);
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            JSObject result = new JSObject();
            // A failed task and a null token both map to available false, so the call is always
            // resolved.
            if (!task.isSuccessful() || task.getResult() == null) {
                result.put("available", false);
            } else {
                result.put("available", true);
                result.put("token", task.getResult());
            }
            call.resolve(result);
        });
    }

    @PluginMethod
    public void takeOpened(PluginCall call) {
        JSObject result = new JSObject();
        if (opened != null) {
            result.put("url", opened);
        }
        // Cleared on every call, so a second takeOpened returns an empty object.
        opened = null;
        call.resolve(result);
    }

    static void tokenChanged(String token) {
        PushPlugin plugin = current;
        if (plugin == null) {
            return;
        }
        JSObject event = new JSObject();
        event.put("token", token);
        plugin.notifyListeners("token", event, true);
    }

    static boolean firebaseReady(Context context) {
        // An initialised app returns at once; otherwise initialisation is tried on each call, and
        // a null result or a RuntimeException counts as not ready.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return true;
        }
        try {
            return FirebaseApp.initializeApp(context) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String urlOf(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        String path = intent.getStringExtra(EXTRA_URL);
        // Only paths that start with a slash pass: /chat/12 is kept, while a full https address or
        // an empty string gives null.
        return path != null && path.startsWith("/") ? path : null;
    }

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left as it is, so later calls do not overwrite its settings.
        if (manager.getNotificationChannel(CHANNEL) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            "Messages et alertes",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Messages des chats, invitations, annonces et retraits.");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }
}
