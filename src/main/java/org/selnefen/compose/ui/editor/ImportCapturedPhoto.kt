/*
 * Imports a camera capture by reading its bytes on the IO dispatcher, deleting the capture URI and
 * clearing the pending state, then either passing the bytes to the view model or showing a toast
 * on failure.
 */
package org.selnefen.compose.ui.editor

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCapturedPhoto(
    viewModel: NoteEditorViewModel,
    context: Context,
    uri: Uri,
    pendingCameraUri: MutableState<Uri?>,
) {
    val bytes = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
    // The capture file is only temporary; drop it whether or not reading worked.
    runCatching { context.contentResolver.delete(uri, null, null) }
    pendingCameraUri.value = null
    if (bytes != null) {
        // The MIME type is always JPEG, whatever the capture file actually holds.
        viewModel.importAttachmentBytes(
            bytes,
            "image/jpeg",
            "IMG_${System.currentTimeMillis()}.jpg",
        )
    } else {
        Toast.makeText(context, "Couldn't read captured photo", Toast.LENGTH_SHORT).show()
    }
}
