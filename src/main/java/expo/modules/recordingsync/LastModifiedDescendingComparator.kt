/*
 * Sorts map elements by their lastModified Double, larger first, e.g. 200.0 before 100.0; absent
 * or non-Double values count as 0.0.
 */
package expo.modules.recordingsync

class LastModifiedDescendingComparator<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(left: T, right: T): Int {
        val leftModified = (left as Map<String, Any?>)["lastModified"] as? Double ?: 0.0
        val rightModified = (right as Map<String, Any?>)["lastModified"] as? Double ?: 0.0
        return compareValues(rightModified, leftModified)
    }
}
