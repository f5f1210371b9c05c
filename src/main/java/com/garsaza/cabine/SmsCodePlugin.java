/*
 * Exposes the SMS Retriever to the web layer. waitForSms holds one pending call open, registers a
 * receiver guarded by the retriever's send permission and starts the retriever, and the first
 * broadcast or start failure settles that call. The fields receiver and waiting are the shared
 * state. Every exit path reads waiting first, calls stopListening to clear both fields, then
 * settles the saved call and releases it from the bridge. getAppHash computes the 11-character
 * hash derived from the package name and signing certificate.
 */
package com.garsaza.cabine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Reads the OTP delivered over SMS by listening for
 * SMS_RETRIEVED (Google Play Services SMS Retriever).
 * The receiver only accepts broadcasts from senders holding the
 * SMS Retriever send permission.
 *
 * Lifecycle: waitForSms keeps the call alive; the receiver is
 * torn down after the first success, timeout, failure or cancel.
 */
@CapacitorPlugin(name = "SmsCode")
public class SmsCodePlugin extends Plugin {

    /**
     * Non-null only between registration and the first settle or stopListening, so at most one
     * receiver is registered at a time.
     */
    private BroadcastReceiver receiver;
    private PluginCall waiting;

    @PluginMethod
    public void waitForSms(final PluginCall call) {
        // Clears any earlier receiver and waiting call first, so only the latest waitForSms call
        // can be settled by a broadcast; the earlier call is rejected as cancelled and released.
        PluginCall earlier = waiting;
        stopListening();
        if (earlier != null) {
            earlier.reject("Remplacé par une nouvelle demande.", "cancelled");
            earlier.release(getBridge());
        }
        waiting = call;
        // Keeps the call open after this method returns, because the result arrives later through
        // onReceive or the failure listener.
        call.setKeepAlive(true);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    return;
                }
                Bundle extras = intent.getExtras();
                Status status = extras == null
                    ? null
                    : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                // Saved before stopListening because that method sets waiting to null; a null here
                // means stop or a newer setup has already taken the call.
                PluginCall pending = waiting;
                stopListening();
                if (pending == null) {
                    return;
                }
                // Any status other than SUCCESS, including a missing status extra, is reported
                // with the timeout code.
                if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    JSObject ret = new JSObject();
                    // Falls back to an empty string when the message extra is absent; extras is
                    // non-null here because status was read from it.
                    ret.put("message", extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
                    pending.resolve(ret);
                } else {
                    pending.reject("Aucun SMS reçu à temps.", "timeout");
                }
                // Releasing lets the bridge drop the kept-alive call now that it is settled.
                pending.release(getBridge());
            }
        };

        // Only broadcasts from holders of SEND_PERMISSION reach this receiver; it is exported
        // because the sender is Play Services, which runs in another process.
        ContextCompat.registerReceiver(
            getContext(),
            receiver,
            new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        );

        // A start failure settles the waiting call with the unavailable code and tears the
        // receiver down the same way onReceive does.
        SmsRetriever.getClient(getContext())
            .startSmsRetriever()
            .addOnFailureListener(error -> {
                PluginCall pending = waiting;
                stopListening();
                if (pending != null) {
                    pending.reject("Lecture automatique du SMS indisponible.", "unavailable");
                    pending.release(getBridge());
                }
            });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Reads the call before clearing it so it can be rejected with the cancelled code; the
        // stop call itself always resolves, even when nothing was waiting.
        PluginCall pending = waiting;
        stopListening();
        if (pending != null) {
            pending.reject("Arrêté.", "cancelled");
            pending.release(getBridge());
        }
        call.resolve();
    }

    /** Returns the 11-character app hash derived from the package name and signing certificate. */
    @PluginMethod
    public void getAppHash(PluginCall call) {
        try {
            String packageName = getContext().getPackageName();
            PackageManager pm = getContext().getPackageManager();
            Signature[] signatures;
            // API 28 and later read the signers through signingInfo; older releases use the
            // signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                );
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }

            // Hash input is the package name, a space, then the first signer certificate as hex
            // characters; an empty signer array throws and ends in the catch.
            String appInfo = packageName + " " + signatures[0].toCharsString();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(appInfo.getBytes(StandardCharsets.UTF_8));
            // Nine bytes are 72 bits, which Base64 encodes into exactly 12 characters with no
            // padding; the substring then keeps the first 11.
            byte[] truncated = Arrays.copyOfRange(hash, 0, 9);
            String encoded = Base64
                .encodeToString(truncated, Base64.NO_PADDING | Base64.NO_WRAP)
                .substring(0, 11);

            JSObject ret = new JSObject();
            ret.put("hash", encoded);
            call.resolve(ret);
        } catch (Exception error) {
            call.reject("Hash indisponible.", error);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters the receiver when the plugin is destroyed; a waiting call is dropped here
        // without being settled.
        stopListening();
    }

    /**
     * Can be called repeatedly: the caught IllegalArgumentException covers a receiver that is
     * already unregistered, and waiting is cleared even when no receiver exists.
     */
    private void stopListening() {
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
        }
        waiting = null;
    }
}
