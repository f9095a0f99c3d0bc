package org.selnefen.compose.data.security

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.selnefen.data.crypto.EncryptionVerification
import org.selnefen.data.crypto.NoteCryptoService

/**
 * Runs [NoteCryptoService.verifyAll] in [appScope], off the main thread, and keeps the latest
 * [EncryptionVerification] in [result] for the note list.
 */
class EncryptionVerifier(
    private val noteCryptoService: NoteCryptoService,
    private val appScope: CoroutineScope,
) {
    private val _result = MutableStateFlow<EncryptionVerification?>(null)

    /** `null` until the first check has finished. */
    val result: StateFlow<EncryptionVerification?> = _result.asStateFlow()

    /** Starts a new check; returns at once. */
    fun checkNow() {
        appScope.launch(Dispatchers.IO) {
            _result.value = noteCryptoService.verifyAll()
        }
    }
}
