/*
 * Bridges NFC to JavaScript in two directions. share publishes a text through NfcShareService and
 * makes that service preferred for the current activity. read puts the foreground activity in
 * reader mode, sends the service's SELECT command to the tag and returns the decoded text. reading
 * and timeout are shared state that only finishRead clears. Every ending (tag answer, timer,
 * cancel, pause, destroy, reader-mode failure) goes through finishRead, so a pending call is
 * resolved once and reader mode is switched off.
 */
package com.garsaza.cabine.nfc

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Native NFC plugin with two one-directional modes:
 *  - share: the phone emulates a HostApduService and hands a short text
 *    (<= MAX_TEXT chars) to a reader that selects our AID;
 *  - read: reader mode on the foreground activity reads that AID and
 *    returns the text.
 */
@CapacitorPlugin(name = "Nfc")
class NfcPlugin : Plugin() {

    /**
     * Main-looper handler for the read timer and for handing tag results back from the binder
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var reading: PluginCall? = null
    private var timeout: Runnable? = null

    /**
     * Looked up on every access; null means the device has no NFC hardware, which status reports
     * as available false.
     */
    private val adapter: NfcAdapter?
        get() = NfcAdapter.getDefaultAdapter(context)

    /**
     * Host card emulation is a separate feature from NFC itself, and share needs both.
     */
    private val canEmulate: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    @PluginMethod
    fun status(call: PluginCall) {
        // canShare reflects hardware and features only; whether NFC is switched on is reported
        // separately as enabled.
        val a = adapter
        call.resolve(
            JSObject()
                .put("available", a != null)
                .put("enabled", a != null && a.isEnabled)
                .put("canShare", a != null && canEmulate)
        )
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        val intent = Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Falls back to the wireless settings screen if the NFC screen can't be started. The call
        // resolves either way, without saying which screen opened.
        runCatching { context.startActivity(intent) }.onFailure {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_WIRELESS_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        call.resolve()
    }

    @PluginMethod
    fun share(call: PluginCall) {
        // Null or whitespace-only input becomes empty and is refused. The length is counted in
        // chars after trimming, so the encoded payload can exceed MAX_TEXT bytes.
        val text = call.getString("text")?.trim().orEmpty()
        val a = adapter
        if (text.isEmpty() || text.length > MAX_TEXT || a == null || !canEmulate) {
            call.resolve(JSObject().put("on", false))
            return
        }
        // The payload is published before the preference is set, so any reader selecting the AID
        // gets it from this point.
        NfcShareService.share(text, SHARE_TTL_MS)
        // Prefer our HCE service while this activity is in the foreground;
        // the API ties the preference to an activity.
        activity?.runOnUiThread {
            runCatching {
                CardEmulation.getInstance(a)
                    .setPreferredService(activity, ComponentName(context, NfcShareService::class.java))
            }
        }
        // on only reports whether NFC is currently enabled; the text stays published even when
        // this is false.
        call.resolve(JSObject().put("on", a.isEnabled))
    }

    @PluginMethod
    fun stopShare(call: PluginCall) {
        stopSharing()
        call.resolve()
    }

    private fun stopSharing() {
        NfcShareService.stop()
        // The payload is withdrawn even without an adapter; only resetting the preferred service
        // needs one.
        val a = adapter ?: return
        activity?.runOnUiThread {
            runCatching { CardEmulation.getInstance(a).unsetPreferredService(activity) }
        }
    }

    @PluginMethod
    @Synchronized
    fun read(call: PluginCall) {
        val a = adapter
        if (a == null) {
            call.reject("Ce téléphone n'a pas de NFC.", "nfc_unavailable")
            return
        }
        if (!a.isEnabled) {
            call.reject("Le NFC est désactivé sur ce téléphone.", "nfc_disabled")
            return
        }
        // Replace any pending read (single owner for the reader mode).
        finishRead(null)
        reading = call
        // Defaults to 30 s and is clamped to 3–60 s, so 1000 becomes 3000 and 120000 becomes
        // 60000.
        val ms = (call.getInt("timeoutMs") ?: 30_000).toLong().coerceIn(3_000, MAX_READ_MS)
        // On expiry the call resolves with a null text instead of rejecting.
        val timer = Runnable { finishRead(null) }
        timeout = timer
        main.postDelayed(timer, ms)
        activity?.runOnUiThread {
            // If enabling reader mode throws, the pending call is resolved with null at once. The
            // flags skip the NDEF check because the peer is read through IsoDep, and they mute
            // platform sounds.
            runCatching {
                a.enableReaderMode(
                    activity,
                    { tag -> onTag(tag) },
                    NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    null
                )
            }.onFailure { finishRead(null) }
        }
    }

    @PluginMethod
    fun cancelRead(call: PluginCall) {
        finishRead(null)
        call.resolve()
    }

    private fun onTag(tag: Tag) {
        // Runs on the NFC binder thread; only IsoDep exchange here.
        val text = runCatching {
            // A tag without IsoDep, a connect or transceive error, or a bad answer all give null.
            // Null is ignored, so reader mode keeps waiting for another tag until the timer fires.
            IsoDep.get(tag)?.use { dep ->
                dep.timeout = 2000
                dep.connect()
                // A single SELECT of the share AID; the answer is the shared UTF-8 text followed
                // by 90 00.
                NfcShareService.readAnswer(dep.transceive(NfcShareService.selectCommand()))
            }
        }.getOrNull()
        // Posted so that finishRead runs on the main looper rather than the binder thread.
        if (text != null) main.post { finishRead(text) }
    }

    // Synchronized with read, which runs on the plugin's thread while the timer and a tag's answer
    // end a read on the main looper, so a read is resolved once and no stale timer survives.
    @Synchronized
    private fun finishRead(text: String?) {
        // The timer is cancelled first so a stale timeout cannot end a later read.
        timeout?.let { main.removeCallbacks(it) }
        timeout = null
        // Returns early when no read is pending, so repeated calls from the timer, cancel and
        // lifecycle hooks do nothing.
        val call = reading ?: return
        reading = null
        val a = adapter
        activity?.runOnUiThread { runCatching { a?.disableReaderMode(activity) } }
        // text is null after a timeout, cancel, pause, destroy or replacement by a newer read.
        call.resolve(JSObject().put("text", text))
    }

    override fun handleOnPause() {
        // Never keep the reader mode running once the activity is paused.
        finishRead(null)
        super.handleOnPause()
    }

    override fun handleOnDestroy() {
        // Destroy also withdraws the shared text, whereas pause leaves sharing running until
        // stopShare or the TTL ends it.
        finishRead(null)
        NfcShareService.stop()
        super.handleOnDestroy()
    }

    companion object {
        /**
         * Upper bound on the trimmed share text, in chars, checked in share.
         */
        const val MAX_TEXT = 400

        // The shared text stops being served on its own after this delay.
        const val SHARE_TTL_MS = 15 * 60 * 1000L
        const val MAX_READ_MS = 60_000L
    }
}
