package org.selnefen.compose.ui.settings

import android.net.Uri

/** Delegates a recovery-key import to [viewModel]. */
suspend fun runRecoveryImport(
    viewModel: SettingsViewModel,
    uri: Uri,
    chars: CharArray,
) {
    // [chars] is passed through as is and not zero-filled here.
    viewModel.importRecoveryKey(uri, chars)
}
