/*
 * Lets the web layer match the system bars to its page: setStyle with dark true gives dark icons
 * for a light page, and false light icons for a dark page, on both the status and navigation bars
 * of the activity's window.
 */
package com.garsaza.cabine;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
  @PluginMethod
  public void setStyle(PluginCall call) {
    boolean dark = call.getBoolean("dark", false);
    // The window's decor view may only be changed on the UI thread.
    getActivity().runOnUiThread(() -> {
      Window window = getActivity().getWindow();
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
      // "Light" bars are the ones drawn with dark icons.
      controller.setAppearanceLightStatusBars(dark);
      controller.setAppearanceLightNavigationBars(dark);
      call.resolve();
    });
  }
}
