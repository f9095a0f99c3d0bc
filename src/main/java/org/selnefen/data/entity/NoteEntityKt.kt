package org.selnefen.data.entity

import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType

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
 * Note carries no cipherVersion or contentBlob, so these fall back to 0 and an empty blob. Unlike
 * attachments, id is kept so writes target the existing row.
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
