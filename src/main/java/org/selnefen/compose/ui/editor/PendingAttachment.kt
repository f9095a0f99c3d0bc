package org.selnefen.compose.ui.editor

/**
 * The screen layer's handle on a not-yet-persisted attachment. The raw bytes
 * live in [NoteEditorUiState.pendingAttachmentBytes], indexed by [tempId].
 */
data class PendingAttachment(
    val tempId: Long,
    val mimeType: String,
    val displayName: String,
    val createdAt: Long,
    val sizeBytes: Long,
) {
    /**
     * Matches a case-sensitive prefix: "image/png" is an image, "Image/PNG" is not.
     */
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
