/*
 * Supplies the editor top bar's actions, reading the shared editor state on each recomposition: a
 * favorite toggle, a save button that is enabled only while canSave is true, and, for existing
 * notes, an overflow menu. menuExpanded is shared with DeleteMenuItemContent, which resets the
 * flag when delete is chosen. The menu's dismiss callback resets it in every other case.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun TopAppBarActions(
  viewModel: NoteEditorViewModel,
  onClose: () -> Unit,
  state: State<NoteEditorUiState>,
  menuExpanded: MutableState<Boolean>,
) {
  IconButton(
    onClick = {
      viewModel.toggleFavorite()
    },
  ) {
    FavoriteIconContent(state)
  }
  // Save does not close the editor here; it passes onClose to the view model's save call instead.
  IconButton(
    onClick = {
      viewModel.save(onClose)
    },
    enabled = state.value
        .canSave,
  ) {
    Icon(
      imageVector = Icons.Filled.Check,
      contentDescription = "Save",
    )
  }
  // The overflow menu with delete is only offered for notes that already exist.
  if (state.value.isEditing) {
    IconButton(
      onClick = {
        menuExpanded.value = true
      },
    ) {
      Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = "More options",
      )
    }
    DropdownMenu(
      expanded = menuExpanded.value,
      onDismissRequest = {
        menuExpanded.value = false
      },
    ) {
      DeleteMenuItemContent(viewModel, onClose, menuExpanded)
    }
  }
}
