package org.selnefen.domain.model

/** One attached file on a note. */
data class NoteAttachment(
    val id: Long,
    val noteId: Long,
    /**
     * MIME type, e.g. "image/jpeg" or "audio/mp4".
     */
    val mimeType: String,
    /** Display file name. */
    val displayName: String,
    /** Unix millis. */
    val createdAt: Long,
    /** Stored byte size. */
    val sizeBytes: Long,
) {
    /**
     * Prefix checks are case-sensitive, so "IMAGE/PNG" is neither image nor audio.
     */
    val isImage: Boolean get() = mimeType.startsWith("image/")
    val isAudio: Boolean get() = mimeType.startsWith("audio/")
}
