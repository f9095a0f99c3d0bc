/*
 * Forwards an item index and its new checked flag to setItemChecked.
 */
package org.selnefen.compose.ui.editor

internal class ItemCheckedRef(private val viewModel: NoteEditorViewModel) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, checked: Boolean) = viewModel.setItemChecked(index, checked)
}
