/*
 * Entry activity hosting the Capacitor bridge: it registers the app's own plugins and sends the
 * back button to the WebView's history first, falling back to the default behaviour when there is
 * no page to go back to.
 */
package com.garsaza.cabine;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.garsaza.cabine.contacts.ContactsPlugin;
import com.garsaza.cabine.nfc.NfcPlugin;
import com.garsaza.cabine.push.PushPlugin;
import com.garsaza.cabine.scan.AgentScanPlugin;
import com.garsaza.cabine.scan.NearbyPlugin;
import com.garsaza.cabine.ussd.UssdPlugin;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Register the custom plugins before the bridge starts so the JS side finds them.
		registerPlugin(SmsCodePlugin.class);
		registerPlugin(BiometricPlugin.class);
		registerPlugin(SystemBarsPlugin.class);
		registerPlugin(ContactPickerPlugin.class);
		registerPlugin(NotifierPlugin.class);
		registerPlugin(PushPlugin.class);
		registerPlugin(AgentScanPlugin.class);
		registerPlugin(NearbyPlugin.class);
		registerPlugin(NfcPlugin.class);
		registerPlugin(ContactsPlugin.class);
		registerPlugin(AppUpdatePlugin.class);
		registerPlugin(UssdPlugin.class);
		// The bridge is created here, after registration, so every registered plugin is known to
		// it.
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				WebView web = getBridge() != null ? getBridge().getWebView() : null;
				if (web != null && web.canGoBack()) web.goBack();
				else {
					// Disabling this callback for one dispatch lets the next handler, by default
					// finishing the activity, run instead of looping back here; it is re-enabled
					// so later presses reach the WebView again.
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
					setEnabled(true);
				}
			}
		});
	}
}
