/*
 * Reads incoming, missed and rejected calls at or after a start time from the call log and
 * resolves the promise with up to a capped number of plain maps, newest first. Rows come through
 * the content resolver with a parameterised selection, are filtered one by one, and are converted
 * so missed-like calls carry zero duration. A missing permission or a SecurityException yields an
 * empty list; any other failure is logged and rejected.
 */
package expo.modules.recordingsync

import android.content.Context
import android.provider.CallLog
import android.util.Log
import expo.modules.kotlin.Promise

internal class CallLogScanTask(
    private val module: RecordingSyncModule,
    private val promise: Promise,
    private val minDateMs: Double,
    private val maxResults: Int,
) : Runnable {
    override fun run() {
        try {
            val context: Context = module.ctx()
            if (!module.hasCallLogReadPermission(context)) {
                promise.resolve(emptyList<Map<String, Any?>>())
                return
            }
            // Fractional start times are truncated and negative ones floored at 0, e.g. -5.7
            // becomes 0 and 1500.9 becomes 1500.
            val minDate = minDateMs.toLong().coerceAtLeast(0L)
            // The result size is clamped to 1..150, so 0 asks for one row and 500 for 150.
            val limit = maxResults.coerceIn(1, 150)
            val projection = arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
            )
            // Values fill the placeholders in the order of selectionArgs: three call types, then
            // the minimum date.
            val selection = "${CallLog.Calls.TYPE} IN (?, ?, ?) AND ${CallLog.Calls.DATE} >= ?"
            val selectionArgs = arrayOf(
                CallLog.Calls.INCOMING_TYPE.toString(),
                CallLog.Calls.MISSED_TYPE.toString(),
                CallLog.Calls.REJECTED_TYPE.toString(),
                minDate.toString(),
            )
            // Newest-first ordering matters because the loop stops once the limit is hit, so the
            // most recent calls are the ones kept.
            val sortOrder = "${CallLog.Calls.DATE} DESC"
            val list = ArrayList<Map<String, Any?>>()
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder,
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndex(CallLog.Calls._ID)
                val numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                val nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
                val durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION)
                val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)
                // The cap is checked after each cursor move and counts only rows actually added,
                // so skipped rows never use up the limit.
                while (cursor.moveToNext() && list.size < limit) {
                    val rowId = if (idIdx >= 0) cursor.getLong(idIdx) else 0L
                    val number = (if (numberIdx >= 0) cursor.getString(numberIdx) else null)?.trim().orEmpty()
                    // Numbers under seven characters after trimming are dropped, including null or
                    // blank ones, e.g. "12345".
                    if (number.length < 7) {
                        continue
                    }
                    val cached = if (nameIdx >= 0) cursor.getString(nameIdx) else null
                    val startedAt = if (dateIdx >= 0 && !cursor.isNull(dateIdx)) cursor.getLong(dateIdx) else 0L
                    val durationSec = if (durationIdx >= 0 && !cursor.isNull(durationIdx)) {
                        cursor.getLong(durationIdx)
                    } else {
                        0L
                    }
                    // A missing or null type column is treated as an incoming call.
                    val rawType = if (typeIdx >= 0 && !cursor.isNull(typeIdx)) cursor.getInt(typeIdx) else CallLog.Calls.INCOMING_TYPE
                    // Rows without a positive date are skipped only after all their fields have
                    // been read.
                    if (startedAt <= 0L) {
                        continue
                    }
                    val isMissedLike =
                        rawType == CallLog.Calls.MISSED_TYPE || rawType == CallLog.Calls.REJECTED_TYPE
                    // Missed and rejected calls get zero duration, so endedAt equals startedAt; an
                    // incoming 42-second call starting at 1,000,000 ms ends at 1,042,000.
                    val durationForEnd = if (isMissedLike) 0L else durationSec.coerceAtLeast(0L)
                    val endedAt = startedAt + durationForEnd * 1000L
                    val callType = if (isMissedLike) "MISSED" else "RECEIVED"
                    // Times go out as Double and the id as a String; rawType keeps the original
                    // integer beside the coarse callType.
                    list.add(
                        mapOf(
                            "callLogId" to rowId.toString(),
                            "phoneNumber" to number,
                            "cachedName" to (cached?.trim().orEmpty()),
                            "startedAtMs" to startedAt.toDouble(),
                            "endedAtMs" to endedAt.toDouble(),
                            "durationSeconds" to durationForEnd.toInt(),
                            "callType" to callType,
                            "rawType" to rawType,
                        ),
                    )
                }
            }
            promise.resolve(list)
        } catch (security: SecurityException) {
            // Access denied during the query is reported as no calls, the same as the permission
            // check above.
            promise.resolve(emptyList<Map<String, Any?>>())
        } catch (error: Exception) {
            Log.w("RECORDING_SYNC", "CallLog incoming+missed scan failed", error)
            promise.reject("ERR_CALLLOG_SCAN", error.localizedMessage ?: "Failed to read call log.", error)
        }
    }
}
