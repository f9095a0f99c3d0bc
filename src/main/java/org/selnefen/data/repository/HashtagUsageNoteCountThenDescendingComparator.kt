/*
 * Breaks ties of a wrapped comparator by noteCount, most-used hashtag first.
 */
package org.selnefen.data.repository

import org.selnefen.domain.model.HashtagUsage

class HashtagUsageNoteCountThenDescendingComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Passing b before a makes this descending: counts 5 and 2 put the 5 first.
            compareValues((b as HashtagUsage).noteCount, (a as HashtagUsage).noteCount)
        }
    }
}
