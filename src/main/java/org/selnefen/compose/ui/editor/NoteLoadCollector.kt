package org.selnefen.compose.ui.editor

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteType

/**
 * Applies streamed [Note] emissions to [NoteEditorUiState].
 *
 * A non-null emission while still loading captures the initial fields. Subsequent emissions for
 * unsaved drafts are ignored to preserve user input.
 */
internal class NoteLoadCollector(private val viewModel: NoteEditorViewModel) :
    FlowCollector<Note?> {
    override suspend fun emit(value: Note?) {
        val note = value
        // Read once so both checks see the same flag; the update below clears it.
        val firstLoad = viewModel._state.value.isLoading
        // Initial values are taken only once, from the first non-null note while loading.
        if (note != null && firstLoad) {
            viewModel.initialContent = note.content
            viewModel.initialFavorite = note.isFavorite
            viewModel.initialColor = note.color
            viewModel.initialHashtags = note.hashtags
            viewModel.initialType = note.type
        }
        // Drop unsaved-draft re-emissions after first load.
        if (note != null && note.isDraft && !firstLoad) return
        // List types split stored content into a header and rows; TEXT content is kept as is.
        val listSeed =
            if (note != null && firstLoad && note.type != NoteType.TEXT) {
                Note.splitListContent(note.content, note.type == NoteType.SHOPPING_LIST)
            } else {
                null
            }
        // A null note keeps the current fields but still ends loading.
        viewModel._state.update {
            it.copy(
                existing = note,
                content = note?.content ?: it.content,
                isFavorite = note?.isFavorite ?: it.isFavorite,
                color = note?.color ?: it.color,
                hashtags = note?.hashtags ?: it.hashtags,
                type = note?.type ?: it.type,
                // Only apply list seed on first load; draft re-emissions keep edited rows.
                listHeader = listSeed?.first ?: it.listHeader,
                items = listSeed?.second ?: it.items,
                isLoading = false,
            )
        }
    }
}
