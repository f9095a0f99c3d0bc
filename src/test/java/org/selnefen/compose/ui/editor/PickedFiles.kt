/*
 * Lets tests act as another app's document provider. pickedFile sets up PickedFilesProvider under
 * the "picked" authority and registers the bytes with the shadow content resolver. It returns a
 * content Uri whose last segment is the file name. The provider answers name and type queries for
 * such Uris, and the shadow resolver supplies the bytes.
 */
package org.selnefen.compose.ui.editor

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A document as another app's provider serves it: name and type from the provider, bytes through
 * Robolectric's stream registry.
 */
fun pickedFile(context: Context, name: String, bytes: ByteArray): Uri {
    // Runs on every call, so each picked file sets the provider up again.
    Robolectric.setupContentProvider(PickedFilesProvider::class.java, "picked")
    val uri = Uri.parse("content://picked/$name")
    // The bytes are served by the shadow resolver's stream registry, because the provider itself
    // opens no files.
    shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    return uri
}

class PickedFilesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The type depends only on the ending: ".jpg" gives image/jpeg, and anything else gives
     * text/plain.
     */
    override fun getType(uri: Uri) = if (uri.toString().endsWith(".jpg")) "image/jpeg" else "text/plain"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
