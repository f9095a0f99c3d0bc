package org.selnefen.compose.ui.settings

import android.net.Uri

/** Delegates a plain-text (unencrypted) export to [viewModel]. */
suspend fun runPlainExport(viewModel: SettingsViewModel, uri: Uri) {
    // No passphrase is involved, so nothing needs zero-filling after the call.
    viewModel.exportPlain(uri)
}
