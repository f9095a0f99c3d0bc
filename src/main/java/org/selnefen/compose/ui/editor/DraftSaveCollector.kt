package org.selnefen.compose.ui.editor

import kotlinx.coroutines.flow.FlowCollector

/** Re-persist the current draft whenever a tracked field changes. */
internal class DraftSaveCollector(private val viewModel: NoteEditorViewModel) :
    FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        // The emitted tuple is ignored; any change to it triggers a full save.
        viewModel.persistDraftNow()
    }
}
