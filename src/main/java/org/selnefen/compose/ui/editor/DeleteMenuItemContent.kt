/*
 * Renders the Delete entry of the editor's overflow menu. Clicking it first sets the shared
 * menuExpanded flag to false, then passes onClose on to the view model's delete call.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DeleteMenuItemContent(
  viewModel: NoteEditorViewModel,
  onClose: () -> Unit,
  menuExpanded: MutableState<Boolean>,
) {
  DropdownMenuItem(
    text = { Text("Delete") },
    onClick = {
      // Collapse the menu before deleting; onClose is invoked by the view model.
      menuExpanded.value = false
      viewModel.delete(onClose)
    },
    leadingIcon = {
      Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Delete",
      )
    },
  )
}
