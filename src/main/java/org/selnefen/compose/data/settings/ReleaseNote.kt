package org.selnefen.compose.data.settings

/**
 * One released version's notable changes: its version, release date and bullet points.
 */
data class ReleaseNote(
    val version: String,
    val date: String,
    val bullets: List<String>,
)
