/*
 * Casts each element to a map and reads lastModified; missing or non-Double values count as 0.0,
 * so they sort after positive timestamps.
 */
package expo.modules.recordingsync

/** Orders recording entries by their "lastModified" value, newest first. */
class DirectStorageLastModifiedComparator<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(left: T, right: T): Int {
        val leftModified = (left as Map<String, Any?>)["lastModified"] as? Double ?: 0.0
        val rightModified = (right as Map<String, Any?>)["lastModified"] as? Double ?: 0.0
        return compareValues(rightModified, leftModified)
    }
}
