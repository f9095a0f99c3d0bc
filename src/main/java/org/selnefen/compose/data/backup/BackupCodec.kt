/*
 * Writes every note out as a versioned, pretty-printed JSON backup and replays such a backup into
 * the repository. Export reads one snapshot of all notes, including trashed ones, and converts
 * each with toBackup, which fetches attachment bytes and Base64-encodes them; encode then
 * serializes the result. On the way back, decode parses the text, and importSnapshot turns each
 * entry into a domain note, saves it with its hashtags, then re-adds its attachments. Colors and
 * note types travel as enum names.
 */
package org.selnefen.compose.data.backup

import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType
import org.selnefen.domain.repository.NoteRepository

object BackupCodec {
    const val FORMAT_VERSION = 1
    const val FILE_EXTENSION = "selnefen.json"
    const val MIME_TYPE = "application/json"

    /**
     * ignoreUnknownKeys lets decode accept payloads with fields this model lacks, and
     * encodeDefaults writes default-valued fields too.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Build a BackupFile from the given repository, including all notes
     * (trashed ones too) and their attachment bytes inline.
     * Call [encode] for the JSON String.
     */
    suspend fun exportSnapshot(
        repository: NoteRepository,
        appVersion: String,
    ): BackupFile {
        // first() takes only the current emission of each flow, so the export is a single
        // point-in-time snapshot.
        val notes = repository.observeAllIncludingTrashed().first()
        // All repository hashtags are stored separately from each note's own tag list.
        val hashtags = repository.observeAllHashtags().first()
        return BackupFile(
            formatVersion = FORMAT_VERSION,
            exportedAt = System.currentTimeMillis(),
            appVersion = appVersion,
            notes = notes.map { it.toBackup(repository) },
            orphanedHashtags = hashtags,
        )
    }

    fun encode(file: BackupFile): String = json.encodeToString(BackupFile.serializer(), file)

    /**
     * Malformed JSON or missing required fields make this throw rather than return a partial file.
     */
    fun decode(payload: String): BackupFile =
        json.decodeFromString(BackupFile.serializer(), payload)

    /**
     * Replay a BackupFile against the given repository. Existing notes are NOT
     * removed, entries are added on top. Note IDs are regenerated.
     *
     * Attachment bytes are re-added via NoteRepository.addAttachment.
     */
    suspend fun importSnapshot(
        file: BackupFile,
        repository: NoteRepository,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ) {
        val total = file.notes.size
        file.notes.forEachIndexed { idx, backupNote ->
            val newNote = backupNote.toDomain().copy(id = 0L)
            val saved = repository.saveNoteWithHashtags(
                newNote,
                backupNote.hashtags.toSet(),
                emptySet(),
            )
            backupNote.attachments.forEach { att ->
                repository.addAttachment(
                    saved.id,
                    decodeBase64(att.bytesBase64),
                    att.mimeType,
                    att.displayName,
                )
            }
            // Reported after a note and its attachments are stored, counting from one: three notes
            // give (1,3), (2,3), (3,3), and an empty backup never calls it.
            onProgress(idx + 1, total)
        }
    }
}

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
 * An unrecognised color or type name falls back to NONE or TEXT instead of failing. Attachments
 * stay empty because importSnapshot adds them separately.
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

/**
 * Malformed Base64 throws IllegalArgumentException, which stops the import midway and leaves the
 * earlier notes saved.
 */
internal fun decodeBase64(b64: String): ByteArray =
    Base64.getDecoder().decode(b64)
