/*
 * Tests the archive install of Head Unit Update. Clicking its action asks for a folder with
 * ACTION_OPEN_DOCUMENT_TREE, and the test answers with a tree URI whose document id is a local
 * folder path served by FolderDocumentsProvider. The shadow is configured so ContentResolver
 * queries reach that provider. The tests then check the folder's contents, the toast and the
 * cleanup of the downloaded ZIP.
 */
package com.example.fytfiles

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider
import stubs.ShadowDocumentsProvider

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProvider::class])
class ZipTest : AppTestBase() {

    /** Installs Head Unit Update and picks [folder] for it. */
    private fun installInto(folder: File) {
        val authority = "com.android.externalstorage.documents"
        // The provider is registered under the external storage documents authority before launch,
        // so the tree URI built below resolves to it.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            this.authority = authority
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        launch()
        row("Head Unit Update").appAction.performClick()
        val pick = waitForStart()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        // The provider uses file paths as document ids, so the folder's path becomes the tree's
        // document id.
        val tree = DocumentsContract.buildTreeDocumentUri(authority, folder.path)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(tree))
    }

    @Test
    fun extractsTheUpdateFolderIntoThePickedFolder() {
        val folder = temp.newFolder()
        File(folder, "old.txt").writeText("old")
        installInto(folder)
        val button = row("Head Unit Update").appAction
        // Right after the folder is chosen the label is still Installieren, and the extraction
        // finishes later.
        assertEquals("Installieren", button.text)
        waitFor { button.text == "Fertig ✅" }
        // old.txt is gone and only the lsec_updatesh tree remains, so the picked folder is emptied
        // before extraction.
        assertEquals(
            listOf("lsec_updatesh", "lsec_updatesh/lsec.sh", "lsec_updatesh/sub", "lsec_updatesh/sub/config.txt"),
            folder.walk().drop(1).map { it.relativeTo(folder).path }.sorted().toList()
        )
        ZipFile(File(library, "files/update-3.1.zip")).use { zip ->
            zip.entries().toList().filter { !it.isDirectory }.forEach {
                assertArrayEquals(zip.getInputStream(it).readBytes(), File(folder, it.name.removePrefix("pkg/")).readBytes())
            }
        }
        // Two files are counted, lsec.sh and config.txt; directories don't count.
        assertEquals("Extrahiert: 2 Dateien", ShadowToast.getTextOfLatestToast())
        // The downloaded archive is deleted once it has been extracted.
        assertFalse(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update-3.1.zip").exists())
    }

    @Test
    fun archiveWithoutTheUpdateFolderLeavesThePickedFolderAlone() {
        // Rewrites the served archive so that it holds no lsec_updatesh folder.
        ZipOutputStream(File(library, "files/update-3.1.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("pkg/readme.txt"))
            it.write("no update".toByteArray())
        }
        val folder = temp.newFolder()
        File(folder, "old.txt").writeText("old")
        installInto(folder)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ordner 'lsec_updatesh' nicht gefunden!", ShadowToast.getTextOfLatestToast())
        // When the folder is missing, the picked folder keeps its old contents.
        assertEquals(listOf("old.txt"), folder.list()!!.toList())
    }
}
