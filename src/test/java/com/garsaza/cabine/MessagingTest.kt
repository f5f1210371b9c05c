/*
 * Drives the app's notification, push and SMS code plugins through the same bridge calls the web
 * layer makes, under Robolectric. Stub shadows replace the Firebase token server and the SMS
 * retriever, and each test steers them through their static fields before calling. call answers at
 * once, while post returns an id whose answers are read with answers or awaitAnswer after idle
 * lets queued work run. Posted notifications are read back through the notification manager's
 * shadow and the pending intent each one opens.
 */
package com.garsaza.cabine

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import com.garsaza.cabine.push.PushMessagingService
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FirebaseServer
import stubs.SmsRetrieverService
import java.io.IOException

@Config(shadows = [FirebaseServer::class, SmsRetrieverService::class])
class MessagingTest : AppTest() {
    /**
     * A getter, so every read takes the shadow of the current application's notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Reduces a posted notification to its channel and what tapping it opens: the target activity
     * class and the url extra, e.g. "withdrawals" to (MainActivity's name to null) for a notify
     * call that gave no url.
     */
    private fun opens(tag: String?, id: Int) = notifications.getNotification(tag, id).let {
        it.channelId to shadowOf(it.contentIntent).savedIntent.run { component!!.className to getStringExtra("url") }
    }

    @Test fun notifierPostsOnlyWhenAllowed() {
        // Without POST_NOTIFICATIONS granted, requestPermission answers granted false and leaves a
        // permission request on the activity; notify then posts nothing, so the count stays 0.
        assertFalse(call("Notifier", "requestPermission")!!.data().getBoolean("granted"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        call("Notifier", "notify", """{"title":"Retrait","text":"L'agent a répondu.","id":7}""")
        assertEquals(0, notifications.size())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(call("Notifier", "requestPermission")!!.data().getBoolean("granted"))
        call("Notifier", "notify", """{"title":"Retrait","text":"L'agent a répondu.","id":7}""")
        // Once granted, the same notify posts under id 7 with no tag, on the withdrawals channel,
        // opening MainActivity with no url.
        assertEquals("withdrawals" to (MainActivity::class.java.name to null), opens(null, 7))
    }

    @Test fun pushRegisterTokenAndOpenedUrls() {
        // register reports the token the stub server hands out; a null token and a thrown
        // IOException both give available false with no token key at all.
        FirebaseServer.token = "fcm-7Hq2"
        assertEquals("""{"available":true,"token":"fcm-7Hq2"}""", awaitAnswer(post("Push", "register")).data().toString())
        FirebaseServer.token = null
        assertEquals("""{"available":false}""", awaitAnswer(post("Push", "register")).data().toString())
        FirebaseServer.failure = IOException("SERVICE_NOT_AVAILABLE")
        assertEquals("""{"available":false}""", awaitAnswer(post("Push", "register")).data().toString())
        val tokens = post("Push", "addListener", """{"eventName":"token"}""")
        // A new token from the messaging service reaches listeners of the token event once idle
        // has run the queued work.
        Robolectric.setupService(PushMessagingService::class.java).onNewToken("token-1")
        idle()
        assertEquals("token-1", answers(tokens).single().data().getString("token"))

        launch(Intent().putExtra("url", "/chat/12"))
        // A url from a cold launch is handed out once: a second takeOpened answers an empty
        // object.
        assertEquals("/chat/12", call("Push", "takeOpened")!!.data().getString("url"))
        assertEquals(0, call("Push", "takeOpened")!!.data().length())
        val opened = post("Push", "addListener", """{"eventName":"opened"}""")
        // A url with a scheme and another host is dropped, so only the relative one reaches the
        // opened listener.
        controller.newIntent(Intent().putExtra("url", "https://evil.example/chat/13"))
        controller.newIntent(Intent().putExtra("url", "/chat/13"))
        idle()
        // Capacitor also hands the launch intent to handleOnNewIntent, so the cold-start url comes first.
        assertEquals(listOf("/chat/12", "/chat/13"), answers(opened).map { it.data().getString("url") })
        // Such a url on a cold launch is dropped as well, leaving nothing to take.
        launch(Intent().putExtra("url", "https://evil.example/chat/12"))
        assertEquals(0, call("Push", "takeOpened")!!.data().length())
    }

    @Test fun pushMessagesPostNotificationsByTag() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(PushMessagingService::class.java)
        // The first message carries a notification payload and the second the same fields as data,
        // both under tag chat-12; the third has only a url and posts nothing, so a single
        // notification remains.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.title", "Awa"); putString("gcm.n.body", "Bonjour"); putString("url", "/chat/12"); putString("tag", "chat-12")
        }))
        service.onMessageReceived(RemoteMessage.Builder("cabine@fcm.googleapis.com")
            .setData(mapOf("title" to "Awa", "body" to "Tu es là ?", "url" to "/chat/12", "tag" to "chat-12")).build())
        service.onMessageReceived(RemoteMessage.Builder("cabine@fcm.googleapis.com").setData(mapOf("url" to "/chat/9")).build())
        assertEquals(1, notifications.size())
        // The notification id is the tag's hashCode, so the second message replaces the first on
        // the messages channel and its text is the newer body.
        assertEquals("messages" to (MainActivity::class.java.name to "/chat/12"), opens("chat-12", "chat-12".hashCode()))
        assertEquals("Tu es là ?", notifications.getNotification("chat-12", "chat-12".hashCode()).extras.getString("android.text"))
    }

    /** Play services telling the app that an SMS with its hash came, or that none came in time. */
    private fun smsRetrieved(status: Int, message: String? = null, permission: String? = SmsRetriever.SEND_PERMISSION) {
        // The retriever's permission goes with the broadcast by default; passing null shows that
        // the waiting call ignores a broadcast sent without it.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message), permission)
        idle()
    }

    @Test fun smsCodeWaitsForTheRetrievedSmsAndAppHash() {
        val sms = "<#> Votre code : 481516 Qy/76d1yOOs"
        // A second wait replaces the first, which is answered cancelled once the SMS arrives.
        val first = post("SmsCode", "waitForSms")
        val second = post("SmsCode", "waitForSms")
        smsRetrieved(CommonStatusCodes.SUCCESS, sms, permission = null)
        assertEquals(0, answers(second).size)
        smsRetrieved(CommonStatusCodes.SUCCESS, sms)
        assertEquals(sms, answers(second).single().data().getString("message"))
        assertEquals("cancelled", answers(first).single().code())
        // Once answered, no receiver for SMS_RETRIEVED_ACTION stays registered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) })

        val late = post("SmsCode", "waitForSms")
        // A TIMEOUT status answers the waiting call with the code timeout.
        smsRetrieved(CommonStatusCodes.TIMEOUT)
        assertEquals("timeout", answers(late).single().code())
        val stopped = post("SmsCode", "waitForSms")
        assertTrue(call("SmsCode", "stop")!!.getBoolean("success"))
        assertEquals("cancelled", answers(stopped).single().code())
        smsRetrieved(CommonStatusCodes.SUCCESS, sms)
        // After stop the call keeps its one cancelled answer even when an SMS arrives.
        assertEquals(1, answers(stopped).size)

        // Makes the stub retriever fail to start, so waitForSms answers unavailable; stop still
        // reports success with nothing waiting.
        SmsRetrieverService.starts = false
        assertEquals("unavailable", awaitAnswer(post("SmsCode", "waitForSms")).code())
        assertTrue(call("SmsCode", "stop")!!.getBoolean("success"))
        // The phone's part: the app as installed, signed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122300d06092a"))) }
        // The hash is derived from the signing info just installed for the package, and equals the
        // one that ends the SMS text above.
        assertEquals("Qy/76d1yOOs", call("SmsCode", "getAppHash")!!.data().getString("hash"))
    }
}
