package org.selnefen.compose.data.backup

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import org.selnefen.domain.repository.NoteRepository

object BackupCodec {
    const val FORMAT_VERSION = 1
    const val FILE_EXTENSION = "selnefen.json"
    const val MIME_TYPE = "application/json"

    /**
     * Unknown keys are skipped so files with extra fields still decode; defaults are written so
     * every field appears in the output.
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
        // first() takes one snapshot of each flow rather than collecting updates.
        val notes = repository.observeAllIncludingTrashed().first()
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
            // Attachments need the id assigned by this save, so they are added only afterwards.
            val saved = repository.saveNoteWithHashtags(
                newNote,
                backupNote.hashtags.toSet(),
                emptySet(),
            )
            // Invalid Base64 throws and ends the import; notes already saved stay.
            backupNote.attachments.forEach { att ->
                repository.addAttachment(
                    saved.id,
                    decodeBase64(att.bytesBase64),
                    att.mimeType,
                    att.displayName,
                )
            }
            // Progress is 1-based and ends at total; an empty file never calls it.
            onProgress(idx + 1, total)
        }
    }
}
