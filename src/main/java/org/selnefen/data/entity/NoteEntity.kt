/*
 * Maps a Room row of the notes table and converts it to and from the domain Note. Color and type
 * are stored as Short keys and translated through NoteColor and NoteType storage keys in both
 * directions. One index orders createdAt descending. The other groups rows by isTrashed and orders
 * each group by updatedAt descending.
 */
package org.selnefen.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType

@Entity(
    tableName = "notes",
    indices = [
        Index(value = ["createdAt"], orders = [Index.Order.DESC], name = "index_notes_createdAt"),
        Index(value = ["isTrashed", "updatedAt"], orders = [Index.Order.ASC, Index.Order.DESC], name = "index_notes_isTrashed_updatedAt"),
    ],
)
data class NoteEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "content")
    var content: String = "",

    @ColumnInfo(name = "createdAt")
    var createdAt: Long = 0,

    @ColumnInfo(name = "updatedAt")
    var updatedAt: Long = 0,

    @ColumnInfo(name = "isFavorite")
    var isFavorite: Boolean = false,

    @ColumnInfo(name = "colorKey")
    var colorKey: Short = 0,

    @ColumnInfo(name = "cipherVersion", defaultValue = "0")
    var cipherVersion: Int = 0,

    @ColumnInfo(name = "contentBlob", defaultValue = "")
    var contentBlob: ByteArray = ByteArray(0),

    @ColumnInfo(name = "isTrashed", defaultValue = "0")
    var isTrashed: Boolean = false,

    @ColumnInfo(name = "typeKey", defaultValue = "0")
    var typeKey: Short = 0,

    @ColumnInfo(name = "isDraft", defaultValue = "0")
    var isDraft: Boolean = false,
) {
    // The content blob is compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NoteEntity) return false
        if (id != other.id) return false
        if (content != other.content) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (isFavorite != other.isFavorite) return false
        if (colorKey != other.colorKey) return false
        if (isTrashed != other.isTrashed) return false
        if (cipherVersion != other.cipherVersion) return false
        if (!contentBlob.contentEquals(other.contentBlob)) return false
        if (typeKey != other.typeKey) return false
        // Returns the last comparison directly; reaching this line means the ten earlier fields
        // already matched.
        return isDraft == other.isDraft
    }

    /**
     * Hashes the same eleven fields that equals compares, the blob by content, so equal entities
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + isFavorite.hashCode()
        result = 31 * result + colorKey.hashCode()
        result = 31 * result + isTrashed.hashCode()
        result = 31 * result + cipherVersion.hashCode()
        result = 31 * result + contentBlob.contentHashCode()
        result = 31 * result + typeKey.hashCode()
        result = 31 * result + isDraft.hashCode()
        return result
    }
}

/**
 * cipherVersion and contentBlob are not carried into the domain Note. The Short keys are decoded
 * by NoteColor.fromStorageKey and NoteType.fromStorageKey, so any handling of unknown keys happens
 * inside those functions.
 */
fun NoteEntity.toDomain(): Note = Note(
    id = id,
    content = content,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isFavorite = isFavorite,
    color = NoteColor.fromStorageKey(colorKey),
    isTrashed = isTrashed,
    isDraft = isDraft,
    type = NoteType.fromStorageKey(typeKey),
)

/**
 * Unlike the attachment mapping, this keeps the Note's id, so the entity keeps the identity of the
 * note's row. cipherVersion and contentBlob fall back to 0 and an empty array.
 */
fun Note.toEntity(): NoteEntity = NoteEntity(
    id = id,
    content = content,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isFavorite = isFavorite,
    colorKey = color.storageKey,
    isTrashed = isTrashed,
    typeKey = type.storageKey,
    isDraft = isDraft,
)
