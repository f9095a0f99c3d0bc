/*
 * Forwards an Int index unchanged to the view model's addListItemAfter.
 */
package org.selnefen.compose.ui.editor

internal class AddListItemAfterRef(private val viewModel: NoteEditorViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.addListItemAfter(index)
}
