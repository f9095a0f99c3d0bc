package org.selnefen.data.repository

import org.selnefen.data.entity.HashtagEntity

class HashtagIdUsageCountDescendingComparator<T>(
    private val usageById: Map<Long, Int>,
) : Comparator<T> {
    /**
     * b's count is compared with a's, giving descending order; unknown ids count as 0.
     */
    override fun compare(a: T, b: T): Int {
        val b = b as HashtagEntity
        val bCount = usageById[b.id] ?: 0
        val a = a as HashtagEntity
        val aCount = usageById[a.id] ?: 0
        return compareValues(bCount, aCount)
    }
}
