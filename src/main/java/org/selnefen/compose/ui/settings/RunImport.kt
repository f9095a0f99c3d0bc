package org.selnefen.compose.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.io.IOException
import org.selnefen.compose.data.backup.BackupPreview
import org.selnefen.compose.data.backup.EncryptedBackupCodec

/**
 * Entry point for the import file-picker result. Reads the first
 * [EncryptedBackupCodec.MAGIC]-length bytes from [uri] to decide whether the
 * file is an encrypted backup. If it is, stores the URI via [setPendingImportUri],
 * sets the passphrase dialog mode to [PassphraseDialogMode.IMPORT], and opens the
 * passphrase dialog via [setShowPassphraseDialog]. Otherwise it calls
 * [SettingsViewModel.previewImport] immediately and stores the result via
 * [setPendingPreview]. If the preview cannot be built, shows a snackbar and
 * clears the pending URI state.
 */
suspend fun runImport(
    context: Context,
    uri: Uri,
    viewModel: SettingsViewModel,
    snackbarHostState: SnackbarHostState,
    uriState: MutableState<Uri?>,
    showPassphraseState: MutableState<Boolean>,
    previewState: MutableState<BackupPreview?>,
) {
    val magic = EncryptedBackupCodec.MAGIC
    // A null stream or an IOException gives an empty prefix, so the file goes down the unencrypted
    // path.
    val initialBytes: ByteArray = try {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val buffer = ByteArray(magic.size)
            // One read may return fewer than magic.size bytes, so only the bytes actually read are
            // kept.
            val read = stream.read(buffer)
            if (read <= 0) ByteArray(0) else buffer.copyOf(read)
        } ?: ByteArray(0)
    } catch (e: IOException) {
        ByteArray(0)
    }

    val isEncrypted = initialBytes.isNotEmpty() &&
        EncryptedBackupCodec.isEncrypted(initialBytes)

    // Stored before branching so the passphrase dialog has the URI; the plain path clears it again
    // if the preview fails.
    setPendingImportUri(uriState, uri)

    if (isEncrypted) {
        pendingPassphraseMode = PassphraseDialogMode.IMPORT
        setShowPassphraseDialog(showPassphraseState, true)
    } else {
        // Plain files are previewed at once with a null passphrase; any exception counts as
        // unreadable.
        val preview = try {
            viewModel.previewImport(uri, null)
        } catch (e: Exception) {
            null
        }
        if (preview == null) {
            setPendingImportUri(uriState, null)
            snackbarHostState.showSnackbar("Could not read backup file.")
        } else {
            setPendingPreview(previewState, preview)
        }
    }
}
