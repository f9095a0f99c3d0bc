/*
 * Writes audio bytes to a cache file named by source key, with an extension chosen from the MIME
 * type, and returns its path, or null if any step throws.
 */
package org.selnefen.compose.ui.editor

import android.content.Context
import java.io.File

internal fun writeVoicePlayFile(
    context: Context,
    mimeType: String,
    sourceKey: Long,
    bytes: ByteArray,
): String? =
    runCatching {
        val dir = File(context.cacheDir, "voice_play").apply { mkdirs() }
        val ext = if (mimeType == "audio/ogg") "opus" else "m4a"
        // The same key overwrites the earlier file.
        val f = File(dir, "take_$sourceKey.$ext")
        f.writeBytes(bytes)
        f.absolutePath
    }.getOrNull()
