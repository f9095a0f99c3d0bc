package org.selnefen.compose.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Navigation icon of the editor's top bar; closing goes through tryClose so unsaved changes can be confirmed.
@Composable
internal fun NoteEditorNavigationIcon(
    viewModel: NoteEditorViewModel,
    onClose: () -> Unit,
    state: State<NoteEditorUiState>,
    showDiscardDialog: MutableState<Boolean>,
) {
  // Back does not call onClose directly; the close decision is delegated to tryClose with the
  // discard-dialog state.
  IconButton(
    onClick = {
      tryClose(viewModel, onClose, state, showDiscardDialog)
    },
  ) {
    // The AutoMirrored arrow flips automatically in right-to-left layouts.
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
    )
  }
}
