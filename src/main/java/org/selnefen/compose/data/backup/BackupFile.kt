/*
 * Serializable backup record bundling format version, export time, app version, notes and loose
 * hashtags.
 */
package org.selnefen.compose.data.backup

import kotlinx.serialization.Serializable

/**
 * The hashtag list's default lets input that omits it still decode.
 */
@Serializable
data class BackupFile(
    val formatVersion: Int,
    val exportedAt: Long,
    val appVersion: String,
    val notes: List<BackupNote>,
    val orphanedHashtags: List<String> = emptyList(),
)
