/*
 * Sorts NoteAttachment elements oldest first by createdAt; any other element type fails the cast.
 */
package org.selnefen.data.repository

import org.selnefen.domain.model.NoteAttachment

class AttachmentCreatedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as NoteAttachment).createdAt,
        (b as NoteAttachment).createdAt,
    )
}
