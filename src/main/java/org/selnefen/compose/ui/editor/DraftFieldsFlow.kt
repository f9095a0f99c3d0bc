package org.selnefen.compose.ui.editor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tuple of the fields tracked for drafts: content, favourite, colour, type, hashtags.
 */
internal class DraftFieldsFlow(private val upstream: Flow<NoteEditorUiState>) : Flow<List<Any?>> {
    override suspend fun collect(collector: FlowCollector<List<Any?>>) {
        // Each collect subscribes upstream anew, wrapped in a fresh mapping collector.
        upstream.collect(DraftFieldsMapCollector(collector))
    }
}
