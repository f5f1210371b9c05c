/*
 * Stand-in for the phone app and the operator's network, not the app's code. Called with the
 * app's ACTION_CALL for a USSD code, it shows the operator's menu to the accessibility service one
 * dialog at a time, as the nodes of the active window (Robolectric's AccessibilityService and
 * AccessibilityNodeInfo shadows), and answers each reply with the next screen. [menu] maps the
 * replies sent so far, joined by "/", to a screen's text: a screen with screens under it is a
 * dialog with an input field, Envoyer and Annuler; one without is a message with OK. A reply the
 * menu doesn't know gets the operator's refusal.
 */
package stubs

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UssdPhone(private val service: AccessibilityService, private val menu: Map<String, String>) {
    /** The replies sent to the operator, in order. */
    val replies = mutableListOf<String>()
    /** The replies that led to the dialog on screen, or null when none is. */
    var showing: String? = null
        private set
    private val main = Handler(Looper.getMainLooper())

    fun call(intent: Intent) {
        check(intent.action == Intent.ACTION_CALL && intent.data?.scheme == "tel") { "not a call: $intent" }
        show("")
    }

    private fun show(path: String) {
        showing = path
        val input = menu.keys.any { it != path && it.startsWith(if (path.isEmpty()) "" else "$path/") }
        var typed = ""
        val root = node("android.widget.FrameLayout").apply { packageName = "com.android.phone" }
        add(root, node("android.widget.TextView").apply { text = menu[path] ?: "Choix invalide."; viewIdResourceName = "android:id/message" })
        if (input) add(root, node("android.widget.EditText").apply { isEditable = true }, AccessibilityNodeInfo.ACTION_SET_TEXT) {
            typed = it!!.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
        }
        add(root, button("android:id/button1", if (input) "Envoyer" else "OK"), AccessibilityNodeInfo.ACTION_CLICK) {
            if (input) answer(path, typed) else close()
        }
        if (input) add(root, button("android:id/button2", "Annuler"), AccessibilityNodeInfo.ACTION_CLICK) { close() }
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    }

    /** The network answers a moment later with the screen under this reply. */
    private fun answer(path: String, reply: String) {
        replies += reply
        showing = null
        main.post { show(if (path.isEmpty()) reply else "$path/$reply") }
    }

    private fun close() {
        showing = null
        shadowOf(service).setRootInActiveWindow(null)
    }

    private fun node(kind: String) = AccessibilityNodeInfo().apply { className = kind }

    private fun button(id: String, label: String) = node("android.widget.Button").apply {
        viewIdResourceName = id
        text = label
    }

    /** Adds [child] to [parent]; [onAction] runs when the service performs [action] on it. */
    private fun add(parent: AccessibilityNodeInfo, child: AccessibilityNodeInfo, action: Int = 0, onAction: (Bundle?) -> Unit = {}) {
        shadowOf(child).setOnPerformActionListener { performed, args ->
            if (performed == action) onAction(args)
            true
        }
        shadowOf(parent).addChild(child)
    }

    companion object {
        /** The system binding an accessibility service, as when the person turns it on in the settings. */
        fun <T : AccessibilityService> bind(type: Class<T>): T = Robolectric.setupService(type).also {
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }
    }
}
