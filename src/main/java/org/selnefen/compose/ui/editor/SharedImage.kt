package org.selnefen.compose.ui.editor

/**
 * Platform-specific image data obtained from a share intent or URL suggestion.
 */
data class SharedImage(
    val bytes: ByteArray,
    val mimeType: String,
    val displayName: String,
) {
    /**
     * Two calls in the same millisecond give equal tempIds, and createdAt may differ slightly.
     */
    fun toPending(): PendingAttachment = PendingAttachment(
        tempId = -(System.currentTimeMillis()), // Negative temporary ID
        mimeType = mimeType,
        displayName = displayName,
        createdAt = System.currentTimeMillis(),
        sizeBytes = bytes.size.toLong(),
    )
}
