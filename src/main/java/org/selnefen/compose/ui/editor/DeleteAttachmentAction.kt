package org.selnefen.compose.ui.editor

/** Deletes an attachment row by id. */
internal class DeleteAttachmentAction(private val viewModel: NoteEditorViewModel, private val id: Long) {
    suspend operator fun invoke() {
        // State is not touched here; attachments in state change only through their stream.
        viewModel.repository.removeAttachment(id)
    }
}
