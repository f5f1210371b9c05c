/*
 * Runs balance sessions that stop at the operator's PIN prompt, checking how a PIN typed on the
 * app's pad is held, saved behind a fingerprint prompt, typed back and dropped. The menu refuses
 * the first 1234 and gives the balance after a second, so each run sees one refusal and one retry.
 * pinState reads two flags for an account: whether a PIN is saved, and whether a typed one is held
 * for saving. AndroidKeyStore.install and a strong fingerprint are set up before each test.
 */
package com.garsaza.cabine

import android.view.WindowManager
import android.view.WindowManagerImpl
import com.garsaza.cabine.ussd.UssdController
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.AndroidKeyStore

/**
 * Menu keys are the replies so far joined by slashes: 2/1234 now refuses and 2/1234/1234 reaches
 * the balance.
 */
class UssdPinTest : UssdDeviceTest(MENU + ("2/1234" to "PIN incorrect. Entrez votre code PIN") + ("2/1234/1234" to "Solde : 12500 FCFA.")) {
    /**
     * Left without its closing brace, so callers append more fields and the brace.
     */
    private val balance = """{"code":"*144#","subscriptionId":1,"accountId":"om-1","operatorName":"Orange","steps":[{"expected":"solde","reply":"2"}]"""

    @Before fun fingerprint() {
        AndroidKeyStore.install()
        fingerprint(STRONG)
    }

    /** The person types on the pin pad over the operator's dialog. */
    private fun tap(vararg keys: String) {
        // The pad is the last view the accessibility service added to its window manager; its keys
        // are found by their text.
        val pad = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java) as WindowManagerImpl).views.last()
        keys.forEach { pad.withText(it)!!.performClick() }
        idle()
    }

    /** A balance session run with the saved PIN, read after the fingerprint prompt, until the PIN has been offered. */
    private fun savedPinRun() = post("Ussd", "run", """$balance,"useSavedPin":true}""").also {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        dial(it)
        idle(3000)
    }

    private fun pinState() = call("Ussd", "pinState", """{"accountId":"om-1"}""")!!.data().run { getBoolean("saved") to getBoolean("typed") }

    @Test fun typedPinIsSavedThenTypedOnceAndRemovedWhenRefused() {
        val typed = dial(post("Ussd", "run", "$balance}"))
        idle(2000)
        // The first 1234 meets the refusal, the second gets the balance.
        tap("1", "2", "3", "4", "Valider")
        idle(2000)
        tap("1", "2", "3", "4", "Valider")
        assertEquals(true, result(typed).getBoolean("pinTyped"))
        // Typed but not yet saved; saving it behind the fingerprint then moves it from typed to
        // saved.
        assertEquals(false to true, pinState())
        val save = post("Ussd", "saveTypedPin", """{"accountId":"om-1"}""")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(true, answers(save).single().data().getBoolean("saved"))
        assertEquals(true to false, pinState())

        // The operator refuses the saved PIN and asks again: it is removed, the person types it.
        val saved = savedPinRun()
        // The saved 1234 is refused, so it is removed and the person's 5678 completes the run.
        tap("5", "6", "7", "8", "Valider")
        val rejected = result(saved)
        assertEquals(listOf(true, true, "completed"), listOf(rejected.getBoolean("savedPinUsed"), rejected.getBoolean("savedPinRejected"), rejected.getString("status")))
        // Both runs: 2, 1234 refused, 1234 accepted; then 2, the saved 1234 refused, 5678 typed.
        assertEquals(listOf("2", "1234", "1234", "2", "1234", "5678"), phone.replies)
        assertEquals(false to true, pinState())
    }

    /** A session where the person types [pin] on the pad, which the operator takes. */
    private fun typedSession(pin: String) {
        val run = dial(post("Ussd", "run", """{"code":"*144#","subscriptionId":1,"accountId":"om-1","steps":[{"expected":"solde","reply":"2"}]}"""))
        idle(2000)
        tap(*pin.map(Char::toString).toTypedArray(), "Valider")
        result(run)
    }

    @Test fun savedPinIsTypedOnce() {
        typedSession("9999")
        call("Ussd", "saveTypedPin", """{"accountId":"om-1"}""")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        val saved = post("Ussd", "run", """{"code":"*144#","subscriptionId":1,"accountId":"om-1","useSavedPin":true,"steps":[{"expected":"solde","reply":"2"}]}""")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        val result = result(dial(saved))
        assertEquals(true to false, result.getBoolean("savedPinUsed") to result.getBoolean("savedPinRejected"))
        // The saved 9999 is typed once per run, right after the reply 2.
        assertEquals(listOf("2", "9999", "2", "9999"), phone.replies)
        assertEquals(true to false, pinState())

        // The dialog doesn't take the saved PIN: the person types theirs, and the saved one stays.
        UssdController.autoPin = { false }
        val untyped = savedPinRun()
        tap("1", "2", "3", "4", "Valider")
        idle(2000)
        tap("1", "2", "3", "4", "Valider")
        val typed = result(untyped)
        assertEquals(listOf(false, false, true), listOf("savedPinUsed", "savedPinRejected", "pinTyped").map(typed::getBoolean))
        assertEquals(true to true, pinState())
        call("Ussd", "removePin", """{"accountId":"om-1"}""")
        assertEquals(false to true, pinState())
    }

    @Test fun forgottenPinCanNotBeSaved() {
        typedSession("9999")
        assertEquals(false to true, pinState())
        call("Ussd", "forgetTypedPin")
        assertEquals(false to false, pinState())
        // With the typed PIN forgotten, saving answers the error code nothing.
        assertEquals("nothing", call("Ussd", "saveTypedPin", """{"accountId":"om-1"}""")!!.code())
    }
}
