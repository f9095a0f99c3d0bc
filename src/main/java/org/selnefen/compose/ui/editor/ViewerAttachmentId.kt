package org.selnefen.compose.ui.editor

/**
 * Identifies an attachment shown in the viewer: a persisted attachment by its
 * [Persisted.id] or a not-yet-saved [PendingAttachment] by its [Pending.tempId].
 */
sealed interface ViewerAttachmentId {
    /**
     * Separate types keep a persisted id and a tempId with equal numbers distinct.
     */
    data class Persisted(val id: Long) : ViewerAttachmentId
    data class Pending(val tempId: Long) : ViewerAttachmentId
}
