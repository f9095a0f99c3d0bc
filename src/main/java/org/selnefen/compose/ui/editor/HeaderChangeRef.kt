/*
 * Passes each header edit straight through to the view model's onHeaderChange.
 */
package org.selnefen.compose.ui.editor

internal class HeaderChangeRef(private val viewModel: NoteEditorViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onHeaderChange(value)
}
