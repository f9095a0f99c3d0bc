package org.selnefen.domain.model

/**
 * A single checklist item.
 *
 * [quantity] and [cost] are optional free-form strings (e.g. "3", "$5.00").
 */
data class ChecklistItem(
    val text: String,
    val checked: Boolean = false,
    val quantity: String = "",
    val cost: String = "",
)
