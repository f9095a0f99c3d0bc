package org.selnefen.compose.data.backup

/**
 * The recovery-key file: the raw ObjectBox key sealed with a passphrase, in the same scheme as an
 * encrypted backup ([PassphraseCipher]) under its own header.
 */
object EncryptedKeyCodec {
    private val MAGIC: ByteArray = "SELNEFEN-KEY1".toByteArray(Charsets.US_ASCII)

    fun encrypt(rawKey: ByteArray, passphrase: CharArray): ByteArray =
        PassphraseCipher.seal(MAGIC, rawKey, passphrase)

    /**
     * A malformed envelope throws IllegalArgumentException; a wrong passphrase throws a
     * GeneralSecurityException (AEADBadTagException).
     */
    fun decrypt(envelope: ByteArray, passphrase: CharArray): ByteArray =
        PassphraseCipher.open(MAGIC, envelope, passphrase)
}
