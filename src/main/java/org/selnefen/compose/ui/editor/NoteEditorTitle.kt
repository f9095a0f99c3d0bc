/*
 * Shows a one-line, ellipsized top bar title chosen from the draft and editing flags of the editor
 * state.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow

internal class NoteEditorTitle(private val state: State<NoteEditorUiState>) {
    @Composable
    fun Content() {
        Text(
            when {
                state.value.isDraft -> draftBarTitle(state.value)
                state.value.isEditing -> "Edit note"
                else -> "New note"
            },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
