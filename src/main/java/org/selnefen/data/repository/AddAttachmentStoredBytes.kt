package org.selnefen.data.repository

import kotlinx.coroutines.coroutineScope

/**
 * Normalises the image orientation of attachment bytes before they are stored.
 */
internal suspend fun NoteRepositoryImpl.addAttachmentStoredBytes(bytes: ByteArray): ByteArray =
    coroutineScope { normalizeImageOrientation(bytes) }
