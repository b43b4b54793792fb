/*
 * Lists recent recordings under a document tree URI for the JavaScript side. The module's
 * scanSingleFolder scans the tree root and also collects its direct sub-folders. It then scans the
 * first ten sub-folders by case-insensitive name, at one level only. All results are sorted newest
 * first and trimmed to the cap, and durations are optionally filled in for the leading entries.
 * Each entry is then mapped to plain values. A revoked permission and any other failure reject the
 * promise with separate codes.
 */
package expo.modules.recordingsync

import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import expo.modules.kotlin.Promise

internal class RecordingFolderScanTask(
    private val module: RecordingSyncModule,
    private val treeUriStr: String,
    private val minModifiedMs: Double,
    private val maxResults: Int,
    private val includeDurations: Boolean,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        try {
            val context = module.ctx()
            val uri = Uri.parse(treeUriStr)
            // Fractional milliseconds are dropped and negative values are raised to 0, so -5.7
            // becomes 0.
            val minModified = minModifiedMs.toLong().coerceAtLeast(0L)
            // The requested count is clamped to between 1 and 150, so 0 becomes 1 and 500 becomes
            // 150.
            val cap = maxResults.coerceIn(1, 150)
            val rootId = DocumentsContract.getTreeDocumentId(uri)
            val rootFolderName = module.friendlyTreeName(uri)
            val recursiveResults = mutableListOf<MutableMap<String, Any?>>()
            val subFolders = mutableListOf<Pair<String, String>>()

            // Only this call receives the subFolders list. The sub-folder calls below pass null,
            // so no deeper levels are collected.
            module.scanSingleFolder(context, uri, rootId, rootFolderName, minModified, recursiveResults, subFolders)

            if (subFolders.size > 1) {
                // Sorting by name without regard to case makes the choice of which ten sub-folders
                // get scanned predictable.
                subFolders.sortWith(Comparator { a, b -> a.second.compareTo(b.second, ignoreCase = true) })
            }
            // Only the first 10 sub-folders are scanned, without descending further.
            for ((childId, childName) in subFolders.take(10)) {
                module.scanSingleFolder(context, uri, childId, childName, minModified, recursiveResults, null)
            }

            if (recursiveResults.size > 1) {
                // Entries are ordered by descending lastModified, and a missing or non-Long value
                // counts as 0, so those entries sink to the end.
                recursiveResults.sortWith(Comparator { a, b ->
                    ((b["lastModified"] as? Long) ?: 0L).compareTo((a["lastModified"] as? Long) ?: 0L)
                })
            }
            // subList is a view over the same maps, so durations written below land in the entries
            // that are mapped afterwards.
            val capped = if (recursiveResults.size > cap) recursiveResults.subList(0, cap) else recursiveResults
            if (includeDurations) {
                // Durations are read for at most 25 files that have a uri.
                var durationScans = 0
                for (file in capped) {
                    // The counter counts attempts rather than successes, so a null duration still
                    // uses one of the 25 slots, while entries without a uri are skipped without
                    // counting.
                    if (durationScans >= 25) break
                    val uriStr = file["uri"] as? String ?: continue
                    module.extractDurationMs(context, Uri.parse(uriStr))?.takeIf { it >= 0L }?.let {
                        file["durationMs"] = it.toDouble()
                    }
                    durationScans++
                }
            }
            // Long values are converted to Double for the result, and a missing size or
            // lastModified becomes 0.0.
            val promiseResult = capped.map { file ->
                mapOf(
                    "uri" to file["uri"],
                    "name" to file["name"],
                    "size" to ((file["size"] as? Long) ?: 0L).toDouble(),
                    "lastModified" to ((file["lastModified"] as? Long) ?: 0L).toDouble(),
                    "mimeType" to file["mimeType"],
                    "folderName" to file["folderName"],
                    "durationMs" to file["durationMs"],
                )
            }
            promise.resolve(promiseResult)
        } catch (e: SecurityException) {
            // This handler comes before the general Exception handler, so a lost folder grant gets
            // its own error code.
            promise.reject("ERR_FOLDER_PERMISSION", "Recording folder permission was revoked. Re-select the folder.", e)
        } catch (e: Exception) {
            Log.w("RECORDING_SYNC", "Folder scan failed", e)
            promise.reject("ERR_SCAN_FAILED", e.localizedMessage ?: "Failed to scan recording folder.", e)
        }
    }
}
