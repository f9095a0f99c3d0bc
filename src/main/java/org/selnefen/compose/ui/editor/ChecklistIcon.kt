/*
 * Draws the checklist icon and reads the editor state on each composition, so its tint follows the
 * note type the state currently holds.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import org.selnefen.domain.model.NoteType

internal class ChecklistIcon(private val state: State<NoteEditorUiState>) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Filled.Checklist,
            contentDescription = "Task list",
            tint = if (state.value.type == NoteType.TASK_LIST) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
