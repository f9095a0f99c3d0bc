package org.selnefen.data.crypto

/**
 * Thread-safe holder for the active [FieldCipher] instance.
 *
 * Mutations to [cipher] are guaranteed to be visible to all threads via [@Volatile].
 */
class CipherHolder {
    /** `null` when encryption is inactive. */
    @Volatile var cipher: FieldCipher? = null
}
