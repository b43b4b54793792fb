/*
 * Copies one audio recording, given as a content URI, a file URI or an absolute path, into a
 * private no-backup staging folder and resolves the promise with details for uploading it. If the
 * source changed in the last five seconds, its metadata is re-read after short pauses before the
 * copy begins. The copy is streamed through a SHA-256 digest and stops at a 30 MB limit, and the
 * copy is then checked against a minimum size. The module supplies the metadata, extension,
 * duration and MIME helpers. On any failure the partial copy is deleted and the promise is
 * rejected.
 */
package expo.modules.recordingsync

import android.net.Uri
import android.util.Log
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID

internal class DocumentStagingTask(
    private val module: RecordingSyncModule,
    private val contentUriStr: String,
    private val promise: Promise,
    private val targetBaseName: String?,
) : Runnable {
    override fun run() {
        // The variable is declared outside the try block so that the catch block can delete a
        // partial copy.
        var stagedFile: File? = null
        try {
            val context = module.ctx()
            val uri = Uri.parse(contentUriStr)
            // meta is a var because the settle check below may replace it with a later reading.
            var meta = module.querySingleDocumentMeta(context, uri)
            // A very recent file may still be written; wait until its size settles.
            val now = System.currentTimeMillis()
            // For example, a file modified 2000 ms ago leads to a 400 ms pause and a second query.
            // A changed size adds another 700 ms and a third query, which is then used as is. A
            // lastModified of 0 (unknown) skips the wait entirely.
            if (meta.lastModified > 0L && now - meta.lastModified < 5000L) {
                Thread.sleep(400L)
                val recheck = module.querySingleDocumentMeta(context, uri)
                if (recheck.size != meta.size) {
                    Thread.sleep(700L)
                    meta = module.querySingleDocumentMeta(context, uri)
                } else {
                    meta = recheck
                }
            }
            // A null extension rejects and returns before any staging file exists, so there is
            // nothing to clean up.
            val ext = module.extractSafeExtension(meta.name, meta.mimeType)
                ?: run {
                    promise.reject(
                        "ERR_UNSUPPORTED_FORMAT",
                        "Unsupported audio file format: ${meta.name}",
                        null,
                    )
                    return
                }

            val stagingDir = File(context.noBackupFilesDir, "call-recordings")
            // An existing directory passes the check without calling mkdirs. A false result from
            // mkdirs means the directory could not be created.
            if (!stagingDir.isDirectory && !stagingDir.mkdirs()) {
                throw IllegalStateException("Cannot create private call-recordings staging directory.")
            }

            // Every character outside letters, digits, "_" and "-" becomes "_", and the result is
            // cut to 40 characters. For example, "Call 12/03" becomes "Call_12_03", and a null
            // name becomes "sync".
            val safeBase = (targetBaseName ?: "sync").replace(Regex("[^a-zA-Z0-9_-]"), "_").take(40)
            val sanitizedBase = if (safeBase.isBlank()) "sync" else safeBase
            // Adding the current milliseconds and eight UUID characters keeps repeated stagings of
            // the same base name from overwriting each other.
            val fileName = "${sanitizedBase}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.$ext"
            stagedFile = File(stagingDir, fileName)
            val digest = MessageDigest.getInstance("SHA-256")
            var totalCopied = 0L
            val input = when {
                // File URIs and bare absolute paths are read directly from disk, and everything
                // else goes through the content resolver.
                uri.scheme == "file" || contentUriStr.startsWith("/") -> {
                    val path = if (uri.scheme == "file") uri.path ?: contentUriStr.removePrefix("file://") else contentUriStr
                    val source = File(path)
                    if (!source.exists() || !source.canRead()) {
                        throw IllegalStateException("Unable to read recording file from storage.")
                    }
                    source.inputStream()
                }
                else -> {
                    context.contentResolver.openInputStream(uri)
                        ?: throw IllegalStateException("Unable to read selected recording file.")
                }
            }
            input.use { stream ->
                FileOutputStream(stagedFile).use { output ->
                    val buffer = ByteArray(32768)
                    while (true) {
                        val read = stream.read(buffer)
                        // read returns -1 at end of stream, and this check also stops the loop on
                        // a zero-length read.
                        if (read <= 0) break
                        totalCopied += read.toLong()
                        // 31457280 is 30 × 1024 × 1024. The check runs before the chunk is
                        // written, and the throw reaches the catch block, which deletes the file.
                        if (totalCopied > 31457280L) {
                            throw IllegalStateException("Recording exceeds the 30 MB upload limit.")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }

                // Copies shorter than 12 bytes are treated as incomplete and removed before the
                // failure is reported.
                if (totalCopied < 12L) {
                    stagedFile.delete()
                    throw IllegalStateException("Recording file is empty or incomplete.")
                }

                // The 32-byte digest becomes a 64-character lowercase hex string.
                val sha256 = digest.digest().joinToString("", transform = ByteHexFormatter)
                val durationMs = module.extractDurationMsFromFile(stagedFile.absolutePath)
                val finalMime = module.inferMimeType(ext, meta.mimeType)
                // Long values are sent as Double, and a duration the helper cannot read stays null
                // in the result.
                promise.resolve(
                    mapOf(
                        "localPath" to stagedFile.absolutePath,
                        "fileName" to stagedFile.name,
                        "originalName" to meta.name,
                        "size" to totalCopied.toDouble(),
                        "sha256" to sha256,
                        "durationMs" to durationMs?.toDouble(),
                        "mimeType" to finalMime,
                    ),
                )
        } catch (e: Exception) {
            // The staged file is removed if it exists, so a failed run leaves no leftover file in
            // the staging folder.
            stagedFile?.takeIf { it.exists() }?.delete()
            Log.w("RECORDING_SYNC", "Staging recording failed", e)
            promise.reject(
                "ERR_STAGE_FAILED",
                e.localizedMessage ?: "Failed to prepare recording for upload.",
                e,
            )
        }
    }
}
