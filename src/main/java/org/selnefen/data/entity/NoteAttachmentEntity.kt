/*
 * Maps a Room row of the note_attachments table, which holds an attachment's metadata and its byte
 * payloads, and converts it to and from the domain NoteAttachment. Each row points at a notes row
 * through noteId: deleting that note cascades to its attachments, and the index on noteId serves
 * lookups by note. Both domain conversions carry only metadata, so the payload columns never pass
 * through them.
 */
package org.selnefen.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import org.selnefen.domain.model.NoteAttachment

@Entity(
    tableName = "note_attachments",
    foreignKeys = [
        ForeignKey(
            entity = NoteEntity::class,
            parentColumns = ["id"],
            childColumns = ["noteId"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.NO_ACTION,
        ),
    ],
    indices = [
        Index(value = ["noteId"], name = "index_note_attachments_noteId"),
    ],
)
/**
 * equals and hashCode are written by hand because the generated ones would compare the two
 * ByteArray fields by reference, so two loads of the same row would never be equal.
 */
data class NoteAttachmentEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "noteId")
    var noteId: Long = 0,

    @ColumnInfo(name = "mimeType")
    var mimeType: String = "",

    @ColumnInfo(name = "displayName")
    var displayName: String = "",

    @ColumnInfo(name = "createdAt")
    var createdAt: Long = 0,

    @ColumnInfo(name = "sizeBytes")
    var sizeBytes: Long = 0,

    @ColumnInfo(name = "bytes")
    var bytes: ByteArray = ByteArray(0),

    @ColumnInfo(name = "cipherVersion", defaultValue = "0")
    var cipherVersion: Int = 0,

    @ColumnInfo(name = "bytesBlob", defaultValue = "")
    var bytesBlob: ByteArray = ByteArray(0),
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NoteAttachmentEntity) return false
        if (id != other.id) return false
        if (noteId != other.noteId) return false
        if (mimeType != other.mimeType) return false
        if (displayName != other.displayName) return false
        if (createdAt != other.createdAt) return false
        if (sizeBytes != other.sizeBytes) return false
        // contentEquals matches arrays of equal length with equal elements in order, so two empty
        // payloads count as equal.
        if (!bytes.contentEquals(other.bytes)) return false
        if (cipherVersion != other.cipherVersion) return false
        if (!bytesBlob.contentEquals(other.bytesBlob)) return false
        return true
    }

    /**
     * Hashes the same nine fields that equals compares, with arrays hashed by content. Two copies
     * of one row with separate but identical byte arrays therefore produce the same hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + noteId.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + sizeBytes.hashCode()
        result = 31 * result + bytes.contentHashCode()
        result = 31 * result + cipherVersion.hashCode()
        result = 31 * result + bytesBlob.contentHashCode()
        return result
    }
}

/**
 * Drops bytes, bytesBlob and cipherVersion. A domain attachment converted back through toEntity
 * therefore comes back with empty payloads and cipherVersion 0.
 */
fun NoteAttachmentEntity.toDomain(): NoteAttachment = NoteAttachment(
    id = id,
    noteId = noteId,
    mimeType = mimeType,
    displayName = displayName,
    createdAt = createdAt,
    sizeBytes = sizeBytes,
)

/**
 * id is set to 0 so ObjectBox assigns a new id on put. bytes, bytesBlob and cipherVersion stay at
 * their empty defaults.
 */
fun NoteAttachment.toEntity(): NoteAttachmentEntity = NoteAttachmentEntity(
    id = 0,
    noteId = noteId,
    mimeType = mimeType,
    displayName = displayName,
    createdAt = createdAt,
    sizeBytes = sizeBytes,
)
