package org.selnefen.compose.ui.settings

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import org.selnefen.compose.data.backup.BackupPreview

/**
 * Previews the encrypted backup at [importUri] with [chars]. On success the
 * resulting [BackupPreview] is stored via [setPendingPreview].
 * On failure the URI and passphrase are cleared and a snackbar is shown.
 */
suspend fun runPreviewImport(
    viewModel: SettingsViewModel,
    importUri: Uri,
    chars: CharArray,
    snackbarHostState: SnackbarHostState,
    uriState: MutableState<Uri?>,
    passphraseState: MutableState<CharArray?>,
    previewState: MutableState<BackupPreview?>,
) {
    // Any exception becomes null, so a wrong passphrase and an unreadable file both get the same
    // failure handling.
    val result = try {
        viewModel.previewImport(importUri, chars)
    } catch (e: Exception) {
        null
    }
    if (result == null) {
        setPendingImportUri(uriState, null)
        // Overwrite the stored passphrase with '0' before dropping the reference; [chars] itself
        // is not filled here.
        getPendingImportPassphrase(passphraseState)?.fill('0')
        setPendingImportPassphrase(passphraseState, null)
        snackbarHostState.showSnackbar("Incorrect passphrase.")
    } else {
        setPendingPreview(previewState, result)
    }
}
