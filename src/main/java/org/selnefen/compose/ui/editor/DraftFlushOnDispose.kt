/*
 * Flushes the editor's pending draft when the owning Compose effect is disposed.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.runtime.DisposableEffectResult

class DraftFlushOnDispose(
    private val viewModel: NoteEditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushDraft()
    }
}
