package org.selnefen.data.crypto

/** Cipher version tag stored per row. */
const val CIPHER_VERSION_PLAIN = 0
/**
 * Rows with this tag hold their payload in the blob field, with the plain field emptied.
 */
const val CIPHER_VERSION_AES_GCM = 1

/**
 * Contract for per-field symmetric encryption.
 *
 * [encryptString] and [decryptString] handle text fields. [encryptBytes] and
 * [decryptBytes] handle raw [ByteArray] payloads.
 */
interface FieldCipher {
    fun encryptBytes(plaintext: ByteArray): ByteArray
    fun decryptBytes(blob: ByteArray): ByteArray
    fun encryptString(plaintext: String): ByteArray
    fun decryptString(blob: ByteArray): String
}
