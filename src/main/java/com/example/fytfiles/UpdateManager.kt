/*
 * Checks whether a newer build of this app is offered and, if the user agrees, downloads its APK
 * and hands it to the activity to install. checkForUpdate fetches update.json on an OkHttp thread,
 * compares versions and then, on the UI thread, either asks through askForUpdate or calls onDone.
 * A failed check, a declined offer and a failed download end in onDone, while a finished download
 * goes to activity.installApk instead.
 */
package com.example.fytfiles

import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink

/**
 * The app's self-update: update.json beside apps.json names the newest version of this app
 * (versionCode, versionName) and the URL of its APK.
 */
class UpdateManager(private val activity: MainActivity) {

    private data class UpdateInfo(val versionCode: Long, val versionName: String, val url: String)

    private val client = OkHttpClient()

    fun checkForUpdate(onDone: () -> Unit) {
        /**
         * The timestamp makes each request URL new, so no cached answer to an earlier check is
         * reused.
         */
        val request = Request.Builder()
            .url("https://library.example/update.json?nocache=${System.currentTimeMillis()}")
            .build()

        /**
         * OkHttp runs these callbacks on its own threads, and onDone and the dialog touch the UI,
         * so each branch goes through runOnUiThread.
         */
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread { onDone() }
            }

            override fun onResponse(call: Call, response: Response) {
                val update = try {
                    // A non-success status and any parse exception both give null, which counts as
                    // no update; use closes the response in every case.
                    response.use { if (it.isSuccessful) Gson().fromJson(it.body?.string(), UpdateInfo::class.java) else null }
                } catch (e: Exception) {
                    null
                }
                val installed = PackageInfoCompat.getLongVersionCode(
                    activity.packageManager.getPackageInfo(activity.packageName, 0)
                )
                activity.runOnUiThread {
                    // Only a strictly higher code is offered: with 2 served and 1 installed the
                    // dialog appears, but with 2 installed onDone runs directly.
                    if (update != null && update.versionCode > installed) askForUpdate(update, onDone) else onDone()
                }
            }
        })
    }

    private fun askForUpdate(update: UpdateInfo, onDone: () -> Unit) {
        // Not cancelable, so back or an outside tap can't close it without download or onDone
        // following.
        AlertDialog.Builder(activity)
            .setTitle("Update verfügbar")
            .setMessage("Version ${update.versionName} ist verfügbar. Jetzt herunterladen und installieren?")
            .setPositiveButton("Aktualisieren") { _, _ -> download(update.url, onDone) }
            .setNegativeButton("Später") { _, _ -> onDone() }
            .setCancelable(false)
            .show()
    }

    private fun download(url: String, onDone: () -> Unit) {
        val request = Request.Builder().url(url).build()
        // Named after the URL's last path segment, for example files/fytfiles.apk becomes
        // fytfiles.apk in the app's external Downloads folder.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).lastPathSegment!!)

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread { onDone() }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    activity.runOnUiThread { onDone() }
                    return
                }
                try {
                    // A body that ends early throws IOException while it is written, and that is
                    // routed through onFailure so the caller still gets onDone.
                    response.use { file.sink().buffer().use { it.writeAll(response.body!!.source()) } }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }
                activity.runOnUiThread { activity.installApk(file) }
            }
        })
    }
}
