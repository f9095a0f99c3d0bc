package org.selnefen.compose.ui.settings

import android.net.Uri

/** Delegates a recovery-key export to [viewModel] then wipes [passphrase]. */
suspend fun runRecoveryExport(
    viewModel: SettingsViewModel,
    uri: Uri,
    passphrase: CharArray,
) {
    viewModel.exportRecoveryKey(uri, passphrase)
    // Wiped only after the export returns; if it throws, [passphrase] keeps its contents.
    passphrase.fill('0')
}
