/*
 * Breaks ties of a wrapped comparator by HashtagUsage name, ascending.
 */
package org.selnefen.data.repository

import org.selnefen.domain.model.HashtagUsage

class HashtagUsageNameThenComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // Any nonzero wrapped result is returned as is; name decides only when the wrapped
        // comparator reports equality.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues((a as HashtagUsage).name, (b as HashtagUsage).name)
        }
    }
}
