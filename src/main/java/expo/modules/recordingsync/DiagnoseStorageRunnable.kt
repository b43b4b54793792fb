/*
 * Builds a one-shot storage diagnostic report on a background thread. It reads three permission
 * checks from the module, then walks each candidate folder under external storage, counting files
 * that pass a size window and the module's extension check. It next runs two MediaStore queries
 * over the last fourteen days and resolves the promise with one map of counts and per-folder
 * summaries. Any exception rejects the promise with ERR_DIAGNOSE.
 */
package expo.modules.recordingsync

import android.os.Environment
import expo.modules.kotlin.Promise
import java.io.File

/**
 * Background worker that collects a storage-access diagnostic report.
 *
 * Checks All-Files / Audio / call log permissions, scans the direct-storage folder
 * list, queries MediaStore for candidates, and assembles a summary map
 * of file counts and folder details.
 */
internal class DiagnoseStorageRunnable(
    private val module: RecordingSyncModule,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val context = module.ctx()
            val hasAllFilesAccess = module.hasAllFilesStorageAccess(context)
            val hasAudioPermission = module.hasAudioPermission(context)
            val hasCallLogPermission = module.hasCallLogReadPermission(context)

            // Fourteen days in milliseconds (14 × 24 × 60 × 60 × 1000 = 1,209,600,000), converted
            // next to seconds for the MediaStore queries.
            val sinceMs = System.currentTimeMillis() - (14L * 24L * 60L * 60L * 1000L)
            val sinceSeconds = sinceMs / 1000L

            val externalStorageRoot = Environment.getExternalStorageDirectory()
            var directStorageCount = 0
            val folderSummaries = ArrayList<Map<String, Any?>>()

            // When the external storage root is null, no folder is inspected, so folderSummaries
            // stays empty and directStorageCount stays 0.
            if (externalStorageRoot != null) {
                RecordingSyncModule.DIRECT_STORAGE_CANDIDATE_FOLDERS.forEach { relativePath ->
                    val folder = File(externalStorageRoot, relativePath)
                    // A missing folder gets no summary entry at all, which is why every entry
                    // reports exists as true.
                    if (!folder.exists() || !folder.isDirectory) {
                        return@forEach
                    }

                    // A .nomedia marker counts if it is in the folder itself or in its immediate
                    // parent.
                    val hasNomedia = File(folder, ".nomedia").exists() || folder.parentFile?.let { File(it, ".nomedia").exists() } == true

                    var audioCount = 0
                    var latestFileName: String? = null
                    var latestFileMtime = 0L

                    // A failed listing leaves files null. The folder is then reported as readable
                    // false with an audioCount of 0, and the rest of the report still runs.
                    val files: Array<File>? = try {
                        folder.listFiles()
                    } catch (_: Exception) {
                        null
                    }

                    if (files != null) {
                        files.forEach { file ->
                            if (!file.isFile) return@forEach
                            // Only files from 1 KiB to 30 MiB (31,457,280 bytes) inclusive are
                            // considered, so a 500-byte file is skipped.
                            if (file.length() < 1024L || file.length() > 30L * 1024L * 1024L) return@forEach

                            val ext = module.extractSafeExtension(file.name, "")
                            // A non-null extension from extractSafeExtension, given an empty
                            // fallback, is what makes a file count. Each such file raises both
                            // this folder's count and the overall directStorageCount.
                            if (ext != null) {
                                audioCount += 1
                                directStorageCount += 1
                                // Because the test is strictly greater-than, the first file seen
                                // wins when two files share the newest mtime.
                                if (file.lastModified() > latestFileMtime) {
                                    latestFileMtime = file.lastModified()
                                    latestFileName = file.name
                                }
                            }
                        }
                    }

                    folderSummaries.add(mapOf(
                        "path" to relativePath,
                        "exists" to true,
                        "readable" to (files != null),
                        "hasNomedia" to hasNomedia,
                        "audioCount" to audioCount,
                        "latestFile" to latestFileName
                    ))
                }
            }

            // Without audio or all-files access, both MediaStore counts are reported as 0 and no
            // query runs. Here 50 is passed in the position where the scan passes its result
            // limit.
            val mediaStoreAudioCount = if (hasAudioPermission || hasAllFilesAccess) {
                module.queryMediaStoreAudioOrFiles(
                    context, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sinceSeconds, 50, false
                ).size
            } else 0

            // This is the same query against the Files collection, but with the audio type filter
            // flag set to true.
            val mediaStoreFilesCount = if (hasAudioPermission || hasAllFilesAccess) {
                module.queryMediaStoreAudioOrFiles(
                    context, android.provider.MediaStore.Files.getContentUri("external"), sinceSeconds, 50, true
                ).size
            } else 0

            promise.resolve(mapOf(
                "hasAllFilesAccess" to hasAllFilesAccess,
                "hasAudioPermission" to hasAudioPermission,
                "hasCallLogPermission" to hasCallLogPermission,
                "mediaStoreAudioCount" to mediaStoreAudioCount,
                "mediaStoreFilesCount" to mediaStoreFilesCount,
                "directStorageCount" to directStorageCount,
                "folderSummaries" to folderSummaries
            ))

        } catch (error: Exception) {
            promise.reject(
                "ERR_DIAGNOSE",
                error.localizedMessage ?: "Storage diagnostic failed.",
                error
            )
        }
    }
}
