/*
 * Stand-in for the device's document storage, the folder a user picks with
 * ACTION_OPEN_DOCUMENT_TREE, which Robolectric doesn't provide: a DocumentsProvider over local
 * folders whose document ids are their paths, with just what the ZIP extraction calls. Tests
 * register it for the authority of the picked tree URI, with ShadowDocumentsProvider below.
 */
package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

class FolderDocumentsProvider : DocumentsProvider() {

    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor = throw UnsupportedOperationException()

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor = throw UnsupportedOperationException()

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            File(parentDocumentId).listFiles()!!.forEach { addRow(arrayOf(it.path)) }
        }

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(parentDocumentId, displayName)
        if (!(if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile())) {
            throw FileNotFoundException("Can't create $file")
        }
        return file.path
    }

    override fun deleteDocument(documentId: String) {
        File(documentId).deleteRecursively()
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))
}

/**
 * Robolectric hands ContentResolver.query on to a provider's query in the form before Android O,
 * which DocumentsProvider refuses; Android itself passes the arguments as a Bundle.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {

    @RealObject
    lateinit var provider: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}
