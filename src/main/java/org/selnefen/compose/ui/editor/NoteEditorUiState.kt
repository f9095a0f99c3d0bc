package org.selnefen.compose.ui.editor

import org.selnefen.domain.model.ChecklistItem
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteAttachment
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType

/**
 * Everything the note editor screen shows. [existing] is the stored note once
 * loaded (or once autosave has written a draft); the other fields are the
 * working copy being edited.
 */
data class NoteEditorUiState(
    val existing: Note? = null,
    val content: String = "",
    val isFavorite: Boolean = false,
    val color: NoteColor = NoteColor.NONE,
    val hashtags: List<String> = emptyList(),
    val type: NoteType = NoteType.TEXT,
    /** Header line(s) of a task or shopping list; empty for other types. */
    val listHeader: String = "",
    /** Rows of a task or shopping list; empty for other types. */
    val items: List<ChecklistItem> = emptyList(),
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isDeleted: Boolean = false,
    val isDirty: Boolean = false,
    /** Attachments already stored for [existing]. */
    val attachments: List<NoteAttachment> = emptyList(),
    /** Attachments held in memory until the note is saved. */
    val pendingAttachments: List<PendingAttachment> = emptyList(),
    /** Bytes of [pendingAttachments], keyed by [PendingAttachment.tempId]. */
    val pendingAttachmentBytes: Map<Long, ByteArray> = emptyMap(),
    val showAddTagSheet: Boolean = false,
    val tagInput: String = "",
    /** Stored hashtags matching [tagInput], without the note's own tags. */
    val suggestions: List<String> = emptyList(),
    /** One-shot snackbar text, cleared by `consumeSnackbar`. */
    val message: String? = null,
    val fullScreenViewer: ViewerAttachmentId? = null,
) {
    /** Something to store, and no load or save in progress. */
    val canSave: Boolean
        get() = !isLoading && !isSaving &&
            (content.isNotBlank() || pendingAttachments.isNotEmpty() || attachments.isNotEmpty())

    /** A stored note (a draft included) is loaded. */
    val isEditing: Boolean get() = existing != null

    /** The loaded note is a parked draft. */
    val isDraft: Boolean get() = existing?.isDraft == true

    /** A note carries at most five hashtags. */
    val canAddMoreTags: Boolean get() = hashtags.size < 5
}
