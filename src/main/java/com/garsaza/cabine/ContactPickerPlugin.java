/*
 * Lets the web layer ask the person for one phone number through the system's contact picker.
 * Picking a phone row grants read access to that row alone, so no contacts permission is needed.
 * pick resolves {name, number}, the number kept to digits and '+', or {} when nothing is picked.
 */
package com.garsaza.cabine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ContactPicker")
public class ContactPickerPlugin extends Plugin {
  @PluginMethod
  public void pick(PluginCall call) {
    // onPicked is matched by this name string.
    startActivityForResult(call, new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), "onPicked");
  }

  @ActivityCallback
  private void onPicked(PluginCall call, ActivityResult result) {
    Uri row = result.getData() != null ? result.getData().getData() : null;
    // A cancelled pick resolves with an empty object, as a cancelled scan does.
    if (result.getResultCode() != Activity.RESULT_OK || row == null) {
      call.resolve(new JSObject());
      return;
    }
    JSObject picked = new JSObject();
    try (Cursor cursor = getContext().getContentResolver()
        .query(row, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String name = cursor.getString(0);
        String number = cursor.getString(1);
        picked.put("name", name != null ? name : "");
        // Kept to digits and '+', as ContactsPlugin keeps numbers.
        picked.put("number", number != null ? number.replaceAll("[^0-9+]", "") : "");
      }
    }
    call.resolve(picked);
  }
}
