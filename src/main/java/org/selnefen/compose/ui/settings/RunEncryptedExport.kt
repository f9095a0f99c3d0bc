package org.selnefen.compose.ui.settings

import android.net.Uri

/** Delegates an encrypted export to [viewModel]. */
suspend fun runEncryptedExport(
    viewModel: SettingsViewModel,
    exportUri: Uri,
    chars: CharArray,
) {
    // Unlike runRecoveryExport, this function does not zero-fill [chars] after the call.
    viewModel.exportEncrypted(exportUri, chars)
}
