/*
 * Listens for incoming SMS for one SIM subscription, or all of them, and delivers each sender's
 * text as one UssdSms to the callback. start registers a receiver and stop removes it. stopLater
 * schedules that same removal two minutes out on the main-looper handler. onReceive also runs on
 * that handler, and the one shared stop Runnable lets each call cancel the previous schedule.
 */
package com.garsaza.cabine.ussd

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Receives incoming text messages while a carrier dialogue runs and hands each one to [onSms].
 * The watcher does no parsing of its own.
 *
 * A long SMS arrives as several multipart segments, so the segments of one broadcast are grouped
 * by sender and one [UssdSms] is delivered per group.
 */
class UssdSmsWatcher(
    private val context: Context,
    private val onSms: (UssdSms) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var receiver: BroadcastReceiver? = null
    /**
     * Keeping a single Runnable instance is what lets removeCallbacks find and cancel a pending
     * delayed stop.
     */
    private val stop = Runnable { stop() }

    /** Begin watching for messages on [subscriptionId]'s slot ([ANY_SIM] to accept every slot). */
    fun start(subscriptionId: Int) {
        // Stopping first prevents two receivers being registered at once and cancels any stop
        // still pending from an earlier session.
        stop()
        // Without RECEIVE_SMS the watcher stays off and onSms is never called.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val sub = intent.getIntExtra(EXTRA_SUBSCRIPTION_INDEX, intent.getIntExtra("subscription", NO_SIM))
                // A broadcast with no slot (-1) is still accepted: start(3) keeps sub 3 and -1 but
                // drops 2.
                if (subscriptionId != ANY_SIM && sub != NO_SIM && sub != subscriptionId) return
                val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().filterNotNull()
                // Segments with a null sender share the empty-string key. Each body joins segments
                // in broadcast order and takes the first segment's timestamp.
                parts.groupBy { it.displayOriginatingAddress.orEmpty() }.forEach { (sender, group) ->
                    val body = group.joinToString("") { it.displayMessageBody.orEmpty() }
                    Log.i(TAG, "sms received: length=${body.length}")
                    onSms(UssdSms(sender, body, group.first().timestampMillis, sub))
                }
            }
        }
        // Only broadcasters holding BROADCAST_SMS reach this receiver, and the handler runs
        // onReceive on the main thread.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
            Manifest.permission.BROADCAST_SMS,
            handler,
            ContextCompat.RECEIVER_EXPORTED, // delivered by the platform (com.android.phone), not by us
        )
        this.receiver = receiver
    }

    /** Keep listening for a fixed time after the dialogue ends, then stop. */
    fun stopLater() {
        // Repeated calls restart the 120-second window instead of queueing several stops.
        handler.removeCallbacks(stop)
        handler.postDelayed(stop, LISTEN_AFTER_SESSION_MS)
    }

    /** Stop now. Safe to call when not listening. */
    fun stop() {
        handler.removeCallbacks(stop)
        // runCatching swallows the exception thrown when the receiver is no longer registered.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
    }

    companion object {
        private const val TAG = "CabineUssd"

        /** Listen this long after a dialogue ends (see [stopLater]). */
        private const val LISTEN_AFTER_SESSION_MS = 120_000L

        /** Slot reported when a broadcast names none. */
        private const val NO_SIM = -1

        /** Pass to [start] to accept messages arriving on any slot. */
        const val ANY_SIM = -2

        private const val EXTRA_SUBSCRIPTION_INDEX = "android.telephony.extra.SUBSCRIPTION_INDEX"
    }
}
