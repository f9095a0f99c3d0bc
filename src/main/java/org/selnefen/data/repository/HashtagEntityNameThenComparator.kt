/*
 * Adds an alphabetical name tiebreak to another comparator over HashtagEntity elements.
 */
package org.selnefen.data.repository

import org.selnefen.data.entity.HashtagEntity

class HashtagEntityNameThenComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // The wrapped result wins unless it is 0; only its ties fall through to name order.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues((a as HashtagEntity).name, (b as HashtagEntity).name)
        }
    }
}
