/*
 * Stores a file's bytes, MIME type and display name as an attachment of an existing note through
 * the view model's repository.
 */
package org.selnefen.compose.ui.editor

/** Imports an attachment for the already-saved note [existingId]. */
internal class ImportAttachmentAction(
    private val viewModel: NoteEditorViewModel,
    private val existingId: Long,
    private val bytes: ByteArray,
    private val mimeType: String,
    private val displayName: String,
) {
    suspend operator fun invoke() {
        viewModel.repository.addAttachment(existingId, bytes, mimeType, displayName)
    }
}
