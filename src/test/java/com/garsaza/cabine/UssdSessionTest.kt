/*
 * Sets up a phone a USSD session can run on and drives whole sessions through the Ussd plugin.
 * UssdDeviceTest grants call and phone state permissions, declares one SIM with subscription id 1
 * and its phone account, binds the accessibility service, and builds a UssdPhone that answers from
 * a menu keyed by the replies so far. A session is posted, dialed by handing the call intent the
 * plugin started to that phone, then awaited on the clock. UssdSessionTest checks the step, goal,
 * explore and cancel modes and each refusal of run.
 */
package com.garsaza.cabine

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import com.garsaza.cabine.ussd.UssdAccessibilityService
import com.garsaza.cabine.ussd.UssdController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import stubs.UssdPhone

/** The phone a USSD session runs on: a SIM and its phone account, the accessibility service turned on, the operator's menu. */
abstract class UssdDeviceTest(private val menu: Map<String, String> = MENU) : AppTest() {
    lateinit var service: UssdAccessibilityService
    lateinit var phone: UssdPhone

    @Before fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        // Subscription 1 is the only SIM, so a run asking for 9 gets sim_not_found.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Orange").buildSubscriptionInfo()))
        // Registered with handle id 1, the same as the subscription id.
        app.getSystemService(TelecomManager::class.java)!!.registerPhoneAccount(PhoneAccount.builder(
            PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), "1"), "Orange")
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build())
        service = UssdPhone.bind(UssdAccessibilityService::class.java)
        phone = UssdPhone(service, menu)
    }

    /**
     * Cancels any session still running and tears the service down so no state carries into the
     * next test.
     */
    @After fun hangUp() {
        UssdController.cancel()
        service.onDestroy()
    }

    /** Runs a session as the web layer does, the phone answering its call, and gives its result. */
    fun session(options: String) = result(dial(post("Ussd", "run", options)))

    /**
     * Takes the next activity the app started, the call the plugin placed, and has the phone
     * answer it; returns the run id unchanged.
     */
    fun dial(run: String) = run.also { phone.call(shadowOf(app).nextStartedActivity) }

    fun result(run: String): JSONObject {
        // Advances the clock a second at a time, at most 40 times, until the run answers; single()
        // then throws if it never did or answered twice.
        repeat(40) { if (answers(run).isEmpty()) idle(1000) }
        return answers(run).single().data()
    }

    companion object {
        /**
         * Keys join the replies sent so far with slashes, the root menu under the empty key; a
         * transfer reaches its last screen after six replies.
         */
        val MENU = mapOf(
            "" to "Orange Money\n1. Transfert\n2. Solde\n3. Rallonge credit\n4. Forfaits",
            "1" to "Transfert\n1. Vers Orange Money\n2. Vers autre reseau\n0. Retour",
            "1/1" to "Entrez le numero du beneficiaire",
            "1/1/0102030405" to "Entrez le montant",
            "1/1/0102030405/5000" to "Entrez votre code PIN",
            "1/1/0102030405/5000/1234" to "Confirmez le transfert de 5000 FCFA vers 0102030405\n1. Confirmer\n2. Annuler",
            "1/1/0102030405/5000/1234/1" to "Transfert de 5000 FCFA vers 0102030405 reussi.",
            "2" to "Entrez votre code PIN",
            "2/1234" to "Votre solde est de 12500 FCFA.",
            "4" to "Forfaits\n1. Internet\n2. Appels",
            "4/1" to "Internet : 1 Go pour 500 F.",
        )
        /**
         * A JSON fragment without braces, spliced into run options next to code and subscription.
         */
        const val TRANSFER = """"goal":{"want":[{"words":["transfert"],"weight":5},{"words":["orange money"],"weight":3}],
            "inputs":[{"key":"to","words":["beneficiaire"],"value":"0102030405"},{"key":"amount","words":["montant"],"value":"5000"}]}"""
    }
}

class UssdSessionTest : UssdDeviceTest() {
    private fun steps(path: JSONObject) = path.getJSONArray("path").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("reply") } }

    @Test fun stepsSessionCompletes() {
        val screens = post("Ussd", "addListener", """{"eventName":"screen"}""")
        // Replies 4 then 1 reach the Internet offer, whose screen does not await input, and all
        // three screens reach the screen listener.
        val result = session("""{"code":"*144#","subscriptionId":1,"steps":[{"expected":"forfaits","reply":"4"},{"expected":"internet","reply":"1"}]}""")
        assertEquals("completed", result.getString("status"))
        assertEquals(listOf(MENU[""], MENU["4"], MENU["4/1"]), answers(screens).map { it.data().getString("text") })
        assertEquals(3, result.getJSONArray("screens").length())
        assertEquals(listOf("4", "1"), phone.replies)
        // Exactly one BACK global action is performed during the session.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
    }

    @Test fun goalSessionReachesItsAimAndMapsTheMenu() {
        val result = session("""{"code":"*144#","subscriptionId":1,"pin":"1234",$TRANSFER}""")
        assertEquals("completed", result.getString("status"))
        // The PIN given in the options is typed after the amount, then 1 confirms.
        assertEquals(listOf("1", "1", "0102030405", "5000", "1234", "1"), phone.replies)
        // The path keeps placeholders for the inputs; the map holds only the three menus before
        // the first typed value.
        assertEquals(listOf("1", "1", "{to}", "{amount}"), steps(result))
        assertEquals(listOf("" to true, "1" to true, "1/1" to true), result.getJSONArray("map").let { m ->
            (0 until m.length()).map { m.getJSONObject(it).run { getString("path") to getBoolean("awaitsInput") } } })
        // With a pin in the options, savedPinUsed is reported true along with pinReached.
        assertEquals(true to true, result.getBoolean("pinReached") to result.getBoolean("savedPinUsed"))
    }

    @Test fun exploreSessionStopsAtTheSecret() {
        val result = session("""{"code":"*144#","subscriptionId":1,"explore":["2"]}""")
        // Exploring reply 2 reaches the PIN prompt and stops there; the path's expected text is
        // the chosen menu line, and no dialog is left showing.
        assertEquals("aborted" to "explored", result.getString("status") to result.getString("reason"))
        assertEquals("""[{"expected":"2. Solde","reply":"2"}]""", result.getJSONArray("path").toString())
        assertEquals(2, result.getJSONArray("map").length())
        assertEquals(null, phone.showing)
    }

    @Test fun cancelEndsTheSessionOnScreenToo() {
        val id = dial(post("Ussd", "run", """{"code":"*144#","subscriptionId":1,"steps":[{"expected":"forfaits","reply":"4"}]}"""))
        call("Ussd", "cancel")
        assertEquals("cancelled", answers(id).single().data().getString("status"))
        // Cancelled before any screen, the phone shows nothing and got no replies.
        assertEquals(null to emptyList<String>(), phone.showing to phone.replies)
    }

    @Test fun runRefusals() {
        val steps = """"steps":[{"expected":"forfaits","reply":"4"}]"""
        // A code without the star and hash form is invalid_code, and a reply holding ; is
        // invalid_steps.
        assertEquals("invalid_code", call("Ussd", "run", """{"code":"144","subscriptionId":1,$steps}""")!!.code())
        assertEquals("sim_not_found", call("Ussd", "run", """{"code":"*144#","subscriptionId":9,$steps}""")!!.code())
        assertEquals("invalid_steps", call("Ussd", "run", """{"code":"*144#","subscriptionId":1,"steps":[{"expected":"forfaits","reply":"4;"}]}""")!!.code())
        val running = post("Ussd", "run", """{"code":"*144#","subscriptionId":1,$steps}""")
        // While one run is pending a second is refused as busy, and the first gets no answer from
        // that.
        assertEquals("busy", call("Ussd", "run", """{"code":"*144#","subscriptionId":1,$steps}""")!!.code())
        assertEquals(emptyList<Any>(), answers(running))
        service.onDestroy()
        // With the service destroyed the plugin refuses with accessibility_disabled; without
        // CALL_PHONE, with permission_missing.
        assertEquals("accessibility_disabled", call("Ussd", "run", """{"code":"*144#","subscriptionId":1,$steps}""")!!.code())
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        assertEquals("permission_missing", call("Ussd", "run", """{"code":"*144#","subscriptionId":1,$steps}""")!!.code())
    }
}
