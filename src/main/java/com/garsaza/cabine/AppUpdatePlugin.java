/*
 * Exposes two calls to the web layer: getVersion reports the installed build number and name, and
 * install downloads an APK into the app's external downloads folder and opens the system installer
 * on it. The download goes through the system DownloadManager to a .part file. When the completion
 * broadcast for that download id arrives, the file is renamed to .apk, its package name is checked
 * against this app, and it is handed to the installer through a FileProvider URI. The receiver
 * field doubles as a busy flag, so only one download is awaited at a time.
 */
package com.garsaza.cabine;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Downloads an update APK and opens the system installer for it.
 * Android remains in control of the final installer confirmation.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
  /**
   * Set both on the download request and on the installer intent, so the system treats the file as
   * an installable package.
   */
  private static final String APK_MIME = "application/vnd.android.package-archive";

  /**
   * Non-null exactly while a download is awaited; install rejects with "busy" while it is set, and
   * stopListening unregisters and clears it.
   */
  private BroadcastReceiver receiver;

  @PluginMethod
  public void getVersion(PluginCall call) {
    try {
      Context app = getContext();
      PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      // getLongVersionCode exists only from API 28; older releases have just the int versionCode
      // field, widened here to long.
      long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
      JSObject result = new JSObject();
      result.put("versionCode", version);
      result.put("versionName", info.versionName);
      call.resolve(result);
    } catch (Exception exception) {
      call.reject("Version inconnue.", "failed");
    }
  }

  @PluginMethod
  public void install(PluginCall call) {
    String url = call.getString("url");
    // Only URLs starting with this exact prefix are accepted; a missing url option arrives as null
    // and is rejected the same way.
    if (url == null || !url.startsWith("https://updates.example/")) {
      call.reject("Adresse de mise à jour refusée.", "refused");
      return;
    }

    Context app = getContext();
    // App-specific external storage, which is null when that storage is unavailable.
    File directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (directory == null) {
      call.reject("Stockage indisponible.", "failed");
      return;
    }

    // A missing versionCode defaults to 0, which still names the files but turns off the reuse of
    // an existing APK below.
    int version = call.getInt("versionCode", 0);
    if (receiver != null) {
      call.reject("Téléchargement déjà en cours.", "busy");
      return;
    }

    // Example: versionCode 42 gives toutreseaux-42.apk as the final file and toutreseaux-42.part
    // as the download target.
    File apk = new File(directory, "toutreseaux-" + version + ".apk");
    File partial = new File(directory, "toutreseaux-" + version + ".part");
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        // Deletes every older APK and partial download with the prefix, this version's .part
        // included, but keeps this version's finished APK for reuse.
        if (!file.equals(apk) && file.getName().startsWith("toutreseaux-")) {
          file.delete();
        }
      }
    }

    // A non-empty APK already completed for the same version skips the download and goes straight
    // to the installer.
    if (version > 0 && apk.exists() && apk.length() > 0) {
      openInstaller(call, getContext(), apk);
      return;
    }

    DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    long downloadId = downloads.enqueue(new DownloadManager.Request(Uri.parse(url))
        .setTitle("Mise à jour de ToutRéseaux")
        .setMimeType(APK_MIME)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setDestinationUri(Uri.fromFile(partial)));

    stopListening();
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so other ids are ignored and
        // the receiver stays registered.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
          return;
        }
        // Unregistering first means the call is settled only once, whatever the outcome below.
        stopListening();
        // The broadcast also fires for failed downloads, so the stored status is queried rather
        // than success assumed.
        if (!succeeded(downloads, downloadId) || !partial.exists()) {
          call.reject("Le téléchargement a échoué. Vérifiez la connexion et réessayez.", "download_failed");
          return;
        }
        // Downloading under the .part name keeps an unfinished file from passing the reuse check
        // above.
        if (!partial.renameTo(apk)) {
          call.reject("Le téléchargement a échoué.", "download_failed");
          return;
        }
        openInstaller(call, context, apk);
      }
    };
    // The exported flag lets the completion broadcast, sent by the DownloadManager from outside
    // the app, reach this receiver.
    ContextCompat.registerReceiver(
        app,
        receiver,
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
        ContextCompat.RECEIVER_EXPORTED
    );
  }

  private static void openInstaller(PluginCall call, Context context, File apk) {
    try {
      // An archive that can't be parsed or belongs to another package is deleted and reported as a
      // failed download.
      if (!isPackageOfApp(context, apk)) {
        apk.delete();
        call.reject("Le téléchargement a échoué.", "download_failed");
        return;
      }
      // The authority must match this app's declared FileProvider; a file outside its configured
      // paths makes this throw, which lands in the catch.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
      // Read permission lets the installer open the content URI; NEW_TASK is needed because the
      // context may be the receiver's rather than an activity.
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, APK_MIME)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      // Resolves once the installer is shown; the user's confirmation or refusal is not reported
      // back.
      call.resolve();
    } catch (Exception exception) {
      call.reject("Impossible d'ouvrir l'installation.", "failed");
    }
  }

  private static boolean isPackageOfApp(Context context, File apk) {
    PackageManager manager = context.getPackageManager();
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), 0);
    return archive != null && context.getPackageName().equals(archive.packageName);
  }

  private static boolean succeeded(DownloadManager downloads, long downloadId) {
    DownloadManager.Query query = new DownloadManager.Query();
    try (Cursor cursor = downloads.query(query.setFilterById(downloadId))) {
      // False when the id is unknown (empty cursor) or the status is anything other than
      // successful, such as failed or paused.
      return cursor != null && cursor.moveToFirst()
          && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
          == DownloadManager.STATUS_SUCCESSFUL;
    }
  }

  private void stopListening() {
    if (receiver != null) {
      // Errors from unregistering are ignored, so the field is always cleared.
      try { getContext().unregisterReceiver(receiver); } catch (Exception ignored) { }
      receiver = null;
    }
  }

  @Override
  protected void handleOnDestroy() {
    stopListening();
  }
}
