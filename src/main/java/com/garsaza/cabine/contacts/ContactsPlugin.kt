/*
 * Exposes one JavaScript-callable method that returns the phone's stored phone numbers as
 * name/number pairs. list checks the contacts permission and either reads straight away or asks
 * for it, and onPermission resumes the same call once the user answers. Both routes end in read or
 * in an empty result with allowed false, so every call gets resolved.
 */
package com.garsaza.cabine.contacts

import android.Manifest
import android.provider.ContactsContract
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Read-only access to the phone's contact list: returns each contact name
 * with its normalised phone number. `list()` is the only entry point; the
 * READ_CONTACTS permission is requested when it is called.
 */
@CapacitorPlugin(
    name = "Contacts",
    permissions = [
        Permission(alias = "contacts", strings = [Manifest.permission.READ_CONTACTS])
    ]
)
class ContactsPlugin : Plugin() {

    @PluginMethod
    fun list(call: PluginCall) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // The bridge keeps the call and hands it back to onPermission by name, so this string
            // must match the annotated callback below.
            requestPermissionForAlias("contacts", call, "onPermission")
            return
        }
        read(call)
    }

    @PermissionCallback
    private fun onPermission(call: PluginCall) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            read(call)
        } else {
            // Denied: resolve with an empty list rather than an error.
            call.resolve(JSObject().put("contacts", JSArray()).put("allowed", false))
        }
    }

    private fun read(call: PluginCall) {
        val out = JSArray()
        // Holds numbers already emitted, so a number stored twice or under two contacts appears
        // once, under whichever name sorts first.
        val seen = HashSet<String>()
        try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )?.use { c ->
                while (c.moveToNext() && out.length() < MAX) {
                    // Column indexes follow the projection order: 0 is the name and 1 is the
                    // number. Rows with no number are skipped.
                    val raw = c.getString(1) ?: continue
                    // Normalise: keep digits and '+' only, dropping spaces,
                    // dashes, dots and parentheses.
                    val num = raw.filter { it.isDigit() || it == '+' }
                    // Short-circuiting means short numbers never enter seen. For example, "06 12
                    // 34" becomes "061234" (6 chars) and is dropped, while "+33 6 12 34 56 78"
                    // becomes "+33612345678" (12 chars) and is kept unless seen.add reports a
                    // repeat.
                    if (num.length < 9 || !seen.add(num)) continue
                    out.put(
                        JSObject()
                            .put("name", c.getString(0) ?: "")
                            .put("number", num)
                    )
                }
            }
        } catch (_: Exception) {}
        // Reached even when the query threw or returned null, so the result is then an empty or
        // partial list with allowed true.
        call.resolve(JSObject().put("contacts", out).put("allowed", true))
    }

    companion object {
        /**
         * Only entries actually put into the array count toward this cap, so filtered rows and
         * duplicates don't use it up.
         */
        const val MAX = 50_000
    }
}
