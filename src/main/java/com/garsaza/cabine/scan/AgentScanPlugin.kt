/*
 * Gives the web layer a scan method that ensures camera permission, opens ScanAgentActivity, and
 * turns that activity's result into the call's answer. Control reaches onCamera and onScanned only
 * through the method-name strings passed to the permission request and to startActivityForResult,
 * so renaming either method means updating those strings.
 */
package com.garsaza.cabine.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

// Native scanner for the agent's code. Opens ScanAgentActivity and returns
// the scanned code, or nothing when the scan is cancelled.
@CapacitorPlugin(
  name = "AgentScan",
  permissions = [Permission(alias = "camera", strings = [Manifest.permission.CAMERA])],
)
class AgentScanPlugin : Plugin() {
  @PluginMethod
  fun scan(call: PluginCall) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      open(call)
    } else {
      // If the user refuses, onCamera rejects the call with code camera_denied rather than opening
      // the scanner.
      requestPermissionForAlias("camera", call, "onCamera")
    }
  }

  @PermissionCallback
  private fun onCamera(call: PluginCall) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      open(call)
    } else {
      call.reject("Autorisez la caméra pour scanner le code de l'agent.", "camera_denied")
    }
  }

  private fun open(call: PluginCall) {
    startActivityForResult(call, Intent(context, ScanAgentActivity::class.java), "onScanned")
  }

  @ActivityCallback
  private fun onScanned(call: PluginCall, result: ActivityResult) {
    val code = result.data?.getStringExtra(ScanAgentActivity.EXTRA_CODE)
    // A cancelled scan, or an OK result without a code extra, resolves with an empty object
    // instead of an error, so callers must check whether code is present.
    if (result.resultCode == Activity.RESULT_OK && code != null) {
      call.resolve(JSObject().put("code", code))
    } else {
      call.resolve(JSObject())
    }
  }
}
