/*
 * Either turns the device into a non-connectable Bluetooth LE beacon that carries a kiosk id, or
 * listens for such beacons for a bounded time and reports each id with its strongest signal. Both
 * flows first check a permission whose alias depends on the Android version, and they re-enter
 * through a permission callback matched by name. Every failure path resolves with on:false or an
 * empty list instead of rejecting. Advertising state lives in advertising and advertisedId, which
 * stop clears and which plugin destruction also clears.
 */
package com.garsaza.cabine.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.nio.ByteBuffer
import java.util.LinkedHashMap

// Nearby kiosk plugin: kiosks advertise their id over Bluetooth LE and the
// agent app scans for them.
//
//   startBeacon({ kioskId })  → { on: boolean }
//   stopBeacon()
//   scan({ durationMs })      → { kiosks: [{ kioskId, rssi }] }
//
// Advertisement payload = 16 raw bytes of the kioskId (service data,
// service UUID C4B1), so scan is a radio-level filter — the agent never
// connects to anything, it listens.
@CapacitorPlugin(
  name = "Nearby",
  permissions = [
    Permission(alias = "scan", strings = [Manifest.permission.BLUETOOTH_SCAN]),
    Permission(alias = "advertise", strings = [Manifest.permission.BLUETOOTH_ADVERTISE]),
    Permission(alias = "location", strings = [Manifest.permission.ACCESS_FINE_LOCATION]),
  ],
)
class NearbyPlugin : Plugin() {
  /**
   * Set only after startAdvertising returns without throwing, and cleared by stop; stopAdvertising
   * needs this callback to end the advertisement.
   */
  private var advertising: AdvertiseCallback? = null
  private var advertisedId: String? = null
  /**
   * Runs the end-of-scan task on the main looper.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * Looked up on every access, so Bluetooth being turned on or off between calls is seen; null
   * when no BluetoothManager is available.
   */
  private val adapter: BluetoothAdapter?
    get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  // The scan permission differs by version: BLUETOOTH_SCAN on Android 12+,
  // ACCESS_FINE_LOCATION on older phones.
  private val modern: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  private val scanAlias: String get() = if (modern) "scan" else "location"

  @PluginMethod
  fun startBeacon(call: PluginCall) {
    // Runtime permission is only requested on Android 12+.
    if (modern && getPermissionState("advertise") != PermissionState.GRANTED) {
      // onAdvertise is matched by this name string; on versions below Android 12, advertising goes
      // ahead with no runtime check.
      requestPermissionForAlias("advertise", call, "onAdvertise")
      return
    }
    advertise(call)
  }

  @PermissionCallback
  private fun onAdvertise(call: PluginCall) {
    if (getPermissionState("advertise") == PermissionState.GRANTED) {
      advertise(call)
    } else {
      call.resolve(JSObject().put("on", false))
    }
  }

  private fun advertise(call: PluginCall) {
    val kioskId = call.getString("kioskId")
    // kioskId must parse as a UUID; a missing id or text such as "abc" leaves uuid null, and the
    // call resolves on:false.
    val uuid = kioskId?.let { runCatching { java.util.UUID.fromString(it) }.getOrNull() }
    // Null when Bluetooth is off or the adapter offers no LE advertiser.
    val advertiser: BluetoothLeAdvertiser? = adapter?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser
    if (uuid == null || advertiser == null) {
      // Best-effort: report the beacon as off instead of failing.
      call.resolve(JSObject().put("on", false))
      return
    }
    // The comparison uses the canonical lowercase UUID string, so the same id written in uppercase
    // still counts as already advertised.
    if (advertising != null && advertisedId == uuid.toString()) {
      // Already advertising this id: report success without restarting.
      call.resolve(JSObject().put("on", true))
      return
    }
    // A different id replaces the running advertisement: the old one stops before the new one
    // starts, so only one callback is ever tracked.
    stop()
    // Packs the UUID into 16 big-endian bytes, most significant half first; record in listen reads
    // them back in the same order.
    val bytes = ByteBuffer.allocate(16)
      .putLong(uuid.mostSignificantBits)
      .putLong(uuid.leastSignificantBits)
      .array()
    val settings = AdvertiseSettings.Builder()
      .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
      .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
      .setConnectable(false)
      .build()
    val data = AdvertiseData.Builder()
      .setIncludeDeviceName(false)
      .setIncludeTxPowerLevel(false)
      .addServiceData(SERVICE, bytes)
      .build()
    val cb = object : AdvertiseCallback() {}
    try {
      advertiser.startAdvertising(settings, data, cb)
      advertising = cb
      advertisedId = uuid.toString()
      // on:true only means that startAdvertising returned without throwing.
      call.resolve(JSObject().put("on", true))
    } catch (e: Exception) {
      call.resolve(JSObject().put("on", false))
    }
  }

  @PluginMethod
  fun stopBeacon(call: PluginCall) {
    stop()
    call.resolve()
  }

  private fun stop() {
    // Does nothing when no advertisement is tracked, so stopBeacon and handleOnDestroy can call it
    // at any time.
    val cb = advertising ?: return
    // Errors from stopping are swallowed so the fields below are always cleared.
    runCatching { adapter?.bluetoothLeAdvertiser?.stopAdvertising(cb) }
    advertising = null
    advertisedId = null
  }

  override fun handleOnDestroy() {
    stop()
    super.handleOnDestroy()
  }

  @PluginMethod
  fun scan(call: PluginCall) {
    if (getPermissionState(scanAlias) != PermissionState.GRANTED) {
      // onScan is matched by name and repeats the same version-dependent check before listening.
      requestPermissionForAlias(scanAlias, call, "onScan")
      return
    }
    listen(call)
  }

  @PermissionCallback
  private fun onScan(call: PluginCall) {
    if (getPermissionState(scanAlias) == PermissionState.GRANTED) {
      listen(call)
    } else {
      // No error: resolve with an empty list.
      call.resolve(JSObject().put("kiosks", JSArray()))
    }
  }

  private fun listen(call: PluginCall) {
    val scanner: BluetoothLeScanner? = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
    // Bluetooth off or unavailable resolves with an empty list without scanning.
    if (scanner == null) {
      call.resolve(JSObject().put("kiosks", JSArray()))
      return
    }
    val found = LinkedHashMap<String, Int>() // kioskId → strongest rssi
    val cb = object : ScanCallback() {
      override fun onScanResult(type: Int, result: ScanResult) = record(result)
      override fun onBatchScanResults(results: MutableList<ScanResult>) =
        results.forEach { record(it) }

      private fun record(result: ScanResult) {
        // Results with no service data under SERVICE are dropped, as are payloads shorter than 16
        // bytes; longer payloads contribute only their first 16 bytes.
        val bytes: ByteArray = result.scanRecord?.getServiceData(SERVICE) ?: return
        if (bytes.size < 16) return
        val buf = ByteBuffer.wrap(bytes)
        val kioskId = java.util.UUID(buf.long, buf.long).toString()
        // found is locked because the scan callbacks and the delayed task on the main looper both
        // touch it and may run on different threads.
        synchronized(found) {
          val prev = found[kioskId]
          // Keeps the strongest reading per id: -70 followed by -60 stores -60, and a later -80 is
          // ignored; LinkedHashMap keeps ids in first-seen order for the output.
          if (prev == null || result.rssi > prev) found[kioskId] = result.rssi
        }
      }
    }
    // Filter on the service-data UUID so only our beacons arrive.
    val filter = ScanFilter.Builder()
      .setServiceData(SERVICE, ByteArray(0), ByteArray(0))
      .build()
    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .build()
    try {
      scanner.startScan(listOf(filter), settings, cb)
    } catch (e: Exception) {
      // Scan could not start → simply no kiosks.
      call.resolve(JSObject().put("kiosks", JSArray()))
      return
    }
    // A missing durationMs means 5000 ms; the value is clamped to 1000..MAX_SCAN_MS, so 500
    // becomes 1000 and 30000 becomes 10000.
    val duration = (call.getInt("durationMs") ?: 5000).toLong().coerceIn(1000L, MAX_SCAN_MS)
    // The call stays pending until this task stops the scan and resolves with whatever was
    // collected; each scan call has its own callback and map, so overlapping scans do not share
    // results.
    main.postDelayed({
      runCatching { scanner.stopScan(cb) }
      val out = JSArray()
      synchronized(found) {
        found.forEach { (kioskId, rssi) ->
          out.put(JSObject().put("kioskId", kioskId).put("rssi", rssi))
        }
      }
      call.resolve(JSObject().put("kiosks", out))
    }, duration)
  }

  companion object {
    // Beacon service UUID (16-bit C4B1 in the Bluetooth base UUID).
    val SERVICE: ParcelUuid =
      ParcelUuid.fromString("0000c4b1-0000-1000-8000-00805f9b34fb")
    /**
     * Upper bound in milliseconds on a scan's length, applied by the clamp in listen.
     */
    const val MAX_SCAN_MS = 10000L
  }
}
