/*
 * Carries one note's data as a kotlinx-serializable record, so a backup can encode and decode it.
 */
package org.selnefen.compose.data.backup

import kotlinx.serialization.Serializable

/**
 * Defaulted fields let input lacking those keys still decode.
 */
@Serializable
data class BackupNote(
    val content: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isFavorite: Boolean,
    val color: String,
    val hashtags: List<String> = emptyList(),
    val attachments: List<BackupAttachment> = emptyList(),
    val isTrashed: Boolean = false,
    val isDraft: Boolean = false,
    val noteType: String = "TEXT"
)
