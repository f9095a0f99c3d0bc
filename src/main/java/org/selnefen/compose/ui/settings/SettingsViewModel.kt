package org.selnefen.compose.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import org.selnefen.compose.SelnefenApplication
import org.selnefen.compose.data.backup.BackupManager
import org.selnefen.compose.data.backup.BackupPreview
import org.selnefen.compose.data.backup.CarnetImporter
import org.selnefen.compose.data.security.AesGcmFieldCipher
import org.selnefen.compose.data.security.EncryptionVerifier
import org.selnefen.compose.data.security.ObjectBoxKeyProvider
import org.selnefen.compose.data.security.SecurityManager
import org.selnefen.compose.data.settings.AutoLockTimeout
import org.selnefen.compose.data.settings.SettingsRepository
import org.selnefen.compose.data.settings.ThemeMode
import org.selnefen.compose.data.settings.UserSettings
import org.selnefen.data.crypto.CipherHolder
import org.selnefen.data.crypto.NoteCryptoService

/**
 * ViewModel for the Settings screen.
 *
 * Combines several responsibilities:
 *  - exposes the persisted [UserSettings] as a StateFlow
 *  - handles per-setting toggle changes (theme, dynamic colour, security, …)
 *  - persists PIN setup/change
 *  - drives the "decrypt-all-on-disable" / "encrypt-all-on-enable"
 *    migrations that walk every note through [NoteCryptoService]
 *  - runs backup export/import
 *
 * Per-migration UI feedback flows through a single [MigrationState] value so
 * the screen can show a progress dialog without juggling multiple booleans.
 */
class SettingsViewModel(
    private val settings: SettingsRepository,
    private val security: SecurityManager,
    private val objectBoxKeyProvider: ObjectBoxKeyProvider,
    private val backupManager: BackupManager,
    private val carnetImporter: CarnetImporter,
    private val noteCryptoService: NoteCryptoService,
    private val cipherHolder: CipherHolder,
    private val encryptionVerifier: EncryptionVerifier,
) : ViewModel() {

    /**
     * The upstream stays collected for 5 s after the last subscriber leaves, so a rotation doesn't
     * restart it. Defaults are shown until the first emission.
     */
    val userSettings: StateFlow<UserSettings> = settings.userSettingsFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = UserSettings(),
        )

    /**
     * State of encrypt/decrypt-all migrations. [Idle] when nothing is running,
     * [Running] while a migration is in flight (with progress), and the two
     * terminal states [Done]/[Failed] for one-shot acknowledgement.
     */
    sealed class MigrationState {
        object Idle : MigrationState()
        data class Running(val progress: Float) : MigrationState()
        data class Done(val message: String) : MigrationState()
        data class Failed(val reason: String) : MigrationState()

        // Terminal states count as startable, so a new migration can begin without first calling
        // acknowledgeMigration.
        val canStart: Boolean get() = this is Idle || this is Done || this is Failed
    }

    private val _migrationState = MutableStateFlow<MigrationState>(MigrationState.Idle)
    val migrationState: StateFlow<MigrationState> = _migrationState.asStateFlow()

    /**
     * Null means no message. There is a single slot, so a newer message replaces one that was
     * never dismissed.
     */
    private val _snackbar = MutableStateFlow<String?>(null)
    val snackbar: StateFlow<String?> = _snackbar.asStateFlow()
    fun dismissSnackbar() { _snackbar.value = null }

    //region Theme / colour

    fun setThemeMode(mode: ThemeMode) = viewModelScope.launch { settings.setThemeMode(mode) }
    fun setDynamicColor(enabled: Boolean) = viewModelScope.launch { settings.setDynamicColor(enabled) }

    //endregion

    //region Security toggles

    /**
     * Toggle the master "security" flag. Disabling it runs these steps in order:
     *
     * 1. If a cipher is currently installed, decrypt every note in place and
     *    then drop [CipherHolder.cipher].
     * 2. Turn off the security, PIN, encryption and biometric flags.
     * 3. Clear the PIN and delete the ObjectBox key *after* notes are
     *    decrypted (otherwise they could no longer be read).
     *
     * On enable, just the master flag goes up — the user still needs to
     * separately turn on encryption + PIN.
     */
    fun setSecurityEnabled(enabled: Boolean) = viewModelScope.launch {
        if (enabled) {
            settings.setSecurityEnabled(true)
            return@launch
        }
        // Going from on → off. As in setEncryptionEnabled, a migration in flight drops the request.
        if (!_migrationState.value.canStart) return@launch
        // Decrypt everything first.
        _migrationState.value = MigrationState.Running(0f)
        try {
            // With no cipher installed the decrypt walk is skipped, and only the flags, PIN and
            // key are cleared.
            if (cipherHolder.cipher != null) {
                noteCryptoService.decryptAllInPlace { processed, total ->
                    _migrationState.value = MigrationState.Running(
                        if (total == 0) 1f else processed.toFloat() / total,
                    )
                }
                // The cipher is dropped only after the walk returns. If decryption throws partway,
                // control jumps to the catch and the cipher stays installed for the notes still
                // encrypted.
                cipherHolder.cipher = null
            }
            settings.setSecurityEnabled(false)
            settings.setPinEnabled(false)
            settings.setEncryptionEnabled(false)
            settings.setUseBiometric(false)
            security.clearPin()
            // If any earlier step throws, this line is never reached and the key survives; the
            // state becomes Failed.
            objectBoxKeyProvider.deleteKey()
            // This path ends in Idle rather than Done, so no acknowledgement is needed; the
            // snackbar carries the result.
            _migrationState.value = MigrationState.Idle
            // The verifier re-runs only after the key is gone, so it checks the post-migration
            // state.
            encryptionVerifier.checkNow()
            _snackbar.value = "Security disabled."
        } catch (t: Throwable) {
            _migrationState.value = MigrationState.Failed(t.message ?: "Decryption failed")
        }
    }

    /**
     * Toggle field-encryption by walking every note in the DB and re-emitting
     * it under the right cipher.
     *
     * Enable flow:
     *   1. Make sure ObjectBox has a key (creates one if needed).
     *   2. Swap [CipherHolder.cipher] to [AesGcmFieldCipher].
     *   3. Encrypt every note in place.
     *   4. Persist the encryption flag = true.
     *
     * Disable flow:
     *   1. Decrypt every note in place.
     *   2. Drop [CipherHolder.cipher].
     *   3. Delete the stored ObjectBox key.
     *   4. Persist the encryption flag = false.
     *
     * [migrationState] surfaces progress + terminal outcome to the UI.
     */
    fun setEncryptionEnabled(enabled: Boolean) = viewModelScope.launch {
        // Only run when no migration is in flight; otherwise drop the request
        // and let the user try again after the current migration settles.
        if (!_migrationState.value.canStart) return@launch
        // The check above and this write happen with no suspension between them. A second call
        // arriving while Running sees canStart false and is dropped.
        _migrationState.value = MigrationState.Running(0f)
        try {
            if (enabled) {
                // The key must exist before the cipher below is built from the provider.
                objectBoxKeyProvider.getOrCreateKey()
                // The cipher is installed before the walk starts and stays installed if the walk
                // throws.
                cipherHolder.cipher = AesGcmFieldCipher(objectBoxKeyProvider)
                noteCryptoService.encryptAllInPlace { processed, total ->
                    _migrationState.value = MigrationState.Running(
                        if (total == 0) 1f else processed.toFloat() / total,
                    )
                }
                // The flag is written only once every note was encrypted. A throw skips it and
                // lands in Failed.
                settings.setEncryptionEnabled(true)
                _migrationState.value = MigrationState.Done("Notes are now encrypted on this device.")
            } else {
                // Decrypt-in-place using the original cipher, then drop the key.
                noteCryptoService.decryptAllInPlace { processed, total ->
                    _migrationState.value = MigrationState.Running(
                        if (total == 0) 1f else processed.toFloat() / total,
                    )
                }
                // The order is decrypt, then drop the cipher, then delete the key. Deleting the
                // key earlier would leave encrypted notes unreadable.
                cipherHolder.cipher = null
                objectBoxKeyProvider.deleteKey()
                settings.setEncryptionEnabled(false)
                _migrationState.value = MigrationState.Done("Notes are now stored unencrypted.")
            }
            // This runs only when the migration succeeded; the catch path skips it.
            encryptionVerifier.checkNow()
        } catch (t: Throwable) {
            // The fallback text is used when the exception carries no message.
            _migrationState.value = MigrationState.Failed(t.message ?: "Migration failed")
        }
    }

    fun setBlockScreenshots(enabled: Boolean) = viewModelScope.launch {
        settings.setBlockScreenshots(enabled)
    }

    /**
     * Consolidated auth setter that writes the matching flag pair:
     *   - [LockMode.NONE]:   both off, PIN cleared.
     *   - [LockMode.BIOMETRIC]: biometric on, PIN off and cleared.
     *   - [LockMode.PIN]:    PIN on, biometric off.
     */
    fun setLockMode(mode: LockMode) = viewModelScope.launch {
        when (mode) {
            LockMode.NONE -> {
                settings.setPinEnabled(false)
                settings.setUseBiometric(false)
                // The stored PIN is cleared so it cannot outlive the mode that used it.
                security.clearPin()
            }
            LockMode.PIN -> {
                // Choosing PIN mode does not create a PIN; setNewPin does that.
                settings.setUseBiometric(false)
                if (security.hasPinBlocking()) {
                    settings.setPinEnabled(true)
                } else {
                    settings.setPinEnabled(true)
                }
            }
            LockMode.BIOMETRIC -> {
                settings.setPinEnabled(false)
                settings.setUseBiometric(true)
                // Biometric mode keeps no PIN, so any stored one is cleared.
                security.clearPin()
            }
        }
    }

    /**
     * Set the inactivity auto-lock timeout.
     */
    fun setAutoLockTimeout(timeout: AutoLockTimeout) = viewModelScope.launch {
        settings.setAutoLockTimeout(timeout)
    }

    enum class LockMode { NONE, PIN, BIOMETRIC }

    /**
     * Set up the PIN through the SecurityManager.
     */
    suspend fun setNewPin(pin: CharArray) {
        security.setupPin(pin)
    }

    /**
     * Change PIN from old to new.
     */
    suspend fun changePin(oldPin: CharArray, newPin: CharArray) {
        security.changePin(oldPin, newPin)
    }

    suspend fun hasPin(): Boolean = security.hasPin()

    //endregion

    //region Backup

    suspend fun exportPlain(uri: Uri) {
        backupManager.exportPlain(uri, APP_VERSION)
        _snackbar.value = "Backup exported."
    }

    suspend fun exportEncrypted(uri: Uri, passphrase: CharArray) {
        backupManager.exportEncrypted(uri, passphrase, APP_VERSION)
        _snackbar.value = "Encrypted backup exported. Store the passphrase safely."
    }

    /**
     * Read the file's metadata without inserting anything.
     */
    suspend fun previewImport(uri: Uri, passphrase: CharArray? = null): BackupPreview? =
        backupManager.preview(uri, passphrase)

    /**
     * Backticks are needed because import is a Kotlin keyword.
     */
    suspend fun `import`(uri: Uri, passphrase: CharArray? = null) {
        val inserted = backupManager.import(uri, passphrase)
        _snackbar.value = "Imported $inserted note(s)."
    }

    /**
     * Import the notes of a Carnet backup at [uri] and report the result in
     * the snackbar.
     */
    suspend fun importCarnet(uri: Uri) {
        try {
            val inserted = carnetImporter.import(uri)
            // Zero inserted notes gets its own message rather than "Imported 0".
            _snackbar.value = if (inserted > 0) "Imported $inserted Carnet note(s)."
                               else "No Carnet notes found in that file."
        } catch (e: Exception) {
            // Only Exception is caught; Errors still propagate to the caller.
            _snackbar.value = "Carnet import failed: ${e.message ?: "unreadable file"}"
        }
    }

    /**
     * Write the active ObjectBox encryption key to [uri], protected with
     * [passphrase]. Returns whether the key was written.
     */
    suspend fun exportRecoveryKey(uri: Uri, passphrase: CharArray): Boolean {
        // Nothing to export when no key exists.
        if (!objectBoxKeyProvider.hasKey()) {
            // With no key there is nothing to export, so the provider is never called.
            _snackbar.value = "Encryption isn't active — nothing to back up."
            return false
        }
        return try {
            objectBoxKeyProvider.exportRecoveryKey(uri, passphrase)
            _snackbar.value = "Recovery key exported. Store the file and passphrase in separate safe places."
            true
        } catch (e: ObjectBoxKeyProvider.RecoveryKeyException) {
            _snackbar.value = "Couldn't write recovery key: ${e.message}"
            false
        }
    }

    /**
     * Restore the encryption key from the file at [uri] using [passphrase].
     * The [AesGcmFieldCipher] is immediately swapped in and the verifier is
     * re-run.
     */
    suspend fun importRecoveryKey(uri: Uri, passphrase: CharArray): Boolean {
        return try {
            // True means a previous key was replaced. Notes encrypted under it will not verify
            // with the new one, which is why the message warns about them.
            val overwroteExisting = objectBoxKeyProvider.importRecoveryKey(uri, passphrase)
            // The cipher is swapped only after the import succeeded, so a failed import leaves the
            // current cipher in place.
            cipherHolder.cipher = AesGcmFieldCipher(objectBoxKeyProvider)
            encryptionVerifier.checkNow()
            _snackbar.value = if (overwroteExisting)
                "Recovery key installed. Previously-encrypted notes will appear as unverified."
            else
                "Recovery key installed."
            true
        } catch (e: ObjectBoxKeyProvider.RecoveryKeyException) {
            _snackbar.value = e.message ?: "Couldn't import recovery key."
            false
        }
    }

    //endregion

    fun acknowledgeMigration() { _migrationState.value = MigrationState.Idle }

    companion object {
        /**
         * This version is passed into every backup export.
         */
        const val APP_VERSION = "0.4.2.0"

        /**
         * Factory used by the screen.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast assumes the app's Application class is SelnefenApplication; any other
                // class throws ClassCastException here.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as SelnefenApplication
                val container = app.container
                SettingsViewModel(
                    settings = container.settingsRepository,
                    security = container.securityManager,
                    objectBoxKeyProvider = container.objectBoxKeyProvider,
                    backupManager = container.backupManager,
                    carnetImporter = container.carnetImporter,
                    noteCryptoService = container.noteCryptoService,
                    cipherHolder = container.cipherHolder,
                    encryptionVerifier = container.encryptionVerifier,
                )
            }
        }
    }
}
