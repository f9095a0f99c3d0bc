package org.selnefen.compose.data.backup

import kotlinx.serialization.Serializable

/** A single attachment as it appears inside a backup. */
@Serializable
data class BackupAttachment(
    val mimeType: String,
    val displayName: String,
    val createdAt: Long,
    val sizeBytes: Long,
    val bytesBase64: String,
)
