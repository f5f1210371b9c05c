/*
 * Exposes USSD sessions, SIM selection, SMS reading and PIN storage to the JavaScript side of a
 * Capacitor app. A session starts in run: it validates the call, picks the SIM and its Telecom
 * phone account, and builds a brain (a fixed-step UssdEngine or a UssdMapRecorder around an
 * explorer or navigator). It then starts UssdController on the main thread and places an
 * ACTION_CALL for the code. The controller's end callback resolves the call once. Shared state is
 * the typed PIN held for a short window, the SMS sender filter and the lazily built PinVault and
 * UssdSmsWatcher. Permission and settings helpers feed the status object returned by several
 * methods.
 */
package com.garsaza.cabine.ussd

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONException
import org.json.JSONObject

/**
 * Pont USSD pour Capacitor : le plugin lance le code via Telecom et suit la session
 * par l'AccessibilityService.
 */
@CapacitorPlugin(
    name = "Ussd",
    permissions = [
        Permission(alias = "phone", strings = [Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE]),
        Permission(alias = "sms", strings = [Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS])
    ]
)
class UssdPlugin : Plugin() {

    /** PIN tapé à l'écran pendant la session, à proposer à la sauvegarde après coup. */
    private class TypedPin(val accountId: String, val operatorName: String?, val pin: String, val at: Long)
    /**
     * Set only when a session ends as completed with an account id and a typed PIN; any other
     * session end sets it back to null, and saveTypedPin and forgetTypedPin also clear it.
     */
    private var typed: TypedPin? = null

    private val vault by lazy { PinVault(context) }
    /** Expéditeurs SMS normalisés à relayer. */
    @Volatile private var smsSenders: List<String> = emptyList()

    /**
     * The callback relays a message only if its sender, reduced to uppercase letters and digits,
     * is in smsSenders. For example, a sender shown as "abc-123" becomes "ABC123" and must appear
     * in that form in the list.
     */
    private val smsWatcher by lazy {
        UssdSmsWatcher(context) { message ->
            if (normalize(message.sender) in smsSenders) {
                notifyListeners("sms", JSObject()
                    .put("sender", message.sender).put("body", message.body)
                    .put("receivedAt", message.receivedAt).put("subscriptionId", message.subscriptionId))
            }
        }
    }

    /**
     * Reading smsWatcher here builds the watcher if it was never used, so stop always has an
     * instance to act on.
     */
    override fun handleOnDestroy() {
        smsWatcher.stop()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(statusResult())
    }

    /** Démarre l'écoute SMS chez l'opérateur du compte courant. L'appelant fournit les expéditeurs. */
    @PluginMethod
    fun watchSms(call: PluginCall) {
        val senders = normalizedSenders(call)
        // No usable sender or no SMS permission resolves quietly without starting anything, so the
        // JS side gets no error.
        if (senders.isEmpty() || !hasSmsPermission()) {
            call.resolve()
            return
        }
        bridge.executeOnMainThread {
            // Ne jamais changer la cible pendant une session USSD : ses réponses passent là.
            if (!UssdController.isActive) {
                smsSenders = senders
                smsWatcher.start(UssdSmsWatcher.ANY_SIM)
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun stopWatchingSms(call: PluginCall) {
        bridge.executeOnMainThread {
            // While a session is active, the watcher is left running because that session's SMS
            // listening depends on it.
            if (!UssdController.isActive) smsWatcher.stop()
            call.resolve()
        }
    }

    /**
     * Lit les SMS reçus chez l'opérateur. Bornée sur l'expéditeur, la fenêtre et le nombre
     * de résultats.
     */
    @PluginMethod
    fun readSms(call: PluginCall) {
        val senders = normalizedSenders(call)
        if (senders.isEmpty() || !hasSmsPermission()) {
            call.resolve(JSObject().put("messages", JSArray()))
            return
        }
        val subscriptionId = call.getInt("subscriptionId")
        // The Long literal keeps the product in Long: 60 days is 5,184,000,000 ms, which would
        // overflow Int (max 2,147,483,647).
        val cutoff = System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000
        val messages = JSArray()
        try {
            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf("address", "body", "date", "sub_id"),
                "date >= ?", arrayOf(cutoff.toString()), "date DESC"
            )?.use { cursor ->
                while (cursor.moveToNext() && messages.length() < 80) {
                    // Rows come newest first, and the loop stops once 80 messages are collected. A
                    // null address becomes empty, normalizes to "", and never matches because
                    // normalizedSenders drops empty entries.
                    val address = cursor.getString(0) ?: ""
                    if (normalize(address) !in senders) continue
                    val sub = cursor.getInt(3)
                    // A row is skipped only when both ids are known and differ. A row with sub 0
                    // or -1 is kept even when a subscriptionId was requested, and no requested id
                    // keeps every SIM.
                    if (subscriptionId != null && sub > 0 && sub != subscriptionId) continue
                    messages.put(JSObject()
                        .put("sender", address).put("body", cursor.getString(1) ?: "")
                        .put("receivedAt", cursor.getLong(2)).put("subscriptionId", sub))
                }
            }
        } catch (e: RuntimeException) {
            call.reject("Lecture des SMS impossible.", "sms_unreadable")
            return
        }
        call.resolve(JSObject().put("messages", messages))
    }

    private fun normalizedSenders(call: PluginCall): List<String> {
        val raw = call.getArray("smsFrom")?.toList<String>().orEmpty()
        // Entries made only of punctuation normalize to "" and are removed. For example, ["+",
        // "Orange Money"] gives ["ORANGEMONEY"].
        return raw.map { normalize(it) }.filter { it.isNotEmpty() }
    }

    private fun normalize(sender: String): String = sender.replace(Regex("[^A-Za-z0-9]"), "").uppercase()

    @PluginMethod
    fun requestSmsPermission(call: PluginCall) {
        if (hasSmsPermission()) {
            call.resolve(statusResult())
        } else {
            // The permission result comes back through smsPermissionResult, named by the string
            // passed here; renaming that method breaks the callback.
            requestPermissionForAlias("sms", call, "smsPermissionResult")
        }
    }

    @PermissionCallback
    private fun smsPermissionResult(call: PluginCall) {
        call.resolve(statusResult())
    }

    @PluginMethod
    fun requestPhonePermission(call: PluginCall) {
        if (hasPhonePermission()) {
            call.resolve(statusResult())
        } else {
            requestPermissionForAlias("phone", call, "phonePermissionResult")
        }
    }

    @PermissionCallback
    private fun phonePermissionResult(call: PluginCall) {
        call.resolve(statusResult())
    }

    @PluginMethod
    fun openAccessibilitySettings(call: PluginCall) {
        // Android 11+ : deep-link vers l'entrée du service ; sinon, ou en cas de refus,
        // la liste générale d'accessibilité.
        val component = ComponentName(context, UssdAccessibilityService::class.java)
        val detail = Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
            .putExtra(Intent.EXTRA_COMPONENT_NAME, component.flattenToString())
        // The && short-circuits, so before Android 11 the detail intent is never tried and only
        // the general list opens.
        val opened = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && open(detail)
        if (!opened) open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        call.resolve()
    }

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)))
        call.resolve()
    }

    /** Renvoie vers l'exclusion d'optimisation batterie, sinon vers la fiche de l'app. */
    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        if (!open(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)))
        }
        call.resolve()
    }

    /**
     * Returns false when no activity can handle the intent or the start throws, so callers can
     * fall back to another screen.
     */
    private fun open(intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (e: RuntimeException) { false }

    @PluginMethod
    fun listSims(call: PluginCall) {
        if (!hasPhonePermission()) {
            call.reject("Autorisation téléphone manquante.", "permission_missing"); return
        }
        val sims = JSArray()
        for (sim in activeSubscriptions()) {
            sims.put(JSObject()
                .put("subscriptionId", sim.subscriptionId)
                .put("slot", sim.simSlotIndex + 1)
                .put("carrierName", sim.carrierName?.toString().orEmpty()))
        }
        call.resolve(JSObject().put("sims", sims))
    }

    /** Démarre une session USSD ; l'appel est résolu une seule fois avec le résultat. */
    @PluginMethod
    fun run(call: PluginCall) {
        val code = call.getString("code").orEmpty().trim()
        val subscriptionId = call.getInt("subscriptionId")
        // The cover text is cut to 120 characters, and a missing or blank value falls back to the
        // default label.
        val cover = call.getString("coverText")?.take(120)?.takeIf { it.isNotBlank() } ?: "Opération en cours…"
        val smsFrom = normalizedSenders(call)
        val accountId = call.getString("accountId")?.takeIf { it.isNotBlank() }
        val operatorName = call.getString("operatorName")?.take(30)?.takeIf { it.isNotBlank() }
        // getBoolean returns a nullable Boolean, so the == true comparison turns null into false.
        val useSavedPin = call.getBoolean("useSavedPin", false) == true
        // PIN fourni par l'appelant.
        val typedPin = call.getString("pin")?.takeIf { it.matches(Regex("^[0-9]{4,8}$")) }

        // Checks run cheapest first, and each rejects and returns. A missing subscriptionId
        // matches no SIM and ends in sim_not_found.
        if (!UssdEngine.isValidCode(code)) {
            call.reject("Code USSD invalide.", "invalid_code"); return
        }
        if (!hasPhonePermission()) {
            call.reject("Autorisation téléphone manquante.", "permission_missing"); return
        }
        if (!UssdAccessibilityService.connected) {
            call.reject("Service d'accessibilité inactif.", "accessibility_disabled"); return
        }
        val sim = activeSubscriptions().firstOrNull { it.subscriptionId == subscriptionId }
            ?: run { call.reject("SIM introuvable.", "sim_not_found"); return }
        val account = phoneAccountFor(sim)
            ?: run { call.reject("Impossible de sélectionner cette SIM.", "sim_not_selectable"); return }

        // Exploration du menu, mission par objectif, ou étapes fixes.
        val explore = call.getArray("explore")?.toList<Any>()?.map { it.toString() }
        // Precedence is explore, then goal, then steps. Malformed JSON or a rejected step list
        // gives the same invalid_steps error.
        val brain = try {
            when {
                explore != null -> UssdMapRecorder(UssdExplorer(explore))
                call.getObject("goal") != null -> UssdMapRecorder(UssdNavigator(readGoal(call.getObject("goal"))))
                else -> UssdEngine(readSteps(call))
            }
        } catch (e: IllegalArgumentException) {
            call.reject("Étapes automatiques invalides.", "invalid_steps"); return
        } catch (e: JSONException) {
            call.reject("Étapes automatiques invalides.", "invalid_steps"); return
        }
        val activity = activity

        // Both PIN paths end here, including the asynchronous vault path, so all session state
        // changes happen on the main thread.
        fun launch(pin: String?) {
            bridge.executeOnMainThread {
                // This check runs again on the main thread because another run call may have
                // started a session between validation and this point.
                if (UssdController.isActive) { call.reject("Une session USSD est déjà en cours.", "busy"); return@executeOnMainThread }
                // The app window is captured before the dialer takes the foreground and handed to
                // the controller before start.
                UssdController.useSnapshot(captureApp())
                val started = UssdController.start(brain, cover,
                    { text -> notifyListeners("screen", JSObject().put("text", text)) },
                    { result ->
                        // L'écoute SMS s'arrête en différé, pour une confirmation reçue juste après.
                        smsWatcher.stopLater()
                        // PIN sauvegardé refusé par le réseau : on le retire du coffre.
                        if (result.savedPinRejected && accountId != null) vault.remove(accountId)
                        // A PIN is kept for later saving only after a completed session. A failed
                        // or cancelled session discards any earlier typed PIN.
                        val completed = result.status == "completed"
                        typed = if (completed && accountId != null && result.typedPin != null)
                            TypedPin(accountId, operatorName, result.typedPin, System.currentTimeMillis()) else null
                        call.resolve(result.toJson().also { json ->
                            if (brain is UssdMapRecorder) json.put("map", JSArray().also { arr ->
                                for (screen in brain.screens) arr.put(JSObject()
                                    .put("path", screen.path).put("text", screen.text)
                                    .put("awaitsInput", screen.awaitsInput))
                            })
                        })
                    }, operatorName, pin
                )
                // start returning false is treated like the busy check above: the call is rejected
                // and the SMS watcher is left untouched.
                if (!started) {
                    call.reject("Une session USSD est déjà en cours.", "busy"); return@executeOnMainThread
                }
                // The sender filter and watcher target are switched only after the session is
                // claimed, and the watcher follows the SIM that places the call.
                smsSenders = smsFrom
                smsWatcher.start(sim.subscriptionId)
                try {
                    context.startActivity(callIntent(code, account, sim.simSlotIndex))
                } catch (e: RuntimeException) {
                    // A failed dial is reported through the controller rather than rejected here,
                    // so the end callback stays the single place that resolves the call.
                    UssdController.fail("launch_failed")
                }
            }
        }

        when {
            // 1) PIN fourni. 2) PIN sauvegardé, lu ici par le coffre sans passer par le JS.
            // 3) Sinon, lancement sans PIN.
            typedPin != null -> launch(typedPin)
            // The vault path needs an account id, a stored PIN and a live activity. Any outcome
            // other than Done, such as a cancelled prompt, still launches the session, without a
            // PIN.
            useSavedPin && accountId != null && vault.has(accountId) && activity != null ->
                vault.read(activity, accountId, operatorName) { outcome ->
                    (outcome as? PinVault.Outcome.Done)?.value?.let(::launch) ?: launch(null)
                }
            else -> launch(null)
        }
    }

    /** État du PIN sauvegardé pour ce compte, et de celui venu d'être tapé à l'écran. */
    @PluginMethod
    fun pinState(call: PluginCall) {
        val accountId = call.getString("accountId").orEmpty()
        // A typed PIN counts only for the same account and within TYPED_PIN_MS. For example, typed
        // at t, it is reported at t+9 minutes but not at t+11, and an empty accountId never
        // matches a stored one.
        val fresh = typed?.takeIf { it.accountId == accountId && System.currentTimeMillis() - it.at < TYPED_PIN_MS }
        call.resolve(JSObject()
            .put("saved", accountId.isNotEmpty() && vault.has(accountId))
            .put("canSave", vault.canSave())
            .put("typed", fresh != null))
    }

    /** Sauvegarde le PIN tapé à l'écran dans le coffre. */
    @PluginMethod
    fun saveTypedPin(call: PluginCall) {
        val accountId = call.getString("accountId").orEmpty()
        // Uses the same freshness rule as pinState, so the UI can only offer saving when this call
        // will find the PIN.
        val pin = typed?.takeIf { it.accountId == accountId && System.currentTimeMillis() - it.at < TYPED_PIN_MS }
        val fragmentActivity = activity
        if (pin == null || fragmentActivity == null) { call.reject("Aucun PIN à sauvegarder.", "nothing"); return }
        vault.save(fragmentActivity, accountId, pin.pin, pin.operatorName) { outcome ->
            when (outcome) {
                is PinVault.Outcome.Done -> { typed = null; call.resolve(JSObject().put("saved", true)) }
                PinVault.Outcome.Cancelled -> call.reject("Annulé.", "cancelled")
                is PinVault.Outcome.Failed -> call.reject("Impossible de sauvegarder le PIN.", "failed")
            }
        }
    }

    @PluginMethod
    fun forgetTypedPin(call: PluginCall) { typed = null; call.resolve() }

    /** Efface un PIN sauvegardé. */
    @PluginMethod
    fun removePin(call: PluginCall) {
        // A missing accountId removes nothing, and the call still resolves.
        call.getString("accountId")?.let(vault::remove)
        call.resolve()
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        bridge.executeOnMainThread {
            UssdController.cancel()
            call.resolve()
        }
    }

    /** Lit les étapes fixes ; le moteur les valide à la construction. */
    private fun readSteps(call: PluginCall): List<UssdStep> {
        // No steps array gives an empty list. A missing expected or reply field throws
        // JSONException, which run turns into invalid_steps.
        val values = call.getArray("steps") ?: return emptyList()
        val steps = (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            UssdStep(value.getString("expected"), value.getString("reply"))
        }
        // The instance is discarded. Its constructor throwing on bad steps is what makes this a
        // check.
        UssdEngine(steps) // valide les étapes
        return steps
    }

    /** Lit la mission (mots voulus ou évités, devises, entrées, indices) depuis le JSON. */
    private fun readGoal(goal: JSONObject): UssdGoal {
        // Blank entries are dropped before the cap, so up to 40 non-blank strings are kept.
        fun strings(name: String): List<String> {
            val values = goal.optJSONArray(name) ?: return emptyList()
            return (0 until values.length()).map(values::getString).filter(String::isNotBlank).take(40)
        }
        fun weighted(name: String): List<UssdWords> {
            val values = goal.optJSONArray(name) ?: return emptyList()
            return (0 until values.length()).map {
                val entry = values.getJSONObject(it)
                val words = entry.getJSONArray("words")
                // Weights are clamped into 1..20. For example, 0 becomes 1 and 50 becomes 20. A
                // missing weight or words field throws JSONException.
                UssdWords((0 until words.length()).map(words::getString),
                    entry.getInt("weight").coerceIn(1, 20))
            }
        }
        // Each input needs key, words and value. Any missing field throws JSONException and the
        // whole run is rejected.
        val inputs = goal.optJSONArray("inputs")?.let { values ->
            (0 until values.length()).map { index ->
                val item = values.getJSONObject(index)
                val input = item.getJSONArray("words")
                UssdInput(item.getString("key"),
                    (0 until input.length()).map(input::getString), item.getString("value"))
            }
        } ?: emptyList()
        // Les NEVER par défaut restent toujours, complétés par ceux de l'appelant.
        val never = (UssdGoal.DEFAULT_NEVER + strings("never")).distinct()
        // Arguments are positional in UssdGoal's order: want, avoid, never, currency,
        // otherCurrency, inputs, hints, taught.
        return UssdGoal(weighted("want"), weighted("avoid"), never,
            strings("currency"), strings("otherCurrency"), inputs, strings("hints"), strings("taught"))
    }

    /**
     * Capture de la fenêtre de l'app, juste avant de lancer la session. null si la vue
     * n'est pas capturable.
     */
    private fun captureApp(): Bitmap? = runCatching {
        // runCatching turns a missing activity or window, or a failed draw, into null.
        val view = activity.window.decorView
        // Before layout the view has zero size, and createBitmap would reject that, so null is
        // returned instead.
        if (view.width <= 0 || view.height <= 0) return@runCatching null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        bitmap
    }.getOrNull()

    /** Appel du code USSD sur le compte de la SIM choisie, avec les extras de slot usuels. */
    private fun callIntent(code: String, account: PhoneAccountHandle, simSlot: Int): Intent {
        // Uri.fromParts encodes the code, so '#' and '*' stay part of the number instead of being
        // read as a URI fragment. The phone account and the several slot extras all point at the
        // same SIM.
        return Intent(Intent.ACTION_CALL, Uri.fromParts("tel", code, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            .putExtra("com.android.phone.force.slot", true)
            .putExtra("com.android.phone.extra.slot", simSlot)
            .putExtra("simSlot", simSlot)
            .putExtra("slot", simSlot)
    }

    private fun activeSubscriptions(): List<SubscriptionInfo> {
        val manager = context.getSystemService(SubscriptionManager::class.java)
        return manager?.activeSubscriptionInfoList ?: emptyList()
    }

    private fun phoneAccountFor(sim: SubscriptionInfo): PhoneAccountHandle? {
        val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Tried in order: match by subscription id, then by account id text, then by position. The
        // first hit returns.
        val accounts = telecom.callCapablePhoneAccounts

        // Android 11+ expose l'abonnement associé au compte téléphonique.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The return inside let leaves phoneAccountFor directly. createForPhoneAccountHandle
            // gives null for accounts with no telephony, so those never match.
            accounts.firstOrNull { account ->
                telephony.createForPhoneAccountHandle(account)?.subscriptionId == sim.subscriptionId
            }?.let { return it }
        }
        // Repli sur le compte dont l'identifiant est le numéro d'abonnement.
        accounts.firstOrNull { it.id == sim.subscriptionId.toString() }?.let { return it }

        // Dernier repli : le compte au rang du slot SIM.
        return accounts.getOrNull(sim.simSlotIndex)
    }

    private fun statusResult(): JSObject = JSObject()
        .put("phonePermission", hasPhonePermission())
        .put("smsPermission", hasSmsPermission())
        .put("phoneDenied", getPermissionState("phone") == PermissionState.DENIED)
        .put("smsDenied", getPermissionState("sms") == PermissionState.DENIED)
        .put("accessibilityEnabled", UssdAccessibilityService.connected)
        .put("accessibilityInSettings", serviceInSettings())
        .put("restrictedSettings", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !fromStore())
        .put("batteryOptimized", batteryOptimized())

    /** Le service figure-t-il dans la liste des services d'accessibilité activés ? */
    private fun serviceInSettings(): Boolean {
        val flat = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val ours = ComponentName(context, UssdAccessibilityService::class.java)
        // The setting is a colon-separated list of flattened component names. Comparing parsed
        // ComponentName values accepts both short and full class forms, and malformed entries
        // parse to null and never match.
        return flat.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }

    /**
     * true = installé par un installeur connu autre que le PackageInstaller système ;
     * false = APK installé à la main, installeur inconnu ou requête en échec.
     */
    private fun fromStore(): Boolean = try {
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
        // A null installer or either system package installer counts as not from a store.
        installer != null && installer != "com.google.android.packageinstaller" &&
            installer != "com.android.packageinstaller"
    } catch (e: Exception) { false }

    /** true = l'app n'est PAS exemptée des restrictions de batterie. */
    private fun batteryOptimized(): Boolean {
        // Without a PowerManager, the app is reported as not optimized.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return !power.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun hasPhonePermission(): Boolean = getPermissionState("phone") == PermissionState.GRANTED

    private fun hasSmsPermission(): Boolean = getPermissionState("sms") == PermissionState.GRANTED

    /**
     * Only whether a PIN was typed is exported, never its digits, and each path step becomes an
     * {expected, reply} object.
     */
    private fun UssdResult.toJson(): JSObject = JSObject()
        .put("status", status)
        .put("reason", reason)
        .put("screens", JSArray().also { values -> screens.forEach(values::put) })
        .put("path", JSArray().also { values ->
            path.forEach { values.put(JSObject().put("expected", it.expected).put("reply", it.reply)) }
        })
        .put("pinReached", pinReached)
        .put("pinTyped", typedPin != null)
        .put("savedPinUsed", savedPinUsed)
        .put("savedPinRejected", savedPinRejected)

    /**
     * The window is 10 × 60 × 1000 = 600,000 ms, that is 10 minutes, counted from the session end
     * that stored the PIN.
     */
    private companion object PinTimes {
        /** Fenêtre pendant laquelle le PIN tapé peut être proposé à la sauvegarde. */
        const val TYPED_PIN_MS = 10L * 60 * 1000
    }
}
