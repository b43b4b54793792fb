package expo.modules.recordingsync

// Orders entries newest first by their "lastModified" value; missing values count as 0.
internal class LastModifiedDescendingComparator : Comparator<Map<String, Any?>> {
    override fun compare(
        o1: Map<String, Any?>,
        o2: Map<String, Any?>
    ): Int {
        // Values that are not Long, such as Double, also count as 0.
        val t1 = (o1["lastModified"] as? Long) ?: 0L
        val t2 = (o2["lastModified"] as? Long) ?: 0L
        return t2.compareTo(t1)
    }
}
