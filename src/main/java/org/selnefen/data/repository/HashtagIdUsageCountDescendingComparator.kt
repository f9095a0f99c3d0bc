package org.selnefen.data.repository

import org.selnefen.data.entity.HashtagEntity

class HashtagIdUsageCountDescendingComparator<T>(
    private val usageById: Map<Long, Int>,
) : Comparator<T> {
    /**
     * Each count is read from the other argument, giving descending order; unknown ids count as 0.
     */
    override fun compare(a: T, b: T): Int {
        val b = b as HashtagEntity
        val aCount = usageById[b.id] ?: 0
        val a = a as HashtagEntity
        val bCount = usageById[a.id] ?: 0
        return compareValues(aCount, bCount)
    }
}
