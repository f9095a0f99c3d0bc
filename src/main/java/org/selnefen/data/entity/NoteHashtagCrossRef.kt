/*
 * Room join table linking notes and hashtags many-to-many, one row per pairing, each with its own
 * generated id. Deleting either a note or a hashtag cascades to remove its links. Separate indices
 * on each column, plus a composite hashtagId and noteId index, support lookups starting from
 * either side.
 */
package org.selnefen.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "note_hashtag_cross_ref",
    foreignKeys = [
        ForeignKey(
            entity = NoteEntity::class,
            parentColumns = ["id"],
            childColumns = ["noteId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = HashtagEntity::class,
            parentColumns = ["id"],
            childColumns = ["hashtagId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index("noteId"),
        Index("hashtagId"),
        Index(value = ["hashtagId", "noteId"], name = "index_note_hashtag_cross_ref_hashtagId_noteId"),
    ],
)
data class NoteHashtagCrossRef(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "noteId")
    var noteId: Long = 0,

    @ColumnInfo(name = "hashtagId")
    var hashtagId: Long = 0,
)
