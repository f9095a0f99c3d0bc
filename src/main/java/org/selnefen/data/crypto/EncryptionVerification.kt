package org.selnefen.data.crypto

/**
 * Result of a [NoteCryptoService.verifyAll] pass.
 *
 * Encrypted rows (`cipherVersion == CIPHER_VERSION_AES_GCM`) are decrypted in-memory
 * and the result is never written to disk. A row is **verified** if decryption succeeded;
 * it **failed** if its blob was empty, no cipher was available, or any exception was thrown.
 *
 * Plain rows (`cipherVersion == CIPHER_VERSION_PLAIN`) are pass-through and are ignored.
 *
 * @param verifiedNoteIds  Encrypted note IDs that decrypted successfully.
 * @param failedNoteIds    Encrypted note IDs that failed to decrypt (wrong key / corrupt blob).
 * @param checkedAt        [System.currentTimeMillis] of the verification run.
 */
data class EncryptionVerification(
    val verifiedNoteIds: Set<Long>,
    val failedNoteIds: Set<Long>,
    val checkedAt: Long
) {
    /** `true` when all encrypted rows verified cleanly. */
    val allOk: Boolean get() = failedNoteIds.isEmpty()
}
