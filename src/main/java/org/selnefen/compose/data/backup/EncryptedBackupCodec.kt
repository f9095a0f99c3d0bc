package org.selnefen.compose.data.backup

/**
 * Passphrase encryption of a backup's JSON. An encrypted file starts with [MAGIC], which tells it
 * from a plain JSON backup; see [PassphraseCipher] for the rest of the layout.
 */
object EncryptedBackupCodec {
    val MAGIC: ByteArray = "SELNEFEN-ENC1".toByteArray(Charsets.US_ASCII)

    /** True when [bytes] start with [MAGIC]; shorter input is never encrypted. */
    fun isEncrypted(bytes: ByteArray): Boolean = PassphraseCipher.hasHeader(MAGIC, bytes)

    fun encrypt(json: String, passphrase: CharArray): ByteArray =
        PassphraseCipher.seal(MAGIC, json.toByteArray(Charsets.UTF_8), passphrase)

    /**
     * A wrong passphrase throws AEADBadTagException; input too short or without [MAGIC] throws
     * IllegalArgumentException.
     */
    fun decrypt(bytes: ByteArray, passphrase: CharArray): String =
        String(PassphraseCipher.open(MAGIC, bytes, passphrase), Charsets.UTF_8)
}
