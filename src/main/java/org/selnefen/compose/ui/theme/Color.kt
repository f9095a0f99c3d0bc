package org.selnefen.compose.ui.theme

import androidx.compose.ui.graphics.Color
import org.selnefen.domain.model.NoteColor

/** Every note colour in palette order, [NoteColor.NONE] first. */
val allNoteColors: List<NoteColor> = NoteColor.entries

/**
 * Swatch colour of a note colour, shared by the drawer chips, the note cards and the editor's
 * picker. [NoteColor.NONE] is no tint.
 */
fun toComposeColor(color: NoteColor): Color = when (color) {
    NoteColor.NONE -> Color.Transparent
    NoteColor.BLUE -> Color(0xFF1E88E5)
    NoteColor.GREEN -> Color(0xFF43A047)
    NoteColor.AMBER -> Color(0xFFFFB300)
    NoteColor.RED -> Color(0xFFE53935)
    NoteColor.PURPLE -> Color(0xFF8E24AA)
}
