package com.garsaza.cabine

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class AppUpdateTest : AppTest() {
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val folder get() = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    /** The network's part: the last download ends with [status], the server's [apk] written where it was asked. */
    private fun finishDownload(apk: String, status: Int = DownloadManager.STATUS_SUCCESSFUL): Long {
        val id = downloads.requestCount - 1L
        val request = shadowOf(downloads.getRequest(id))
        File("target/apks/$apk.apk").copyTo(File(request.destination.path!!))
        request.status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        return id
    }

    private fun install(version: Int, url: String = "https://updates.example/toutreseaux-$version.apk") =
        post("AppUpdate", "install", """{"url":"$url","versionCode":$version}""")

    @Test fun installDownloadsChecksAndOpensTheInstaller() {
        val id = install(2)
        assertEquals(emptyList<Any>(), answers(id))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(File(folder, "toutreseaux-2.part").path, request.destination.path)
        assertEquals("busy", answers(install(2)).single().code())
        finishDownload("com.garsaza.cabine")
        assertTrue(answers(id).single().getBoolean("success"))
        assertTrue(File(folder, "toutreseaux-2.apk").exists())
        assertFalse(File(folder, "toutreseaux-2.part").exists())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.garsaza.cabine.fileprovider/updates/toutreseaux-2.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The finished APK of the same version is reused without a new download.
        assertTrue(answers(install(2)).single().getBoolean("success"))
        assertEquals(1, downloads.requestCount)
        assertEquals(installer.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test fun installErrorPaths() {
        assertEquals("refused", answers(install(3, "https://evil.example/toutreseaux-3.apk")).single().code())
        val failed = install(3)
        finishDownload("com.garsaza.cabine", DownloadManager.STATUS_FAILED)
        assertEquals("download_failed", answers(failed).single().code())
        val foreign = install(4)
        finishDownload("com.example.other")
        assertEquals("download_failed", answers(foreign).single().code())
        assertFalse(File(folder, "toutreseaux-4.apk").exists())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
