package expo.modules.recordingsync

import android.provider.CallLog
import android.util.Log
import expo.modules.kotlin.Promise

/**
 * Resolves its promise once: with matching rows, with an empty list when call-log access is
 * missing or denied, or with a rejection on any other failure.
 */
internal class IncomingCallLogScanTask(
    private val module: RecordingSyncModule,
    private val promise: Promise,
    private val minDateMs: Double,
    private val maxResults: Int
) : Runnable {
    override fun run() {
        try {
            val ctx = module.ctx()
            if (!module.hasCallLogReadPermission(ctx)) {
                promise.resolve(emptyList<Map<String, Any?>>())
                return
            }
            // toLong truncates, then negatives clamp to 0; e.g. -5.7 becomes 0 and 1700.9 becomes
            // 1700.
            val since = minDateMs.toLong().coerceAtLeast(0L)
            // e.g. 0 becomes 1 and 500 becomes 100.
            val safeMax = maxResults.coerceIn(1, 100)
            val projection = arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
            )
            val selection = "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DURATION} > 0 AND ${CallLog.Calls.DATE} >= ?"
            val selectionArgs = arrayOf(CallLog.Calls.INCOMING_TYPE.toString(), since.toString())
            val rows = mutableListOf<Map<String, Any?>>()
            // Newest calls come first, so the cap below keeps the most recent ones.
            val cursor = ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "${CallLog.Calls.DATE} DESC"
            )
            cursor?.use { c ->
                val idIx = c.getColumnIndex(CallLog.Calls._ID)
                val numIx = c.getColumnIndex(CallLog.Calls.NUMBER)
                val nameIx = c.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val dateIx = c.getColumnIndex(CallLog.Calls.DATE)
                val durIx = c.getColumnIndex(CallLog.Calls.DURATION)
                // Only accepted rows count toward the cap, so skipped rows do not use up the
                // limit.
                while (c.moveToNext() && rows.size < safeMax) {
                    val logId = if (idIx >= 0) c.getLong(idIx) else 0L
                    val pn = if (numIx >= 0) c.getString(numIx)?.trim().orEmpty() else ""
                    // Missing numbers trim to "" and are dropped along with anything under 7
                    // characters.
                    if (pn.length < 7) continue
                    val name = if (nameIx >= 0) c.getString(nameIx)?.trim().orEmpty() else ""
                    val st = if (dateIx >= 0 && !c.isNull(dateIx)) c.getLong(dateIx) else 0L
                    val dur = if (durIx >= 0 && !c.isNull(durIx)) c.getLong(durIx) else 0L
                    // A null date or duration defaults to 0 and is skipped here.
                    if (st <= 0L || dur <= 0L) continue
                    // DURATION is in seconds; e.g. st=1000, dur=90 gives et=91000.
                    val et = st + dur * 1000L
                    rows.add(
                        mapOf(
                            "callLogId" to logId.toString(),
                            "phoneNumber" to pn,
                            "cachedName" to name,
                            "startedAtMs" to st.toDouble(),
                            "endedAtMs" to et.toDouble(),
                            "durationSeconds" to dur.toInt()
                        )
                    )
                }
            }
            promise.resolve(rows)
        } catch (e: SecurityException) {
            promise.resolve(emptyList<Map<String, Any?>>())
        } catch (e: Exception) {
            Log.w("RECORDING_SYNC", "CallLog incoming scan failed", e)
            promise.reject("ERR_CALLLOG_SCAN", e.localizedMessage ?: "Failed to read incoming call log.", e)
        }
    }
}
