/*
 * Pairs each note kind with a stored short key and a label; fromStorageKey maps keys back,
 * yielding TEXT for any unknown key.
 */
package org.selnefen.domain.model

enum class NoteType(val storageKey: Short, val displayName: String) {
    TEXT(storageKey = 0, displayName = "Text Note"),
    TASK_LIST(storageKey = 1, displayName = "Task List"),
    SHOPPING_LIST(storageKey = 2, displayName = "Shopping List"),
    VOICE_NOTE(storageKey = 3, displayName = "Voice Note");

    companion object {
        fun fromStorageKey(key: Short): NoteType =
            values().firstOrNull { it.storageKey == key } ?: TEXT
    }
}
