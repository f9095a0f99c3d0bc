package org.selnefen.compose.ui.editor

import org.selnefen.domain.model.Note

/** After the note is saved, attaches the pending attachment to it. */
internal class SaveAttachmentAction(
    private val viewModel: NoteEditorViewModel,
    private val saved: Note,
    private val bytes: ByteArray,
    private val pending: PendingAttachment,
) {
    suspend operator fun invoke() {
        // Uses saved.id, so the note must be persisted first; name and MIME type come from
        // pending.
        viewModel.repository.addAttachment(saved.id, bytes, pending.mimeType, pending.displayName)
    }
}
