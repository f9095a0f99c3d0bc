/*
 * Breaks ties of a wrapped comparator, such as favorites-first, by updatedAt with the newest note
 * first.
 */
package org.selnefen.data.repository

import org.selnefen.data.entity.NoteEntity

class NoteUpdatedAtThenDescendingComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Swapped arguments make this descending; the wrapped comparator still decides
            // whenever it returns nonzero.
            compareValues((b as NoteEntity).updatedAt, (a as NoteEntity).updatedAt)
        }
    }
}
