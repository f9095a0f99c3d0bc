/*
 * Shows one message, then calls consumeSnackbar once showSnackbar returns; if the coroutine is
 * cancelled first, consumeSnackbar is not reached.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material3.SnackbarHostState

internal class ShowSnackbarEffect(
    private val snackbarHost: SnackbarHostState,
    private val msg: String,
    private val viewModel: NoteEditorViewModel,
) {
    suspend fun run() {
        snackbarHost.showSnackbar(msg)
        viewModel.consumeSnackbar()
    }
}
