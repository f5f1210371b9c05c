package com.garsaza.cabine

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.garsaza.cabine.scan.AgentCodeReader
import com.garsaza.cabine.scan.ScanAgentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AgentScanTest : AppTest() {
    @Test fun scanOpensTheScannerAndAnswersItsCode() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        for ((result, code) in listOf(Activity.RESULT_OK to "0102030405", Activity.RESULT_CANCELED to null)) {
            val id = post("AgentScan", "scan")
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(ScanAgentActivity::class.java.name, started.intent.component!!.className)
            shadowOf(activity).receiveResult(started.intent, result, code?.let { Intent().putExtra("code", it) })
            idle()
            val data = answers(id).single().data()
            assertEquals(code, data.optString("code").ifEmpty { null })
        }
    }

    @Test fun scanRefusedCameraIsRejected() {
        val id = post("AgentScan", "scan")
        answerPermissions(granted = false)
        assertEquals("camera_denied", answers(id).single().code())
    }

    @Test fun agentCodeReaderTakesDigitsOnly() {
        assertEquals("0102030405", AgentCodeReader.extract(" 0102030405\n", barcode = true))
        assertNull(AgentCodeReader.extract("https://pay.example/agent/0102030405", barcode = true))
        assertEquals("774411", AgentCodeReader.extract("Agent agréé\nN° 774411 - Dakar", barcode = false))
        assertNull(AgentCodeReader.extract("Agent agréé", barcode = false))
        assertNull(AgentCodeReader.extract("123456789012345678901", barcode = false))
    }
}
