/*
 * Checks whether a stored SAF tree URI can still be read. It first requires a matching persisted
 * read grant, then queries the tree's root document for its display name. The promise is resolved
 * with accessible, displayName and reason. This check never rejects: every outcome, including an
 * exception, resolves with a map.
 */
package expo.modules.recordingsync

import android.net.Uri
import android.provider.DocumentsContract
import expo.modules.kotlin.Promise

/**
 * Background worker that verifies folder access for a given SAF tree URI.
 *
 * Checks that the URI is still in the content-resolver's persisted URI permissions,
 * resolves its display name, and resolves the promise with access status.
 * Useful for verifying that a previously-granted SAF permission is still valid.
 */
internal class ResolveFolderAccessRunnable(
    private val module: RecordingSyncModule,
    private val treeUriStr: String,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val context = module.ctx()
            val sourceTree = Uri.parse(treeUriStr)
            val resolver = context.contentResolver

            val persisted = resolver.persistedUriPermissions
            // The grant must match the exact parsed URI and carry read permission. Without such a
            // grant the query is skipped, and the result has no displayName key.
            if (persisted.none { it.uri == sourceTree && it.isReadPermission }) {
                promise.resolve(mapOf(
                    "accessible" to false,
                    "reason" to "Folder permission expired or not granted"
                ))
                return
            }

            // The document URI is built from the tree's own document ID, so the query targets the
            // selected folder itself.
            val rootDocUri = DocumentsContract.buildDocumentUriUsingTree(
                sourceTree,
                DocumentsContract.getTreeDocumentId(sourceTree)
            )

            // The module's friendly name is kept as the fallback if the cursor lacks the column or
            // returns a blank name.
            var displayName = module.friendlyTreeName(sourceTree)
            var accessible = false

            resolver.query(
                rootDocUri,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        val name = cursor.getString(nameIndex)
                        if (!name.isNullOrBlank()) {
                            displayName = name
                        }
                    }
                    // Reaching a first row is what marks the folder as readable, even when no name
                    // was found.
                    accessible = true
                }
            }

            promise.resolve(mapOf(
                "accessible" to accessible,
                "displayName" to displayName,
                "reason" to if (!accessible) "Folder is no longer readable" else null
            ))

        } catch (error: Exception) {
            // Any exception is turned into an inaccessible result carrying its message, so callers
            // see a resolved map rather than a rejection.
            promise.resolve(mapOf(
                "accessible" to false,
                "reason" to (error.localizedMessage ?: "Folder unavailable")
            ))
        }
    }
}
