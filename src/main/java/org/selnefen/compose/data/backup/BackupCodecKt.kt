@file:JvmName("BackupCodecKt")

package org.selnefen.compose.data.backup

import java.util.Base64
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType
import org.selnefen.domain.model.Note
import org.selnefen.domain.repository.NoteRepository

/** Convert a domain [Note] to a [BackupNote], pulling attachment bytes along. */
internal suspend fun Note.toBackup(repository: NoteRepository): BackupNote {
    val attachments = attachments.map { att ->
        val bytes = repository.getAttachmentBytes(att.id) ?: ByteArray(0)
        BackupAttachment(
            mimeType = att.mimeType,
            displayName = att.displayName,
            createdAt = att.createdAt,
            sizeBytes = att.sizeBytes,
            bytesBase64 = Base64.getEncoder().encodeToString(bytes),
        )
    }
    // Enums are stored by name, so renaming a NoteColor or NoteType constant changes how older
    // backups import.
    return BackupNote(
        content = content,
        createdAt = createdAt,
        updatedAt = updatedAt,
        isFavorite = isFavorite,
        color = color.name,
        hashtags = hashtags,
        attachments = attachments,
        isTrashed = isTrashed,
        isDraft = isDraft,
        noteType = type.name,
    )
}

private fun Note.toBackup(): BackupNote = BackupNote(
    content = content,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isFavorite = isFavorite,
    color = color.name,
    hashtags = hashtags,
    attachments = emptyList(),
    isTrashed = isTrashed,
    isDraft = isDraft,
    noteType = type.name,
)

/**
 * Unknown color or type names fall back to NONE and TEXT instead of failing; attachments stay
 * empty because import re-adds them.
 */
internal fun BackupNote.toDomain(): Note = Note(
    id = 0L,
    content = content,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isFavorite = isFavorite,
    color = runCatching { NoteColor.valueOf(color) }.getOrDefault(NoteColor.NONE),
    hashtags = hashtags,
    attachments = emptyList(),
    isTrashed = isTrashed,
    isDraft = isDraft,
    type = runCatching { NoteType.valueOf(noteType) }.getOrDefault(NoteType.TEXT),
)

internal fun decodeBase64(b64: String): ByteArray =
    Base64.getDecoder().decode(b64)
