/*
 * Orders folder/name pairs so that names found in RecordingSyncModule.PRIORITY_SUBFOLDERS, after
 * lowercasing with Locale.US, come before all others.
 */
package expo.modules.recordingsync

import androidx.documentfile.provider.DocumentFile
import java.util.Locale

internal class PrioritySubfolderComparator : Comparator<Pair<DocumentFile, String>> {
    override fun compare(
        o1: Pair<DocumentFile, String>,
        o2: Pair<DocumentFile, String>
    ): Int {
        val p1 = if (RecordingSyncModule.PRIORITY_SUBFOLDERS.contains(o1.second.lowercase(Locale.US))) 0 else 1
        val p2 = if (RecordingSyncModule.PRIORITY_SUBFOLDERS.contains(o2.second.lowercase(Locale.US))) 0 else 1
        // Two pairs in the same group compare as equal.
        return p1.compareTo(p2)
    }
}
