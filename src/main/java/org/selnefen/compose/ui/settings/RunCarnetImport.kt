package org.selnefen.compose.ui.settings

import android.net.Uri

/** Delegates a Carnet import of [uri] to [viewModel]. */
suspend fun runCarnetImport(viewModel: SettingsViewModel, uri: Uri) {
    // Takes no passphrase, so there is nothing to wipe afterwards.
    viewModel.importCarnet(uri)
}
