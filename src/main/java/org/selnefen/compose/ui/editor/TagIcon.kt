/*
 * Draws the tag icon, whose tint reflects whether the editor state still allows adding tags rather
 * than the note type.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TagIcon(private val state: State<NoteEditorUiState>) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Filled.Tag,
            contentDescription = "Add tag",
            tint = if (state.value.canAddMoreTags) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.outlineVariant
            },
        )
    }
}
