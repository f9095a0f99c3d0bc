/*
 * Orders HashtagUsage elements most recently used first, because b is passed to compareValues
 * before a.
 */
package org.selnefen.data.repository

import org.selnefen.domain.model.HashtagUsage

class HashtagUsageLastUsedDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as HashtagUsage).lastUsedAt,
        (a as HashtagUsage).lastUsedAt,
    )
}
