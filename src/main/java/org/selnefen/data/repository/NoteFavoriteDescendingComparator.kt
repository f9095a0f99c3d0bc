/*
 * Puts favorite notes first: Boolean orders false before true, and b is compared against a.
 */
package org.selnefen.data.repository

import org.selnefen.data.entity.NoteEntity

class NoteFavoriteDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as NoteEntity).isFavorite,
        (a as NoteEntity).isFavorite,
    )
}
