/*
 * Exposes the view model's addListItem as a no-argument callback object.
 */
package org.selnefen.compose.ui.editor

internal class AddListItemRef(private val viewModel: NoteEditorViewModel) : () -> Unit {
    override fun invoke() = viewModel.addListItem()
}
