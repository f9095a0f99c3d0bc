package org.selnefen.compose.ui.editor

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Returns null when the content resolver cannot open the uri.
suspend fun readUriBytes(ctx: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
  // use closes the stream even if readBytes throws. The whole content is held in memory.
  ctx.contentResolver.openInputStream(uri).use { it?.readBytes() }
}
