/*
 * Shows a downloadable app library in a searchable list and downloads, installs or unpacks the
 * chosen files. The update check runs first, and its callback starts the catalog fetch. The fetch
 * fills fullAppList, which filterApps narrows into a new AppAdapter on each keystroke. A download
 * goes through startDownload and actuallyStartDownload, then either to installApk or, for ZIP
 * files, to a folder picker. The picker result leads to extractZipToUri on a worker thread.
 * pendingZipFile, pendingButton and pendingInstallFile carry state across these steps, because the
 * system screens return results asynchronously.
 */
package com.example.fytfiles

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink

class MainActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AppAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var searchContainer: TextInputLayout
    private lateinit var searchField: TextInputEditText
    /**
     * Unfiltered catalog and the source list for every search; it is replaced by each successful
     * fetch and by the offline placeholder.
     */
    private var fullAppList: List<AppData> = emptyList()
    /**
     * Must equal one of the popup menu titles, because filterApps matches on these exact strings
     * and falls back to the name for anything else.
     */
    private var selectedFilter = "Titel"
    private val client = OkHttpClient()
    private lateinit var updateManager: UpdateManager
    private val REQUEST_CODE_PICK_FOLDER = 123
    /**
     * Set when a ZIP download finishes and read when the folder picker returns, since the picker
     * result carries no reference to the file.
     */
    private var pendingZipFile: File? = null
    private var pendingButton: Button? = null
    /**
     * Kept so the install can be retried once the user comes back from the unknown-sources
     * settings screen.
     */
    private var pendingInstallFile: File? = null

    /**
     * Runs when the settings screen closes: it installs only if the permission is now granted, and
     * otherwise only shows a toast.
     */
    private val installUnknownAppsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (packageManager.canRequestPackageInstalls()) {
                pendingInstallFile?.let { installApk(it) }
            } else {
                Toast.makeText(
                    this,
                    "Berechtigung zum Installieren fehlt!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        recyclerView = findViewById(R.id.appRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // Pull-to-refresh reloads the whole catalog; fetchAppList clears the refreshing spinner on
        // every outcome.
        swipeRefreshLayout.setOnRefreshListener {
            fetchAppList()
        }

        searchContainer = findViewById(R.id.searchContainer)
        searchField = findViewById(R.id.searchField)

        updateManager = UpdateManager(this)
        // The catalog is requested only from this callback, so the list stays empty until the
        // update check calls back.
        updateManager.checkForUpdate {
            fetchAppList()
        }

        searchContainer.setEndIconOnClickListener { view ->
            val popup = PopupMenu(this, view)
            popup.menu.add("Titel")
            popup.menu.add("Autor")
            popup.menu.add("Beschreibung")

            // Checks the item whose title matches the current filter, so the popup shows which
            // field searches use.
            for (i in 0 until popup.menu.size()) {
                val item = popup.menu.getItem(i)
                item.isCheckable = true
                item.isChecked = item.title.toString() == selectedFilter
            }

            // Changing the filter does not re-run the search; the new field applies from the next
            // text change.
            popup.setOnMenuItemClickListener { item ->
                selectedFilter = item.title.toString()
                true
            }

            popup.show()
        }

        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterApps(s.toString())
            }
        })
    }

    /**
     * Case-insensitive substring match on the chosen field; an empty query matches every entry, so
     * clearing the field shows the full list again.
     */
    private fun filterApps(query: String) {
        val filteredList = fullAppList.filter {
            when (selectedFilter) {
                "Autor" -> it.author.contains(query, true)
                "Titel" -> it.name.contains(query, true)
                "Beschreibung" -> it.description.contains(query, true)
                else -> it.name.contains(query, true)
            }
        }
        // A new adapter is built for every query instead of updating the old one.
        adapter = AppAdapter(filteredList, this)
        recyclerView.adapter = adapter
    }

    fun scrollToPosition(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    /**
     * The timestamp query parameter makes each request URL unique, so no cached copy of apps.json
     * is returned.
     */
    private fun fetchAppList() {
        val request = Request.Builder()
            .url("https://library.example/apps.json?nocache=${System.currentTimeMillis()}")
            .build()

        // Both callbacks run on an OkHttp background thread, so every view change is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    showOfflineLibrary()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread {
                        swipeRefreshLayout.isRefreshing = false
                        showOfflineLibrary()
                    }
                    return
                }

                var list: List<AppData>? = null
                val json = response.body?.string()

                // Only a body that looks like a JSON array is parsed; an empty body, an object or
                // malformed JSON leaves list null and leads to the offline entry.
                if (!json.isNullOrEmpty() && json.trim().startsWith("[")) {
                    val appList = try {
                        Gson().fromJson(json, Array<AppData>::class.java).toList()
                    } catch (e: Exception) {
                        null
                    }
                    // Turns relative paths into absolute URLs, with icons under the icons base and
                    // version, dependency and extension files under the files base; absolute URLs
                    // are kept as they are.
                    list = appList?.map {
                        it.copy(
                            icon = it.icon.toFullUrl("https://library.example/icons/"),
                            versions = it.versions.map { version ->
                                version.copy(
                                    url = version.url.toFullUrl("https://library.example/files/"),
                                    dependencies = version.dependencies.map { d ->
                                        d.copy(url = d.url.toFullUrl("https://library.example/files/"))
                                    },
                                    extensions = version.extensions.map { e ->
                                        e.copy(url = e.url.toFullUrl("https://library.example/files/"))
                                    }
                                )
                            }
                        )
                    }
                }
                // Copied into a val so that the UI-thread lambda captures a value that cannot
                // change.
                val preparedList = list
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    // An empty array is handled like a failed request.
                    if (preparedList.isNullOrEmpty()) {
                        showOfflineLibrary()
                    } else {
                        fullAppList = preparedList
                        adapter = AppAdapter(fullAppList, this@MainActivity)
                        recyclerView.adapter = adapter
                    }
                }
            }
        })
    }

    /**
     * Replaces the catalog with a single placeholder entry, so search and the list keep working
     * without network data.
     */
    private fun showOfflineLibrary() {
        val offlineApp = AppData(
            "Library OFFLINE",
            "",
            "",
            "",
            "Die App-Bibliothek konnte nicht geladen werden.",
            listOf(
                AppData.VersionData(
                    "1.0",
                    "APK",
                    "",
                    emptyList(),
                    emptyList()
                )
            )
        )
        fullAppList = listOf(offlineApp)
        adapter = AppAdapter(fullAppList, this)
        recyclerView.adapter = adapter
    }

    fun startDownload(
        url: String,
        button: Button,
        fileName: String,
        type: String,
        website: String
    ) {
        // Stores the button's first label so every error path can restore it; later calls keep
        // that first label because the tag is already set.
        if (button.tag == null) button.tag = button.text.toString()

        // An entry without a website gets a dialog that cannot be dismissed, and the download
        // starts only after Fortsetzen.
        if (website.isBlank()) {
            AlertDialog.Builder(this)
                .setTitle("Warnung")
                .setMessage("Diese App stammt aus einer unbekannten Quelle. Installation nur fortsetzen, wenn du der Quelle vertraust!")
                .setPositiveButton("Fortsetzen") { _, _ ->
                    actuallyStartDownload(url, button, fileName, type)
                }
                .setNegativeButton("Abbrechen") { _, _ ->
                    button.isEnabled = true
                    button.text = button.tag as? String ?: "Installieren"
                }
                .setCancelable(false)
                .show()
        } else {
            actuallyStartDownload(url, button, fileName, type)
        }
    }

    private fun actuallyStartDownload(
        url: String,
        button: Button,
        fileName: String,
        type: String
    ) {
        button.isEnabled = false
        button.text = "Lädt..."

        val request = try {
            Request.Builder()
                .url("$url${if ('?' in url) '&' else '?'}nocache=${System.currentTimeMillis()}")
                .build()
        } catch (e: IllegalArgumentException) {
            button.isEnabled = true
            button.text = button.tag as? String ?: "Installieren"
            Toast.makeText(this, "Download fehlgeschlagen", Toast.LENGTH_SHORT).show()
            return
        }

        // Returns without a message when external storage is unavailable, so the button stays
        // disabled with "Lädt...".
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
        val urlFileName = Uri.parse(url).lastPathSegment
        // The URL's last path segment wins. Only when it is null is the name built, e.g. "My App"
        // with type "apk" gives "My_App.apk".
        val finalFileName = urlFileName ?: "${fileName.replace(" ", "_")}.${type}"
        val file = File(downloadDir, finalFileName)

        // Removes a file left from an earlier download so the sink starts from an empty file.
        if (file.exists()) file.delete()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    button.isEnabled = true
                    button.text = button.tag as? String ?: "Installieren"
                    Toast.makeText(
                        this@MainActivity,
                        "Download-Fehler: ${e.localizedMessage}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful || response.body == null) {
                    response.close()
                    runOnUiThread {
                        button.isEnabled = true
                        button.text = button.tag as? String ?: "Installieren"
                        Toast.makeText(
                            this@MainActivity,
                            "Download fehlgeschlagen",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }

                val body = response.body!!
                // contentLength is -1 when the server sends no length, so progress text is
                // skipped.
                val fileSize = body.contentLength()
                val source = body.source()
                val sink = file.sink().buffer()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var downloaded = 0L
                var read: Int

                try {
                    while (source.read(buffer).also { read = it } != -1) {
                        sink.write(buffer, 0, read)
                        downloaded += read
                        // Progress is only known when the server sends a content length
                        if (fileSize > 0) {
                            // Worked example: 500 of 2000 bytes gives 500*100/2000 = 25%. The
                            // multiplication comes first so the integer division does not truncate
                            // to 0.
                            val percent = (downloaded * 100 / fileSize).toInt()
                            runOnUiThread { button.text = "Lädt... $percent%" }
                        }
                    }
                } catch (e: IOException) {
                    // Reuses the failure path to reset the button and show the error; the finally
                    // block still closes the sink and the response before the return completes.
                    onFailure(call, e)
                    return
                } finally {
                    sink.close()
                    response.close()
                }

                runOnUiThread {
                    button.isEnabled = true
                    // The type is compared case-insensitively; anything other than ZIP is handed
                    // to the package installer.
                    when (type.uppercase()) {
                        "ZIP" -> {
                            // Stored for onActivityResult, which has only the picked folder URI.
                            pendingZipFile = file
                            pendingButton = button
                            button.text = "Installieren"
                            selectFolder()
                        }

                        else -> {
                            button.text = "Installieren"
                            installApk(file)
                        }
                    }
                }
            }
        })
    }

    fun installApk(file: File) {
        // Without the permission, the user is sent to this app's unknown-sources setting, and the
        // launcher result handler repeats the install.
        if (!packageManager.canRequestPackageInstalls()) {
            pendingInstallFile = file
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
            installUnknownAppsPermissionLauncher.launch(intent)
            return
        }

        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws. The content URI plus the read-grant flag let the installer read a file in
        // app-private storage.
        val apkUri = FileProvider.getUriForFile(this, "${packageName}.provider", file)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(installIntent)
    }

    private fun selectFolder() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Answered in onActivityResult under REQUEST_CODE_PICK_FOLDER.
        startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker does nothing, and the downloaded ZIP stays on disk.
        if (requestCode == REQUEST_CODE_PICK_FOLDER && resultCode == RESULT_OK) {
            val treeUri = data?.data
            val zipFile = pendingZipFile
            if (treeUri != null && zipFile != null) {
                // Extraction runs off the main thread because it reads the archive and writes
                // through the content resolver.
                Thread { extractZipToUri(zipFile, treeUri) }.start()
            }
        }
    }

    /**
     * Reads the archive twice. The first pass finds the prefix in front of the first directory
     * entry containing "lsec_updatesh/". The target folder is then emptied, and the second pass
     * recreates every entry under that prefix inside the picked tree.
     */
    private fun extractZipToUri(zipFile: File, treeUri: Uri) {
        try {
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)

            // Maps each relative folder path to its document URI. Each folder is created once, and
            // later entries in the same folder reuse it. The empty path is the picked root.
            val cache = mutableMapOf<String, Uri>() // path -> Uri
            cache[""] = rootUri

            var fileCount = 0
            var baseFolder: String? = null

            // Suche nach dem ersten Ordner mit "lsec_updatesh/"
            ZipInputStream(zipFile.inputStream()).use { zipInput ->
                while (true) {
                    val entry = zipInput.nextEntry ?: break
                    if (entry.isDirectory && entry.name.contains("lsec_updatesh/")) {
                        // Example: entry "pkg/lsec_updatesh/" gives baseFolder "pkg/". An entry of
                        // exactly "lsec_updatesh/" gives "", and then every entry passes the later
                        // prefix check.
                        baseFolder = entry.name.substringBefore("lsec_updatesh")
                        break
                    }
                }
            }

            if (baseFolder == null) {
                runOnUiThread { Toast.makeText(this, "Ordner 'lsec_updatesh' nicht gefunden!", Toast.LENGTH_LONG).show() }
                return
            }

            // Runs only after the prefix was found, so an archive without that folder leaves the
            // target untouched.
            clearTargetFolder(treeUri)

            // Extrahiere nur Inhalte aus diesem Ordner
            ZipInputStream(zipFile.inputStream()).use { zipInput ->
                while (true) {
                    val entry = zipInput.nextEntry ?: break
                    val name = entry.name

                    // Everything under the prefix is copied, not only the lsec_updatesh folder
                    // itself; sibling entries under "pkg/" are copied too.
                    if (!name.startsWith(baseFolder)) continue

                    val relativePath = name.removePrefix(baseFolder)
                    if (relativePath.isBlank()) continue

                    // Example: "pkg/lsec_updatesh/a/b.bin" gives relative path
                    // "lsec_updatesh/a/b.bin" and parts [lsec_updatesh, a, b.bin].
                    val parts = relativePath.trimEnd('/').split("/")
                    var currentPath = ""
                    var currentUri = rootUri

                    // Ordner-Hierarchie
                    for (i in 0 until parts.size - (if (entry.isDirectory) 0 else 1)) {
                        val part = parts[i]
                        currentPath = if (currentPath.isEmpty()) part else "$currentPath/$part"

                        currentUri = cache[currentPath] ?: run {
                            val newFolderUri = DocumentsContract.createDocument(
                                contentResolver,
                                currentUri,
                                DocumentsContract.Document.MIME_TYPE_DIR,
                                part
                            ) ?: return

                            cache[currentPath] = newFolderUri
                            newFolderUri
                        }
                    }

                    // Datei extrahieren
                    if (!entry.isDirectory) {
                        // Example: for parts [lsec_updatesh, a, b.bin], the file is b.bin and
                        // currentUri points at the "lsec_updatesh/a" folder.
                        val fileName = parts.lastOrNull().orEmpty()
                        if (fileName.isNotBlank()) {
                            val fileUri = DocumentsContract.createDocument(
                                contentResolver,
                                currentUri,
                                "application/octet-stream",
                                fileName
                            ) ?: continue

                            // copyTo reads only the current entry, because ZipInputStream reports
                            // end of stream at each entry's boundary. fileCount counts only files
                            // whose output stream opened.
                            contentResolver.openOutputStream(fileUri)?.use { output ->
                                zipInput.copyTo(output)
                                fileCount++
                            }
                        }
                    }

                    zipInput.closeEntry()
                }
            }

            // pendingButton is whatever the last ZIP download stored, and only its label changes
            // here.
            runOnUiThread {
                Toast.makeText(this, "Extrahiert: $fileCount Dateien", Toast.LENGTH_LONG).show()
                pendingButton?.text = "Fertig ✅"
            }
            // The ZIP is deleted after both success and failure.
            zipFile.delete()

        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread { Toast.makeText(this, "Extraktion fehlgeschlagen!", Toast.LENGTH_SHORT).show() }
            zipFile.delete()
        }
    }

    /**
     * Deletes only the direct children of the picked folder, because deleting a directory document
     * removes its contents. Any failure is only logged, and extraction then goes on into the
     * folder as it is.
     */
    private fun clearTargetFolder(treeUri: Uri) {
        try {
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId)
            val cursor = contentResolver.query(
                childrenUri,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                null, null, null
            ) ?: return

            cursor.use {
                while (it.moveToNext()) {
                    val childDocId = it.getString(0)
                    val childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId)
                    DocumentsContract.deleteDocument(contentResolver, childUri)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun String.toFullUrl(base: String): String =
        if (startsWith("http://") || startsWith("https://")) this else "$base$this"
}
