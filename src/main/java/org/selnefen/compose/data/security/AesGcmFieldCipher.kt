package org.selnefen.compose.data.security

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.selnefen.data.crypto.FieldCipher

/**
 * [FieldCipher] using AES-GCM under the 32-byte key of [ObjectBoxKeyProvider].
 *
 * Each blob is a fresh 12-byte IV followed by the ciphertext and its 16-byte tag, so a blob
 * altered anywhere fails to decrypt. Strings are encoded as UTF-8.
 */
class AesGcmFieldCipher(objectBoxKeyProvider: ObjectBoxKeyProvider) : FieldCipher {

    /** Read once: a cipher built after a recovery-key import uses the new key. */
    private val key = SecretKeySpec(objectBoxKeyProvider.getOrCreateKey(), "AES")
    private val random = SecureRandom()

    override fun encryptBytes(plaintext: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(plaintext)
    }

    override fun decryptBytes(blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
        return cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
    }

    override fun encryptString(plaintext: String): ByteArray =
        encryptBytes(plaintext.toByteArray(Charsets.UTF_8))

    override fun decryptString(blob: ByteArray): String =
        String(decryptBytes(blob), Charsets.UTF_8)

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
