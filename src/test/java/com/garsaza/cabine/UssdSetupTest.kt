/*
 * Tests the Ussd plugin's side of the phone's setup: the status flags and permission requests, the
 * settings screens it opens and their fallbacks, the SIM list, and SMS from the listed senders,
 * both live and read from the inbox. deliverPdu builds the raw PDUs that smsReceived wraps in the
 * system's SMS_RECEIVED broadcast. The broadcast's extras are the PDU array, its 3gpp format and
 * the SIM's subscription id.
 */
package com.garsaza.cabine

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import stubs.SmsInbox

/** An SMS-DELIVER PDU (3GPP, UCS-2) from an international number, part [part] of [parts]. */
fun deliverPdu(from: String, text: String, part: Int = 1, parts: Int = 1): ByteArray {
    // Only digits count, so "+225 07 ..." gives "22507...".
    val digits = from.filter(Char::isDigit)
    // Digits are packed two per byte with the pair swapped, and an odd count is padded with F. For
    // example, "2250700000000" (13 digits) becomes the 7 bytes 22 05 07 00 00 00 F0.
    val address = (digits + "F".repeat(digits.length % 2)).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
    // The concatenation header: length 5, element 0 of length 3, reference 7, then the part count
    // and this part's number. Both parts of a message share reference 7.
    val header = if (parts > 1) byteArrayOf(5, 0, 3, 7, parts.toByte(), part.toByte()) else byteArrayOf()
    // Text is UCS-2, as the data coding scheme 8 below declares, so the user data length is
    // counted in octets.
    val data = header + text.toByteArray(Charsets.UTF_16BE)
    // A zero-length service-centre field, then the first octet. 0x40 in 0x44 flags the header
    // above, the address length in digits and 0x91 for an international number.
    return byteArrayOf(0, if (parts > 1) 0x44 else 0x04, digits.length.toByte(), 0x91.toByte()) + address +
        byteArrayOf(0, 8, 0x62, 0x21, 0x61, 0x31, 0, 0, 0, data.size.toByte()) + data
}

/** The phone's part: an SMS arriving on SIM [sub]. */
fun smsReceived(sub: Int, vararg pdus: ByteArray) = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
    .putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp")
    .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, sub)

class UssdSetupTest : AppTest() {
    // The status call's data, read fresh at each use so changes in settings show.
    private fun status() = call("Ussd", "status")!!.data()

    // The flags are read in this order, and only restrictedSettings and batteryOptimized start
    // true.
    @Test fun statusAndPermissions() {
        assertEquals(listOf(false, false, false, false, true, true), listOf("phonePermission", "smsPermission",
            "accessibilityEnabled", "accessibilityInSettings", "restrictedSettings", "batteryOptimized").map(status()::getBoolean))
        // The setting lists services separated by ':'. The app's service is found even as the
        // second entry.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example/.Reader:com.garsaza.cabine/.ussd.UssdAccessibilityService")
        assertTrue(status().getBoolean("accessibilityInSettings"))
        val phone = post("Ussd", "requestPhonePermission")
        // answerPermissions settles the request posted just before it, so each answer is tied to
        // its own call.
        answerPermissions(granted = true)
        assertTrue(answers(phone).single().data().getBoolean("phonePermission"))
        val sms = post("Ussd", "requestSmsPermission")
        answerPermissions(granted = false)
        assertFalse(answers(sms).single().data().getBoolean("smsPermission"))
    }

    // Each screen is tried first as the most specific intent.
    @Test fun settingsScreensAndTheirFallbacks() {
        call("Ussd", "openAccessibilitySettings")
        val detail = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS" to "com.garsaza.cabine/com.garsaza.cabine.ussd.UssdAccessibilityService",
            detail.action to detail.getStringExtra(Intent.EXTRA_COMPONENT_NAME))
        call("Ussd", "openAppSettings")
        assertEquals("package:com.garsaza.cabine", shadowOf(app).nextStartedActivity.dataString)
        call("Ussd", "openBatterySettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // A phone without those screens: each falls back to the one it has.
        shadowOf(app).checkActivities(true)
        // Only these two screens are made to resolve, so the specific ones started at first now
        // fail to resolve.
        for (action in listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action).apply {
                // The app-details intent only matches with the package URI, as the app sends it.
                if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) data = android.net.Uri.parse("package:com.garsaza.cabine")
            }, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = action } })
        }
        call("Ussd", "openAccessibilitySettings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        call("Ussd", "openBatterySettings")
        // There is no battery optimization screen, so the app's details screen stands in for it.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun listSimsNeedsThePhonePermission() {
        assertEquals("permission_missing", call("Ussd", "listSims")!!.code())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).setCarrierName("Orange").buildSubscriptionInfo()))
        // SIM slot index 1 is reported as slot 2.
        assertEquals("""[{"subscriptionId":4,"slot":2,"carrierName":"Orange"}]""", call("Ussd", "listSims")!!.data().getJSONArray("sims").toString())
    }

    @Test fun watchSmsRelaysTheListedSendersOnly() {
        val events = post("Ussd", "addListener", """{"eventName":"sms"}""")
        // Spaces in the listed number don't stop it matching "+2250700000000".
        val watch = """{"smsFrom":["+225 07 00 00 00 00"]}"""
        call("Ussd", "watchSms", watch)
        // This message comes before the SMS permissions are granted, so no event is expected for
        // it.
        app.sendBroadcast(smsReceived(1, deliverPdu("+2250700000000", "Dépôt reçu")))
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        call("Ussd", "watchSms", watch)
        // Two parts of one message must reach the listener as one body, joined in part order.
        app.sendBroadcast(smsReceived(1, deliverPdu("+2250700000000", "Vous avez reçu 5000 F ", 1, 2),
            deliverPdu("+2250700000000", "de Awa.", 2, 2)), Manifest.permission.BROADCAST_SMS)
        // This sender isn't listed, so it is dropped.
        app.sendBroadcast(smsReceived(1, deliverPdu("+2250799999999", "Promo")), Manifest.permission.BROADCAST_SMS)
        idle()
        call("Ussd", "stopWatchingSms")
        // Sent after stopWatchingSms, so it must not reach the listener.
        app.sendBroadcast(smsReceived(1, deliverPdu("+2250700000000", "Retrait")), Manifest.permission.BROADCAST_SMS)
        idle()
        assertEquals(listOf("+2250700000000" to "Vous avez reçu 5000 F de Awa."),
            answers(events).map { it.data().run { getString("sender") to getString("body") } })
        assertEquals(1, answers(events).single().data().getInt("subscriptionId"))
    }

    @Test fun readSmsGivesTheInboxOfTheListedSenders() {
        // Registers the stub inbox under the "sms" authority that Telephony.Sms.Inbox.CONTENT_URI
        // uses.
        val inbox = Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        val now = System.currentTimeMillis()
        fun sms(from: String, body: String, ago: Long, sub: Int) = inbox.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put("address", from); put("body", body); put("date", now - ago); put("sub_id", sub)
        })
        // Balances from 1 to 83 minutes old, all on SIM 1.
        for (i in 1..83) sms("+2250700000000", "Solde $i", i * 60_000L, 1)
        sms("+2250700000000", "Autre SIM", 1_000, 2)
        // A sub_id of -1 still matches SIM 1.
        sms("+2250700000000", "SIM inconnue", 30_000, -1)
        sms("ORANGE", "Promo", 2_000, 1)
        sms("+2250700000000", "Ancien", 70L * 24 * 60 * 60 * 1000, 1)
        val options = """{"smsFrom":["+225 07 00 00 00 00"],"subscriptionId":1}"""
        // Without the SMS permission, readSms answers with an empty list.
        assertEquals(0, call("Ussd", "readSms", options)!!.data().getJSONArray("messages").length())
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        val messages = call("Ussd", "readSms", options)!!.data().getJSONArray("messages")
        // Only the 80 newest messages are kept. "SIM inconnue" (30 s old) and Solde 1 to 79 make
        // 80. Solde 80 to 83, "Autre SIM", "Promo" and the 70-day-old message are left out.
        assertEquals(80, messages.length())
        assertEquals(listOf("SIM inconnue", "Solde 1", "Solde 79"), listOf(0, 1, 79).map { messages.getJSONObject(it).getString("body") })
    }
}
