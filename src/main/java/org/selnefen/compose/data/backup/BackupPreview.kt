/*
 * Summarizes a backup by note and attachment counts, app version and export time.
 */
package org.selnefen.compose.data.backup

data class BackupPreview(
    val noteCount: Int,
    val attachmentCount: Int,
    val appVersion: String,
    val exportedAt: Long
)
