/*
 * Draws the favorite button's icon from the current editor state. isFavorite selects either a
 * filled star tinted with the primary color or an outlined star tinted onSurfaceVariant. The
 * content description names the action a tap would take, such as Unfavorite when the note is
 * already a favorite.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun FavoriteIconContent(
  state: State<NoteEditorUiState>,
) {
  Icon(
    imageVector = if (state.value.isFavorite) {
      Icons.Filled.Star
    } else {
      Icons.Outlined.StarOutline
    },
    contentDescription = if (state.value.isFavorite) "Unfavorite" else "Favorite",
    tint = if (state.value.isFavorite) {
      MaterialTheme.colorScheme.primary
    } else {
      MaterialTheme.colorScheme.onSurfaceVariant
    },
  )
}
