package org.selnefen.compose.ui.editor

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/** The [OpenableColumns.DISPLAY_NAME] of [uri], or null when the provider has none. */
internal fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? =
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
