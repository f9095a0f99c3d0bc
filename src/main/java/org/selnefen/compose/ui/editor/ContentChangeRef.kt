/*
 * Passes edited content text straight to the view model's onContentChange.
 */
package org.selnefen.compose.ui.editor

internal class ContentChangeRef(private val viewModel: NoteEditorViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.onContentChange(text)
}
