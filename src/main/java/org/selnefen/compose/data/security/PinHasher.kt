package org.selnefen.compose.data.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Salted, deliberately slow PIN hashing (PBKDF2 with HMAC-SHA256) for [SecurityManager].
 * Salt and hash are stored as Base64 text.
 */
object PinHasher {
    private const val ALGORITHM = "PBKDF2WithHmacSHA256"
    private const val ITERATIONS = 120_000
    private const val SALT_BYTES = 16
    private const val HASH_BITS = 256

    /** A fresh random salt. */
    fun newSalt(): ByteArray = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }

    /** Derives the hash of [pin] under [salt]; the same pair always gives the same bytes. */
    fun hash(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, ITERATIONS, HASH_BITS)
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            // The spec holds its own copy of the PIN.
            spec.clearPassword()
        }
    }

    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** Throws IllegalArgumentException on text that is not Base64. */
    fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

    /** Compares in time that does not depend on where the arrays first differ. */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)
}
