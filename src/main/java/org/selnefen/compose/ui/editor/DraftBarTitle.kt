package org.selnefen.compose.ui.editor

import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteType

/**
 * Top-bar title of a draft: its title (a list's header, else the body's title
 * line), or "<kind> — (draft)" while it has none.
 */
internal fun draftBarTitle(state: NoteEditorUiState): String {
    val title = when (state.type) {
        NoteType.TASK_LIST, NoteType.SHOPPING_LIST -> state.listHeader.trim()
        else -> if (state.content.isBlank()) "" else Note.titleAndBody(state.content).first
    }
    return title.ifEmpty { "${state.type.displayName} — (draft)" }
}
