package org.selnefen.compose.ui.editor

import org.selnefen.domain.model.NoteAttachment

/** Removes attachments dropped from the working note that had already been persisted. */
internal suspend fun removeStaleAttachments(viewModel: NoteEditorViewModel, stalePersisted: List<NoteAttachment>) {
    // Removes one attachment per call, in list order; an empty list does nothing.
    for (attachment in stalePersisted) {
        viewModel.repository.removeAttachment(attachment.id)
    }
}
