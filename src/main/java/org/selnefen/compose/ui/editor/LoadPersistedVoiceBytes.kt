/*
 * Fetches a voice attachment's stored bytes from the repository by the attachment's id and returns
 * them unchanged, which may be null.
 */
package org.selnefen.compose.ui.editor

import org.selnefen.domain.model.NoteAttachment
import org.selnefen.domain.repository.NoteRepository

internal suspend fun loadPersistedVoiceBytes(repository: NoteRepository, voicePersisted: NoteAttachment): ByteArray? =
    repository.getAttachmentBytes(voicePersisted.id)
