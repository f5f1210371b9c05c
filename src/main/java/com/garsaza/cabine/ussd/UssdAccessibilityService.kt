/*
 * Joins the phone app's USSD dialogs to UssdController. While a session is active, each dialog seen
 * in the active window becomes one UssdScreen (its message, and whether it holds an input field),
 * handed to the controller with UssdScreenActions bound to that dialog; a dialog that shows the
 * request still running goes to onBusyScreen instead. While bound, it also serves the controller's
 * hooks: the cover shown over the dialer, the pin pad on which the person types the PIN, and the
 * typing of a saved PIN on the current dialog. Its views are built in code.
 */
package com.garsaza.cabine.ussd

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class UssdAccessibilityService : AccessibilityService() {

    /** The dialog last handed to the controller: the pin pad and the saved PIN are typed on it. */
    private var dialog: Dialog? = null
    private var coverView: View? = null
    private var padView: View? = null

    private val windows: WindowManager get() = getSystemService(WINDOW_SERVICE) as WindowManager

    override fun onServiceConnected() {
        connected = true
        UssdController.cover = ::showCover
        UssdController.pinPad = ::showPinPad
        UssdController.autoPin = { pin -> dialog?.reply(pin) == true }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        connected = false
        UssdController.cover = null
        UssdController.pinPad = null
        UssdController.autoPin = null
        showCover(null)
        showPinPad(false)
        dialog = null
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!UssdController.isActive) return
        val root = rootInActiveWindow ?: event.source ?: return
        // The cover and the pin pad are this app's own windows, not the operator's.
        if (root.packageName?.toString() == packageName) return
        val seen = read(root) ?: return
        if (seen.busy) {
            UssdController.onBusyScreen()
            return
        }
        dialog = seen
        UssdController.onScreen(UssdScreen(seen.message, seen.field != null), seen)
    }

    /**
     * Reads a dialog from the window's nodes: its texts are the message, an editable node is the
     * input field, buttons are its buttons and a progress bar shows the request still running. A
     * window with neither a button nor a progress bar is not a dialog, and gives null.
     */
    private fun read(root: AccessibilityNodeInfo): Dialog? {
        val lines = mutableListOf<String>()
        val buttons = mutableListOf<AccessibilityNodeInfo>()
        var field: AccessibilityNodeInfo? = null
        var busy = false
        fun visit(node: AccessibilityNodeInfo) {
            val kind = node.className?.toString().orEmpty()
            val text = node.text?.toString()
            when {
                kind.endsWith("ProgressBar") -> busy = true
                node.isEditable || kind.endsWith("EditText") -> field = node
                kind.endsWith("Button") -> buttons += node
                !text.isNullOrBlank() -> lines += text.trim()
            }
            for (i in 0 until node.childCount) node.getChild(i)?.let(::visit)
        }
        visit(root)
        if (buttons.isEmpty() && !busy) return null
        return Dialog(lines.joinToString("\n"), field, buttons, busy)
    }

    /** One dialog of the phone app, acted on through its nodes. */
    private inner class Dialog(
        val message: String,
        val field: AccessibilityNodeInfo?,
        val buttons: List<AccessibilityNodeInfo>,
        val busy: Boolean,
    ) : UssdScreenActions {
        private val infos = buttons.map { ButtonInfo(it.viewIdResourceName, it.text?.toString()) }

        override fun reply(text: String): Boolean {
            val input = field ?: return false
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
            }
            return input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) &&
                press(UssdButtons.positive(infos))
        }

        override fun cancel() {
            press(UssdButtons.negative(infos))
        }

        override fun dismiss() {
            performGlobalAction(GLOBAL_ACTION_BACK)
        }

        private fun press(index: Int?): Boolean =
            index != null && buttons[index].performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    /** Shows the app's snapshot with [text] over the dialer, or hides it on null. */
    private fun showCover(text: String?) {
        coverView?.let(::remove)
        coverView = null
        if (text == null) return
        val cover = FrameLayout(this).apply { setBackgroundColor(0xFFFFFFFF.toInt()) }
        UssdController.snapshot?.let { snapshot ->
            cover.addView(ImageView(this).apply {
                setImageBitmap(snapshot)
                scaleType = ImageView.ScaleType.FIT_XY
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        cover.addView(TextView(this).apply {
            this.text = text
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 17f
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(16), dp(24), dp(16))
            setBackgroundColor(0xCC1F2A44.toInt())
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        coverView = cover
        windows.addView(cover, overlay(MATCH_PARENT))
    }

    /**
     * Shows or hides the pad on which the person types the PIN, under the dialog's message. Valider
     * types the 4 to 8 digits into the dialog and replies, then hands the PIN to the controller.
     */
    private fun showPinPad(show: Boolean) {
        padView?.let(::remove)
        padView = null
        if (!show) return
        val typed = StringBuilder()
        val dots = TextView(this).apply {
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(0xFF1F2A44.toInt())
        }
        fun key(label: String, onClick: () -> Unit) = Button(this).apply {
            text = label
            setOnClickListener { onClick(); dots.text = "•".repeat(typed.length) }
        }
        val keys = GridLayout(this).apply { columnCount = 3 }
        for (digit in "1234567890") {
            if (digit == '0') keys.addView(key("Effacer") { if (typed.isNotEmpty()) typed.setLength(typed.length - 1) })
            keys.addView(key(digit.toString()) { if (typed.length < 8) typed.append(digit) })
        }
        keys.addView(key("Valider") {
            val pin = typed.toString()
            if (pin.length >= 4 && dialog?.reply(pin) == true) {
                UssdController.rememberTyped(pin)
                showPinPad(false)
            }
        })
        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(TextView(this@UssdAccessibilityService).apply {
                text = listOfNotNull("PIN", UssdController.operatorName).joinToString(" ")
                textSize = 17f
                gravity = Gravity.CENTER
                setTextColor(0xFF1F2A44.toInt())
            })
            addView(dots)
            addView(keys)
        }
        padView = pad
        windows.addView(pad, overlay(WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })
    }

    private fun overlay(height: Int) = WindowManager.LayoutParams(
        MATCH_PARENT, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    )

    private fun remove(view: View) {
        runCatching { windows.removeView(view) }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** True while the system has the service bound. */
        @Volatile var connected = false
            private set
    }
}
