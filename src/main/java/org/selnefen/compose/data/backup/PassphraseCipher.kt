package org.selnefen.compose.data.backup

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The passphrase scheme shared by [EncryptedBackupCodec] and [EncryptedKeyCodec]: an AES-256 key
 * derived with PBKDF2 from the passphrase and a random salt, then AES-GCM with a random IV. The
 * sealed layout is header, salt, IV, then ciphertext with its tag.
 */
internal object PassphraseCipher {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256

    fun seal(header: ByteArray, plaintext: ByteArray, passphrase: CharArray): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(TAG_BITS, iv))
        return header + salt + iv + cipher.doFinal(plaintext)
    }

    /**
     * Throws IllegalArgumentException when [sealed] is too short or lacks [header], and the JDK's
     * AEADBadTagException when the passphrase is wrong or the bytes were altered.
     */
    fun open(header: ByteArray, sealed: ByteArray, passphrase: CharArray): ByteArray {
        val bodyStart = header.size + SALT_BYTES + IV_BYTES
        require(sealed.size >= bodyStart + TAG_BITS / 8 && hasHeader(header, sealed)) {
            "Not an encrypted Selnefen file"
        }
        val salt = sealed.copyOfRange(header.size, header.size + SALT_BYTES)
        val iv = sealed.copyOfRange(header.size + SALT_BYTES, bodyStart)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(TAG_BITS, iv))
        return cipher.doFinal(sealed, bodyStart, sealed.size - bodyStart)
    }

    fun hasHeader(header: ByteArray, bytes: ByteArray): Boolean =
        bytes.size >= header.size && bytes.copyOf(header.size).contentEquals(header)

    private fun deriveKey(passphrase: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase, salt, ITERATIONS, KEY_BITS)
        try {
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(raw, "AES")
        } finally {
            spec.clearPassword()
        }
    }
}
