package org.selnefen.compose

/**
 * Navigation route strings.
 */
internal object Routes {
    const val LIST = "list"
    /**
     * Must match the string editor() builds, with {noteId} filled by the id or -1.
     */
    const val EDITOR = "editor/{noteId}"

    const val SETTINGS = "settings"
    const val PIN_SETUP = "pin_setup"
    const val PIN_CHANGE = "pin_change"

    /** Builds a concrete editor route. `null` is encoded as -1. */
    fun editor(noteId: Long?): String = "editor/${noteId ?: -1L}"
}
