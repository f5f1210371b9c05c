/*
 * Runs one USSD session at a time, held in a private Session that start creates and finish clears.
 * Each new screen is recorded and passed to the session's brain, and the action it returns is
 * carried out: a delayed reply, a PIN step (the saved PIN typed once, else the human), a
 * dismissal, or a cancellation. All delayed work and one shared timeout Runnable run on a
 * main-looper Handler, and the timeout is re-armed after every move. finish clears the session
 * first, so late callbacks and repeated ends do nothing, then reports the screens, the path and
 * the PIN flags.
 */
package com.garsaza.cabine.ussd

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Runs one USSD session at a time: every real screen is handed to a
 * [UssdBrain], and the action it returns is carried out on that screen.
 * A session ends as "completed", "aborted", "cancelled" or "timeout".
 */
object UssdController {

    /** How long we wait for a screen after each move before giving up. */
    private const val NETWORK_TIMEOUT_MS = 30_000L
    /** Pause between reading a screen and typing the reply. */
    private const val REPLY_DELAY_MS = 1_500L
    /** Pause before the saved PIN is typed. */
    private const val AUTO_PIN_DELAY_MS = 700L
    /** How long the human gets to type on the pin pad. */
    private const val HUMAN_TIMEOUT_MS = 120_000L

    /** Show the cover with the given text, or hide it on null. */
    var cover: ((String?) -> Unit)? = null

    /** Show or hide the pin pad while the human types. */
    var pinPad: ((Boolean) -> Unit)? = null

    /**
     * Type a saved PIN onto the real screen. False means it could not be
     * typed, and the human is asked instead.
     */
    var autoPin: ((String) -> Boolean)? = null

    /**
     * Delayed replies, the auto PIN step and the timeout are all posted to the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var session: Session? = null
    /**
     * One shared instance, so removeCallbacks in armTimeout always drops the previous arm before
     * posting again: 30 s without a new screen, or 120 s at the pin pad, ends the session as
     * "timeout".
     */
    private val timeout = Runnable { finish("timeout", null) }

    /** Last snapshot of the operator's page; cleared when the session ends. */
    var snapshot: Bitmap? = null
        private set

    /** True while a session is in progress. */
    val isActive get() = session != null

    /** The operator of the running session, or null when there is none. */
    val operatorName: String?
        get() = session?.operatorName

    /** The human typed the PIN; remember it for the result. */
    fun rememberTyped(value: String) {
        // Ignored when no session is running.
        session?.let { it.typedPin = value }
    }

    /** Keep the latest page snapshot. */
    fun useSnapshot(bitmap: Bitmap?) {
        snapshot = bitmap
    }

    /**
     * Wraps the fixed steps in a UssdEngine with no operator name and no saved PIN, and returns
     * the same Boolean as the main overload.
     */
    fun start(
        steps: List<UssdStep>,
        coverText: String,
        onScreen: (String) -> Unit,
        onFinish: (UssdResult) -> Unit,
    ) = start(UssdEngine(steps), coverText, onScreen, onFinish, null, null)

    /**
     * Start a session driven by [brain]. Returns false when a session is
     * already running. The network timeout is armed and the cover shown.
     */
    fun start(
        brain: UssdBrain,
        coverText: String,
        onScreen: (String) -> Unit,
        onFinish: (UssdResult) -> Unit,
        operatorName: String? = null,
        savedPin: String? = null,
    ): Boolean {
        // The running session is left untouched; the caller's onFinish for this attempt is never
        // called.
        if (session != null) return false
        session = Session(brain, coverText, onScreen, onFinish, operatorName, savedPin)
        armTimeout(NETWORK_TIMEOUT_MS)
        cover?.invoke(coverText)
        return true
    }

    /** The real screen changed. */
    fun onScreen(screen: UssdScreen, actions: UssdScreenActions) {
        val s = session ?: return
        // A repeated event for an equal screen is dropped, so the brain never sees it twice and
        // UssdEngine does not advance its step twice for one page.
        if (screen == s.lastScreen) return // re-event for the same page
        s.lastScreen = screen
        s.lastActions = actions
        // Only counts are logged, never the screen text.
        Log.i("CabineUssd", "screen ${s.screens.size + 1}: input=${screen.awaitsInput} lines=${screen.text.lines().size}")
        s.screens += screen.text
        s.onScreen(screen.text)

        when (val action = s.brain.onScreen(screen.text, screen.awaitsInput)) {
            is UssdAction.Reply -> {
                // Brings the cover back in case it was hidden for the human on an earlier screen.
                cover?.invoke(s.coverText)
                // Covers the 1.5 s pause; the wait restarts again once the reply is typed.
                armTimeout(NETWORK_TIMEOUT_MS)
                handler.postDelayed({
                    // If the session ended, or a different screen arrived during the pause, the
                    // reply was chosen for a page that is gone and must not be typed.
                    if (session !== s || s.lastScreen != screen) {
                        Log.i("CabineUssd", "reply skipped: the screen changed during the delay")
                        return@postDelayed
                    }
                    // A failed reply cancels the page and ends the session as aborted with
                    // "reply_failed".
                    if (actions.reply(action.text)) armTimeout(NETWORK_TIMEOUT_MS)
                    else {
                        actions.cancel()
                        finish("aborted", "reply_failed")
                    }
                }, REPLY_DELAY_MS)
            }
            is UssdAction.WaitForHuman -> {
                // onBusyScreen acts only while this flag is set.
                s.waitingForHuman = true
                val pin = s.savedPin
                // Example: on the first PIN screen with a saved PIN, it is typed after 700 ms; if
                // a PIN screen comes again, savedPinUsed is already true, so the else branch marks
                // it rejected and asks the human.
                if (pin != null && !s.savedPinUsed) {
                    // Type the saved PIN once, after a short pause; the human is
                    // asked only if it could not be typed.
                    s.savedPinUsed = true
                    armTimeout(NETWORK_TIMEOUT_MS)
                    handler.postDelayed({
                        // The session may have ended during the pause.
                        if (session !== s) return@postDelayed
                        // A missing autoPin callback counts as a failure, the same as false: the saved
                        // PIN was not typed, so it is not counted as used.
                        if (autoPin?.invoke(pin) != true) { s.savedPinUsed = false; askHuman() }
                    }, AUTO_PIN_DELAY_MS)
                } else {
                    // Either there is no saved PIN, or it was already typed and
                    // the screen asks again, so it was refused.
                    if (s.savedPinUsed) s.savedPinRejected = true
                    askHuman()
                }
            }
            // Dismisses the page before the session is closed.
            UssdAction.Finish -> {
                actions.dismiss()
                finish("completed", null)
            }
            is UssdAction.Abort -> {
                actions.cancel()
                finish("aborted", action.reason)
            }
        }
    }

    private fun askHuman() {
        // The pin pad is shown and the human gets the longer 120 s timeout.
        cover?.invoke(null) // the human must see the page
        pinPad?.invoke(true)
        armTimeout(HUMAN_TIMEOUT_MS)
    }

    /** A busy screen is up: stop waiting for the human and bring the cover back. */
    fun onBusyScreen() {
        // Does nothing when no session runs or nobody is being asked to type.
        val s = session ?: return
        if (!s.waitingForHuman) return
        s.waitingForHuman = false
        pinPad?.invoke(false)
        cover?.invoke(s.coverText)
    }

    /** Cancel the session, on screen too. */
    fun cancel() {
        // With no page seen yet there is nothing to cancel on screen; with no session, finish
        // returns at once.
        session?.lastActions?.cancel()
        finish("cancelled", null)
    }

    /** End the session as aborted for [reason]. */
    fun fail(reason: String) = finish("aborted", reason)

    private fun armTimeout(delayMs: Long) {
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, delayMs)
    }

    private fun finish(status: String, reason: String?) {
        // The session is cleared before anything else, so a second finish (a timeout racing a
        // cancel) returns here, and pending callbacks see session !== s.
        val s = session ?: return
        session = null
        handler.removeCallbacks(timeout)
        pinPad?.invoke(false)
        cover?.invoke(null)
        snapshot = null
        // A saved PIN that was accepted is not returned; otherwise the PIN the
        // human typed, if any, is.
        val rememberedPin =
            if (s.savedPinUsed && !s.savedPinRejected) null else s.typedPin
        // The screens are copied with toList, so the result does not share the session's list.
        s.onFinish(
            UssdResult(
                status, reason, s.screens.toList(), s.brain.path,
                s.brain.pinReached, rememberedPin, s.savedPinUsed, s.savedPinRejected,
            ),
        )
    }

    /**
     * All per-session state lives here and is dropped at once in finish; lastScreen serves the
     * duplicate check and the stale-reply check, lastActions serves cancel.
     */
    private class Session(
        val brain: UssdBrain,
        val coverText: String,
        val onScreen: (String) -> Unit,
        val onFinish: (UssdResult) -> Unit,
        val operatorName: String?,
        val savedPin: String?,
    ) {
        val screens = mutableListOf<String>()
        var lastScreen: UssdScreen? = null
        var lastActions: UssdScreenActions? = null
        var waitingForHuman = false
        var typedPin: String? = null
        var savedPinUsed = false
        var savedPinRejected = false
    }
}
