/*
 * Draws the microphone icon, tinting it from the shared editor state so it is highlighted only
 * while the note is a voice note.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import org.selnefen.domain.model.NoteType

internal class MicIcon(private val state: State<NoteEditorUiState>) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Filled.Mic,
            contentDescription = "Voice note",
            tint = if (state.value.type == NoteType.VOICE_NOTE) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
