package org.selnefen.compose.ui.editor

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Sink for the live autocomplete fetcher; writes the latest suggestion list into state. */
internal class SuggestionsCollector(private val viewModel: NoteEditorViewModel) :
    FlowCollector<List<String>> {
    override suspend fun emit(suggestions: List<String>) {
        // update retries on contention, so concurrent changes to other state fields are kept.
        viewModel._state.update { it.copy(suggestions = suggestions) }
    }
}
