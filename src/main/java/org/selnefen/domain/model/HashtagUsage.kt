package org.selnefen.domain.model

/**
 * Hashtag usage statistics.
 */
data class HashtagUsage(
    val name: String,
    val noteCount: Int,
    val lastUsedAt: Long,
)
