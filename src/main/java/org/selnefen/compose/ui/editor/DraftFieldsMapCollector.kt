package org.selnefen.compose.ui.editor

import kotlinx.coroutines.flow.FlowCollector

/**
 * Projects each [NoteEditorUiState] emission onto the tuple of fields tracked for drafts and
 * forwards it downstream.
 */
internal class DraftFieldsMapCollector(private val downstream: FlowCollector<List<Any?>>) :
    FlowCollector<NoteEditorUiState> {
    override suspend fun emit(value: NoteEditorUiState) {
        // Other state fields, such as suggestions or attachments, are left out, so changes to them
        // alone yield an equal tuple.
        downstream.emit(
            listOf(value.content, value.isFavorite, value.color, value.type, value.hashtags)
        )
    }
}
