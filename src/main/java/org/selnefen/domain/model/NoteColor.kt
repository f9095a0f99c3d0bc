package org.selnefen.domain.model

/**
 * Curated palette of note background colors.
 *
 * [storageKey] is the persisted Short value.
 */
enum class NoteColor(val storageKey: Short, val label: String) {
    NONE(0, "None"),
    BLUE(1, "Blue"),
    GREEN(2, "Green"),
    AMBER(3, "Amber"),
    RED(4, "Red"),
    PURPLE(5, "Purple"),
    ;

    companion object {
        /**
         * Unknown or removed keys fall back to NONE instead of failing.
         */
        fun fromStorageKey(key: Short): NoteColor = entries.firstOrNull { it.storageKey == key } ?: NONE
    }
}
