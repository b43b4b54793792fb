/*
 * Scans in the background for recent recordings. With all-files access it first collects
 * direct-storage files, then adds MediaStore audio and Files query results, dropping
 * near-duplicates as it goes. The merged list is sorted newest first and cut to the limit. Up to
 * twenty items that lack a duration get one probed before the promise resolves. Any exception is
 * logged and rejects with ERR_MEDIASTORE_SCAN.
 */
package expo.modules.recordingsync

import android.net.Uri
import android.util.Log
import expo.modules.kotlin.Promise
import java.util.Locale

/**
 * Background worker that performs a full scan for call recordings.
 *
 * Delegates to MediaStore queries and direct-storage collection based on the
 * caller's granted permissions (All Files, Audio, etc.), then resolves the
 * promise or rejects on error.
 */
internal class ScanRecordingsRunnable(
    private val module: RecordingSyncModule,
    private val promise: Promise,
    private val minModifiedMs: Double,
    private val maxResults: Int
) : Runnable {
    override fun run() {
        try {
            val context = module.ctx()
            val hasAllFiles = module.hasAllFilesStorageAccess(context)
            val hasAudioPermission = module.hasAudioPermission(context)
            // With neither permission nothing can be read, so an empty list is returned instead of
            // an error.
            if (!hasAllFiles && !hasAudioPermission) {
                promise.resolve(emptyList<Map<String, Any?>>())
                return
            }

            // A negative cutoff clamps to 0 and a fractional one truncates, so 1700.9 becomes 1700
            // ms and then 1 second.
            val sinceMs = minModifiedMs.toLong().coerceAtLeast(0L)
            val sinceSeconds = sinceMs / 1000L
            // For example, 0 becomes 1 and 500 becomes 200.
            val safeLimit = maxResults.coerceIn(1, 200)

            val candidates = ArrayList<MutableMap<String, Any?>>()
            val dedupeKeys = HashSet<String>()

            fun addCandidate(item: MutableMap<String, Any?>) {
                // Items without a string name are dropped entirely.
                val name = (item["name"] as? String)?.lowercase(Locale.US) ?: return
                val size = (item["size"] as? Double)?.toLong() ?: 0L
                val lastModifiedMs = (item["lastModified"] as? Double)?.toLong() ?: 0L
                // Times fall into 2-second buckets. The same lowercase name and size at 10,000 ms
                // and 11,999 ms share bucket 5, so only the first is kept. A copy at 12,000 ms
                // falls in bucket 6 and is kept.
                val bucket = lastModifiedMs / 2000L
                val dedupeKey = "$name|$size|$bucket"
                if (dedupeKeys.add(dedupeKey)) {
                    candidates.add(item)
                }
            }

            // Direct-storage items are added first, so they win over MediaStore entries that share
            // a key.
            if (hasAllFiles) {
                module.collectDirectStorageRecordings(sinceMs, safeLimit)
                    .forEach { addCandidate(it) }
            }


            if (hasAudioPermission || hasAllFiles) {
                val audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                module.queryMediaStoreAudioOrFiles(context, audioUri, sinceSeconds, safeLimit, includeAudioTypeFilter = false)
                    .forEach { addCandidate(it) }
                val filesUri = android.provider.MediaStore.Files.getContentUri("external")
                module.queryMediaStoreAudioOrFiles(context, filesUri, sinceSeconds, safeLimit, includeAudioTypeFilter = true)
                    .forEach { addCandidate(it) }
            }

            if (candidates.size > 1) {
                // Newest first; the scans give lastModified as a Double.
                candidates.sortWith(LastModifiedDescendingComparator())
            }
            // Each source is limited separately, so the merged list can exceed safeLimit before
            // this cut.
            val finalResults = if (candidates.size > safeLimit) candidates.subList(0, safeLimit) else candidates
            
            var durationFallbacks = 0
            for (item in finalResults) {
                // Probes are counted per attempt, so a probe that yields no duration still uses up
                // one of the 20 slots.
                if (durationFallbacks >= 20) break
                if (item["durationMs"] == null) {
                    val uriStr = item["uri"] as? String ?: continue
                    val durationMs = if (uriStr.startsWith("file://")) {
                        val filePath = Uri.parse(uriStr).path ?: uriStr.removePrefix("file://")
                        module.extractDurationMsFromFile(filePath)
                    } else {
                        module.extractDurationMs(context, Uri.parse(uriStr))
                    }
                    // Only non-null, non-negative durations are stored, as a Double like the size
                    // and lastModified fields.
                    if (durationMs != null && durationMs >= 0L) {
                        item["durationMs"] = durationMs.toDouble()
                    }
                    durationFallbacks++
                }
            }
            
            promise.resolve(finalResults)
        } catch (error: Exception) {
            Log.w("RECORDING_SYNC", "Recording scan failed", error)
            promise.reject(
                "ERR_MEDIASTORE_SCAN",
                error.localizedMessage ?: "Failed to scan device call recordings.",
                error
            )
        }
    }
}
