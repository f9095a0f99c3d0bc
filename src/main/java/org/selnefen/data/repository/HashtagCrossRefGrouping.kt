/*
 * Lets note–hashtag cross-ref rows be grouped by hashtagId through Kotlin's Grouping operations,
 * e.g. eachCount giving a usage count per hashtag id.
 */
package org.selnefen.data.repository

import org.selnefen.data.entity.NoteHashtagCrossRef

class HashtagCrossRefGrouping(
    private val source: Sequence<NoteHashtagCrossRef>,
) : Grouping<NoteHashtagCrossRef, Long> {
    override fun sourceIterator(): Iterator<NoteHashtagCrossRef> = source.iterator()

    override fun keyOf(element: NoteHashtagCrossRef): Long = element.hashtagId
}
