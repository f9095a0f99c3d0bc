package org.selnefen.domain.model

/**
 * A filter for the notes list. Color filters carry the [NoteColor] they select.
 */
sealed class NoteFilter {
    object Home : NoteFilter()
    object Favorites : NoteFilter()
    object Untagged : NoteFilter()
    object Drafts : NoteFilter()
    object Trash : NoteFilter()
    data class ByTag(val hashtag: String) : NoteFilter()
    data class ByColor(val color: NoteColor) : NoteFilter()

    /**
     * Stable string identity of this filter; tag and color filters include
     * their hashtag or color name.
     */
    fun key(): String = when (this) {
        /**
         * The fixed keys contain no colon, so none can clash with the prefixed tag and color keys
         * below.
         */
        Home -> "home"
        Favorites -> "favorites"
        Untagged -> "untagged"
        Drafts -> "drafts"
        Trash -> "trash"
        is ByTag -> "tag:$hashtag"
        is ByColor -> "color:${color.name}"
    }
}
