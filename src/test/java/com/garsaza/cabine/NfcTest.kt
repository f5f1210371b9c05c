/*
 * Exercises the NFC plugin both as a card and as a reader, with Robolectric's NFC shadows
 * reporting hardware, host card emulation and an enabled adapter before each test. Sharing makes
 * NfcShareService answer a SELECT of its AID with the shared text. Reading puts the adapter in
 * reader mode, and the OtherPhone shadow is given a second NfcShareService to answer for the
 * discovered tag. Each read answers once, with a text or null, and leaves reader mode.
 */
package com.garsaza.cabine

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.provider.Settings
import com.garsaza.cabine.nfc.NfcShareService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.OtherPhone

@Config(shadows = [OtherPhone::class])
class NfcTest : AppTest() {
    private val adapter get() = NfcAdapter.getDefaultAdapter(app)
    /**
     * ISO 7816 status words: 90 00 for success, 6A 82 for file or application not found.
     */
    private val ok = listOf<Byte>(0x90.toByte(), 0)
    private val notFound = listOf<Byte>(0x6A, 0x82.toByte())

    @Before fun nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(adapter).setEnabled(true)
    }

    @Test fun statusAndSettings() {
        assertEquals(JSONObject("""{"available":true,"enabled":true,"canShare":true}""").toString(),
            call("Nfc", "status")!!.data().toString())
        call("Nfc", "openSettings")
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun shareAnswersTheSelectOfItsAidUntilStopped() {
        val service = Robolectric.setupService(NfcShareService::class.java)
        // The text is trimmed before sharing, so the answer holds Awa 0701020304 without the
        // spaces, followed by 90 00.
        assertTrue(call("Nfc", "share", """{"text":" Awa 0701020304 "}""")!!.data().getBoolean("on"))
        val select = NfcShareService.selectCommand()
        assertEquals("Awa 0701020304".toByteArray().toList() + ok, service.processCommandApdu(select, null).toList())
        // A SELECT by name of a two-byte AID, 01 02, is not the shared one and gets 6A 82.
        assertEquals(notFound, service.processCommandApdu(byteArrayOf(0, 0xA4.toByte(), 4, 0, 2, 1, 2), null).toList())
        call("Nfc", "stopShare")
        assertEquals(notFound, service.processCommandApdu(select, null).toList())
        // Text of 401 characters is refused.
        assertFalse(call("Nfc", "share", """{"text":"${"x".repeat(401)}"}""")!!.data().getBoolean("on"))
    }

    @Test fun readGetsTheOtherPhonesText() {
        // The other phone shares its text with its own NfcShareService.
        OtherPhone.answering = Robolectric.setupService(NfcShareService::class.java)
        NfcShareService.share("Kofi 0755667788", 60_000)
        val id = post("Nfc", "read", """{"timeoutMs":5000}""")
        assertTrue(shadowOf(adapter).isInReaderMode)
        // A mock tag offering only ISO_DEP, as a phone emulating a card presents.
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0))
        idle()
        assertEquals("Kofi 0755667788", answers(id).single().data().getString("text"))
        assertFalse(shadowOf(adapter).isInReaderMode)
    }

    @Test fun readEndsWithNothingAndItsRefusals() {
        // With timeoutMs 1000 the read still answers only after 3000 ms of clock, and then with a
        // null text.
        val timedOut = post("Nfc", "read", """{"timeoutMs":1000}""")
        idle(2999)
        assertEquals(emptyList<Any>(), answers(timedOut))
        idle(1)
        assertTrue(answers(timedOut).single().data().isNull("text"))
        val cancelled = post("Nfc", "read")
        call("Nfc", "cancelRead")
        assertTrue(answers(cancelled).single().data().isNull("text"))
        // A disabled adapter is refused as nfc_disabled; with no NFC hardware, as nfc_unavailable.
        shadowOf(adapter).setEnabled(false)
        assertEquals("nfc_disabled", call("Nfc", "read")!!.code())
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals("nfc_unavailable", call("Nfc", "read")!!.code())
    }
}
