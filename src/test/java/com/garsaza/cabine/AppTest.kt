package com.garsaza.cabine

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Robolectric has no WebView provider; Capacitor's Bridge asks for the service-worker controller. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val INSTANCE = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
        @JvmStatic @Implementation fun getInstance(): ServiceWorkerController = INSTANCE
    }
}

/** Keeps every script the bridge evaluates, where Robolectric's WebView keeps the last one. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Starts MainActivity as Android does and calls its plugins as the web layer does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app get() = RuntimeEnvironment.getApplication()
    private val web get() = activity.bridge.webView
    private var callbacks = 0

    @Before fun startApp() = launch()

    /** Android launching MainActivity, with [intent] when a notification was tapped. */
    fun launch(intent: Intent? = null) {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "130.0.0.0"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        callbacks = 0
    }

    /** Posts the bridge's message and returns its callback id; the answers come with [answers]. */
    fun post(plugin: String, method: String, options: String = "{}"): String {
        val id = (++callbacks).toString()
        val handler = shadowOf(web).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        idle()
        return id
    }

    /** Calls a plugin method and returns its answer, or null while it is pending. */
    fun call(plugin: String, method: String, options: String = "{}") = answers(post(plugin, method, options)).lastOrNull()

    /** What the bridge sent back to the WebView for callback [id], in order. */
    fun answers(id: String): List<JSONObject> = (shadowOf(web) as RecordingWebView).scripts
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.optString("callbackId") == id }

    /** Answers the last permission dialog as the person would. */
    fun answerPermissions(granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
        idle()
    }

    /** Waits, up to ten seconds, for the answer that a library's own threads give to callback [id]. */
    fun awaitAnswer(id: String): JSONObject {
        repeat(50) { if (answers(id).isEmpty()) { Thread.sleep(200); idle(100) } }
        return answers(id).single()
    }

    /** Lets the main looper and the plugins' thread run, [ms] of clock time on. */
    fun idle(ms: Long = 0) {
        if (ms > 0) ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        repeat(8) {
            ShadowLooper.idleMainLooper()
            for (looper in ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle()
            Thread.sleep(10)
        }
    }
}

fun JSONObject.data(): JSONObject = getJSONObject("data")
fun JSONObject.code(): String = getJSONObject("error").optString("code")

/** The view showing [text] in this view's tree, as the person finds it on screen. */
fun View.withText(text: String): View? =
    if (this is TextView && this.text == text) this
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }
