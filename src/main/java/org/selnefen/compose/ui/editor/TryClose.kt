package org.selnefen.compose.ui.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Closes the editor at once when nothing differs from the view model's
 * `initial*` baseline, or when the note is in the draft flow (autosave keeps
 * the edits); otherwise asks through [showDiscardDialog].
 */
internal fun tryClose(
    viewModel: NoteEditorViewModel,
    onClose: () -> Unit,
    state: State<NoteEditorUiState>,
    showDiscardDialog: MutableState<Boolean>,
) {
    val s = state.value
    val unchanged = s.content == viewModel.initialContent &&
        s.isFavorite == viewModel.initialFavorite &&
        s.color == viewModel.initialColor &&
        s.hashtags == viewModel.initialHashtags &&
        s.type == viewModel.initialType
    if (unchanged || viewModel.isDraftFlow()) {
        onClose()
    } else {
        showDiscardDialog.value = true
    }
}
