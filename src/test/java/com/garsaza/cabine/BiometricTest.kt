package com.garsaza.cabine

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStore

/** The phone's fingerprint sensor: what it offers, and the person answering its prompt. */
fun fingerprint(type: Int) = Shadow.extract<ShadowBiometricManager>(
    org.robolectric.RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java),
).run { setCanAuthenticate(type != 0); setAuthenticatorType(type) }

const val STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG

class BiometricTest : AppTest() {
    @Before fun phone() {
        AndroidKeyStore.install()
        fingerprint(STRONG)
    }

    private fun prompted(id: String, answer: () -> Unit = ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully) =
        answer().let { idle(); answers(id).single() }

    @Test fun enableUnlockDisable() {
        assertTrue(call("Biometric", "isAvailable")!!.data().getBoolean("available"))
        assertTrue(prompted(post("Biometric", "enable", """{"secret":"4321"}""")).getBoolean("success"))
        assertTrue(call("Biometric", "isAvailable")!!.data().getBoolean("enrolledOnDevice"))
        assertEquals("4321", prompted(post("Biometric", "unlock")).data().getString("secret"))
        call("Biometric", "disable")
        assertFalse(call("Biometric", "isAvailable")!!.data().getBoolean("enrolledOnDevice"))
        assertEquals("not_enrolled", call("Biometric", "unlock")!!.code())
    }

    @Test fun errorPaths() {
        assertEquals("invalid", call("Biometric", "enable", "{}")!!.code())
        val cancelled = prompted(post("Biometric", "enable", """{"secret":"4321"}""")) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
        }
        assertEquals("cancelled", cancelled.code())
        prompted(post("Biometric", "enable", """{"secret":"4321"}"""))
        // Enabling again and cancelling leaves no secret that the new key can't decrypt.
        prompted(post("Biometric", "enable", """{"secret":"8765"}""")) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
        }
        assertEquals("not_enrolled", call("Biometric", "unlock")!!.code())
        prompted(post("Biometric", "enable", """{"secret":"4321"}"""))
        AndroidKeyStore.enrolNewBiometrics()
        assertEquals("invalidated", call("Biometric", "unlock")!!.code())
        assertFalse(call("Biometric", "isAvailable")!!.data().getBoolean("enrolledOnDevice"))
        fingerprint(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        val none = call("Biometric", "isAvailable")!!.data()
        assertEquals(false to "Aucune empreinte ni visage enregistré dans les réglages du téléphone.",
            none.getBoolean("available") to none.getString("reason"))
        fingerprint(0)
        assertEquals("unavailable", call("Biometric", "enable", """{"secret":"4321"}""")!!.code())
    }
}
