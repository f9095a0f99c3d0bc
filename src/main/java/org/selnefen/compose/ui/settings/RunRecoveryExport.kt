package org.selnefen.compose.ui.settings

import android.net.Uri

/** Delegates a recovery-key export to [viewModel] then wipes [retained]. */
suspend fun runRecoveryExport(
    viewModel: SettingsViewModel,
    uri: Uri,
    retained: CharArray,
) {
    viewModel.exportRecoveryKey(uri, retained)
    // Wiped only after the export returns; if it throws, [retained] keeps its contents.
    retained.fill('0')
}
