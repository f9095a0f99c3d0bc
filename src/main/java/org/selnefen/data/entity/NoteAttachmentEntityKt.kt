package org.selnefen.data.entity

import org.selnefen.domain.model.NoteAttachment

fun NoteAttachmentEntity.toDomain(): NoteAttachment = NoteAttachment(
    id = id,
    noteId = noteId,
    mimeType = mimeType,
    displayName = displayName,
    createdAt = createdAt,
    sizeBytes = sizeBytes,
)

/**
 * id is set to 0 so Room generates a new key. bytes, bytesBlob and cipherVersion stay at their
 * empty defaults.
 */
fun NoteAttachment.toEntity(): NoteAttachmentEntity = NoteAttachmentEntity(
    id = 0,
    noteId = noteId,
    mimeType = mimeType,
    displayName = displayName,
    createdAt = createdAt,
    sizeBytes = sizeBytes,
)
