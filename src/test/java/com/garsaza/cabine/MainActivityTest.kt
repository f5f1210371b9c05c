package com.garsaza.cabine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import androidx.core.view.WindowCompat
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test fun startsTheBridgeWithTheTwelvePluginsAndSendsBackToTheWebView() {
        for (id in listOf("SmsCode", "Biometric", "SystemBars", "ContactPicker", "Notifier", "Push", "AgentScan",
            "Nearby", "Nfc", "Contacts", "AppUpdate", "Ussd")) assertNotNull(id, activity.bridge.getPlugin(id))
        val web = shadowOf(activity.bridge.webView)
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun getVersionAnswersTheManifestVersion() {
        val version = call("AppUpdate", "getVersion")!!.data()
        println("AppUpdate.getVersion answered through the bridge: $version")
        assertEquals(1, version.getInt("versionCode"))
        assertEquals("1.0", version.getString("versionName"))
    }

    @Test fun setStyleSetsTheBarIcons() {
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        for (dark in listOf(true, false)) {
            assertTrue(call("SystemBars", "setStyle", "{\"dark\":$dark}")!!.getBoolean("success"))
            assertEquals(dark, bars.isAppearanceLightStatusBars)
            assertEquals(dark, bars.isAppearanceLightNavigationBars)
        }
    }
}
