package com.garsaza.cabine

import android.Manifest
import com.garsaza.cabine.scan.AgentCodeReader
import com.garsaza.cabine.scan.ScanAgentActivity
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.BackCamera
import stubs.MlKitDecoders

class AgentScanTest : AppTest() {
    private lateinit var scanner: ActivityController<ScanAgentActivity>
    private lateinit var scanId: String

    /** AgentScan.scan with the camera allowed, and Android opening the scanner that it starts. */
    private fun openScanner() {
        // Android starts ML Kit's init provider when the app's process starts; the process here lives on across tests.
        try { MlKitContext.getInstance() } catch (_: IllegalStateException) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.garsaza.cabine.mlkitinitprovider")
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scanId = post("AgentScan", "scan")
        scanner = Robolectric.buildActivity(ScanAgentActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup()
    }

    /** The scanner's result handed back to MainActivity, as Android does once it has finished. */
    private fun scanAnswer(): JSONObject {
        assertTrue(scanner.get().isFinishing)
        val scan = shadowOf(scanner.get())
        shadowOf(activity).receiveResult(scanner.intent, scan.resultCode, scan.resultIntent)
        scanner.pause().stop().destroy()
        idle()
        return answers(scanId).single().data()
    }

    @Test @Config(shadows = [BackCamera::class, MlKitDecoders::class])
    fun scanReadsTheAgentsQrCodeOrIsCancelled() {
        openScanner()
        scanner.get().window.decorView.withText("Visez le QR code ou le numéro de l'agent")!!
        BackCamera.frame(qr = " 0102030405\n", text = "Agent N° 774411")
        assertEquals("""{"code":"0102030405"}""", scanAnswer().toString())

        openScanner()
        scanner.get().window.decorView.withText("Annuler")!!.performClick()
        idle()
        assertEquals(0, scanAnswer().length())
    }

    @Test @Config(shadows = [BackCamera::class, MlKitDecoders::class])
    fun scanTakesPrintedCodesOnlyOnTwoFramesInARow() {
        openScanner()
        BackCamera.frame(qr = "https://pay.example/agent", text = "Agent agréé")
        BackCamera.frame(text = "Agent agréé\nN° 774411 - Dakar")
        BackCamera.frame(text = "Agent agréé")
        BackCamera.frame(text = "N° 774411")
        assertFalse(scanner.get().isFinishing)
        BackCamera.frame(text = "Agent N° 774411")
        assertEquals("""{"code":"774411"}""", scanAnswer().toString())
    }

    @Test fun scanWithoutTheCamera() {
        val id = post("AgentScan", "scan")
        answerPermissions(granted = false)
        assertEquals("camera_denied", answers(id).single().code())
        // Robolectric's phone has no camera: CameraX can't bind one, and the scanner gives up.
        openScanner()
        // CameraX gets ready on its own threads.
        repeat(100) { if (!scanner.get().isFinishing) idle(50) }
        assertEquals(0, scanAnswer().length())
    }

    @Test fun agentCodeReaderTakesDigitsOnly() {
        assertEquals("0102030405", AgentCodeReader.extract(" 0102030405\n", barcode = true))
        assertNull(AgentCodeReader.extract("https://pay.example/agent/0102030405", barcode = true))
        assertEquals("774411", AgentCodeReader.extract("Agent agréé\nN° 774411 - Dakar", barcode = false))
        assertNull(AgentCodeReader.extract("Agent agréé", barcode = false))
        assertNull(AgentCodeReader.extract("123456789012345678901", barcode = false))
    }
}
