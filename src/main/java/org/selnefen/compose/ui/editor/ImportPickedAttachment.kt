/*
 * Reads a picked attachment's bytes, display name and MIME type on the IO dispatcher, then imports
 * it through the view model, or shows a toast when the bytes are null.
 */
package org.selnefen.compose.ui.editor

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedAttachment(
    viewModel: NoteEditorViewModel,
    context: Context,
    uri: Uri,
) {
    val (bytes, name, mime) = withContext(Dispatchers.IO) {
        readPickedAttachment(context, uri)
    }
    if (bytes != null) {
        viewModel.importAttachmentBytes(bytes, mime, name)
    } else {
        Toast.makeText(context, "Couldn't read attachment", Toast.LENGTH_SHORT).show()
    }
}
