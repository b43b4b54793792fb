/*
 * Two content providers stand in for the device in tests. TableProvider answers queries from an
 * in-memory SQLite database, picking the table from the URI path. FolderProvider serves listings,
 * metadata and read-only file handles for files under a root folder. Tests fill the tables through
 * db and set root before any query, and insert, update and delete never change anything.
 */
package expo.modules.recordingsync

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.getDocumentId
import java.io.File

/** The test device's call log and MediaStore: in-memory tables named after a URI's path, such as "calls". */
class TableProvider : ContentProvider() {
    /**
     * Starts empty, so tests must create each table and its rows through db before a query reaches
     * it.
     */
    val db: SQLiteDatabase = SQLiteDatabase.create(null)

    override fun onCreate() = true

    /**
     * The path segments joined by "_" name the table, so a path of calls reads table calls, and
     * external/audio/media reads table external_audio_media.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(uri.pathSegments.joinToString("_"), projection, selection, selectionArgs, null, null, sortOrder)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/** The test device's documents provider: document ids are paths below [root]. */
class FolderProvider : ContentProvider() {
    /**
     * Must be set before query or openFile, since both resolve every document id against it.
     */
    lateinit var root: File

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val document = File(root, getDocumentId(uri))
        val columns = projection ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)
        val cursor = MatrixCursor(columns)
        // A URI ending in children lists the document's entries sorted by path and throws if it is
        // not a directory; any other URI yields one row for the document itself.
        val files = if (uri.lastPathSegment == "children") document.listFiles()!!.sorted() else listOf(document)
        for (file in files) {
            // Values follow the column order, and any column not matched below,
            // COLUMN_LAST_MODIFIED included, gets lastModified in milliseconds.
            cursor.addRow(
                columns.map { column ->
                    when (column) {
                        // A file at root/rec/a.m4a gets the id rec/a.m4a, which later URIs resolve
                        // back to the same file.
                        Document.COLUMN_DOCUMENT_ID -> file.relativeTo(root).path
                        Document.COLUMN_DISPLAY_NAME -> file.name
                        Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        Document.COLUMN_SIZE -> file.length()
                        else -> file.lastModified()
                    }
                },
            )
        }
        return cursor
    }

    /**
     * The mode is ignored, so the file always opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
