/*
 * Gathers a content URI's display name, MIME type and bytes into one Triple for
 * importPickedAttachment.
 */
package org.selnefen.compose.ui.editor

import android.content.Context
import android.net.Uri

internal fun readPickedAttachment(context: Context, uri: Uri): Triple<ByteArray?, String, String> {
    val resolver = context.contentResolver
    val name = queryDisplayName(resolver, uri) ?: "Attachment_${System.currentTimeMillis()}"
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    // Null when the provider returns no stream, and the caller treats that as failure.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
    return Triple(bytes, name, mime)
}
