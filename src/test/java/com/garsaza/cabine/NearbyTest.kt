/*
 * Checks the nearby plugin's Bluetooth LE beacon and scan against Robolectric's Bluetooth shadows.
 * The beacon advertises a kiosk id as 16 bytes of service data under NearbyPlugin.SERVICE, and the
 * scan collects such adverts over a period and answers one list of kiosks. Bluetooth is switched
 * on, with multiple advertisement support, before each test; permissions are granted or refused
 * per test.
 */
package com.garsaza.cabine

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.garsaza.cabine.scan.NearbyPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

class NearbyTest : AppTest() {
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val kiosk = "3f2504e0-4f89-11d3-9a0c-0305e82c3301"
    private val other = "9b2c1a5e-0d4f-4c39-8a61-5e1f2d3c4b5a"

    @Before fun bluetoothOn() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
    }

    /**
     * A UUID as 16 big-endian bytes, most significant half first, the form the advert's service
     * data carries.
     */
    private fun bytes(id: String) = UUID.fromString(id).let {
        ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array()
    }

    private fun beacon(id: String) = call("Nearby", "startBeacon", """{"kioskId":"$id"}""")!!.data().getBoolean("on")

    @Test fun beaconAdvertisesTheKioskId() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // Starting again with the same id, even in upper case, keeps the one running
        // advertisement; a different id replaces it, so the count stays 1.
        assertTrue(beacon(kiosk))
        assertTrue(beacon(kiosk.uppercase()))
        assertEquals(1, advertiser.advertisementRequestCount)
        assertEquals(bytes(kiosk).toList(), advertiser.lastAdvertisingData.serviceData[NearbyPlugin.SERVICE]!!.toList())
        assertTrue(beacon(other))
        assertEquals(1, advertiser.advertisementRequestCount)
        assertEquals(bytes(other).toList(), advertiser.lastAdvertisingData.serviceData[NearbyPlugin.SERVICE]!!.toList())
        call("Nearby", "stopBeacon")
        assertEquals(0, advertiser.advertisementRequestCount)
        // An id that is not a UUID, or Bluetooth turned off, answers on false.
        assertEquals(false, beacon("abc"))
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, beacon(kiosk))
    }

    @Test fun scanReportsEachKioskWithItsStrongestSignal() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val id = post("Nearby", "scan", """{"durationMs":500}""")
        val heard = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        for ((kioskId, rssi) in listOf(kiosk to -70, other to -80, kiosk to -60, kiosk to -75)) {
            // One AD structure: length 19 counts the type byte 0x16 (service data with a 16-bit
            // UUID), the two UUID bytes and the 16 id bytes.
            val record = byteArrayOf(19, 0x16, 0xB1.toByte(), 0xC4.toByte()) + bytes(kioskId)
            heard.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0))
        }
        // Though 500 ms was asked, no answer comes before 1000 ms of clock.
        idle(999)
        assertEquals(emptyList<Any>(), answers(id))
        idle(1)
        // Each kiosk keeps its strongest signal (-70, -60 and -75 give -60), strongest first, and
        // the scan callback is removed.
        assertEquals("""[{"kioskId":"$kiosk","rssi":-60},{"kioskId":"$other","rssi":-80}]""",
            answers(id).single().data().getJSONArray("kiosks").toString())
        assertEquals(0, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test fun scanWithoutPermissionOrBluetoothFindsNothing() {
        val refused = post("Nearby", "scan")
        // A refused permission and Bluetooth off both answer an empty kiosks list rather than an
        // error.
        answerPermissions(granted = false)
        assertEquals(0, answers(refused).single().data().getJSONArray("kiosks").length())
        shadowOf(adapter).setEnabled(false)
        assertEquals(0, call("Nearby", "scan")!!.data().getJSONArray("kiosks").length())
    }
}
