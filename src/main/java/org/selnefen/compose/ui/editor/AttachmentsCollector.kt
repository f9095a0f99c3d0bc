/*
 * Copies each attachment list emitted by the upstream flow into the editor view model's state.
 */
package org.selnefen.compose.ui.editor

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.selnefen.domain.model.NoteAttachment

/** Streams persisted attachments into state. */
internal class AttachmentsCollector(private val viewModel: NoteEditorViewModel) :
    FlowCollector<List<NoteAttachment>> {
    override suspend fun emit(rows: List<NoteAttachment>) {
        // update applies the copy atomically, so concurrent changes to other state fields are
        // kept.
        viewModel._state.update { it.copy(attachments = rows) }
    }
}
