package org.selnefen.compose.ui.editor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.selnefen.domain.model.Note

/**
 * Saves [current] together with its added and removed hashtags via
 * `repository.saveNoteWithHashtags`, stores the bytes of each pending attachment
 * for the saved note on the IO dispatcher, then puts the saved note into the
 * state, clears `pendingAttachments` and `pendingAttachmentBytes` and invokes [onDone].
 */
internal suspend fun saveNoteWithAttachments(
    viewModel: NoteEditorViewModel,
    current: NoteEditorUiState,
    onDone: () -> Unit,
) {
    val existing = current.existing
    // Saving always clears isTrashed and isDraft, so saving a deleted note restores it and a draft
    // is published.
    val note = existing?.copy(
        content = current.content,
        isFavorite = current.isFavorite,
        color = current.color,
        isTrashed = false,
        isDraft = false,
        type = current.type,
    ) ?: Note(
        content = current.content,
        createdAt = System.currentTimeMillis(),
        updatedAt = System.currentTimeMillis(),
        isFavorite = current.isFavorite,
        color = current.color,
        type = current.type,
    )
    // Diffing the sets sends only changes: previous {a, b} and next {b, c} add {c} and remove {a}.
    val previousTags = existing?.hashtags.orEmpty().toSet()
    val nextTags = current.hashtags.toSet()
    val savedNote = viewModel.repository.saveNoteWithHashtags(
        note,
        nextTags.minus(previousTags),
        previousTags.minus(nextTags),
    )
    for (pending in current.pendingAttachments) {
        // A pending attachment with no stored bytes is skipped without an error.
        val bytes = current.pendingAttachmentBytes[pending.tempId] ?: continue
        // Attachments are written after the save so they target savedNote, with disk writes kept
        // on IO.
        withContext(Dispatchers.IO) {
            SaveAttachmentAction(viewModel, savedNote, bytes, pending)()
        }
    }
    // Stores the saved hashtags as existing, so the next save diffs against them.
    viewModel._state.update {
        it.copy(
            existing = savedNote.copy(hashtags = current.hashtags, isTrashed = false),
            isDirty = false,
            pendingAttachments = emptyList(),
            pendingAttachmentBytes = emptyMap(),
        )
    }
    onDone()
}
