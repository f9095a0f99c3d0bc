package org.selnefen.compose.data.security

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.selnefen.compose.data.backup.EncryptedKeyCodec

/** The wrapped ObjectBox key lives in its own DataStore file, apart from settings and PIN. */
internal val Context.keyDataStore: DataStore<Preferences> by preferencesDataStore(name = "selnefen_key")

/**
 * Returns a stable 256-bit AES key for ObjectBox encryption.
 *
 * On first call, generates a random key and wraps it under an
 * Android-Keystore-backed AES/GCM master key, then stores the wrapped
 * bytes in [keyDataStore]. Subsequent calls unwrap from the DataStore.
 *
 * Warning: if the DataStore is wiped (app uninstall, clear-data, some
 * backup-restore paths) the wrapped copy is gone and the master Keystore
 * key will not be able to unwrap it.
 */
class ObjectBoxKeyProvider(private val context: Context) {

    /**
     * Returns the existing ObjectBox key from the DataStore, or generates
     * a fresh one (wrapped under the Keystore master key) and persists it.
     *
     * ObjectBox's 32-byte AES key MUST remain stable — a regenerated key
     * cannot read the previously-written DB.
     */
    fun getOrCreateKey(): ByteArray = runBlocking {
        // A stored entry that fails to decode or unwrap counts as absent, so a fresh key is
        // generated and written over it.
        readPersistedKey() ?: generateRandomKey(KEY_BYTES).also { fresh ->
            val (iv, ct) = wrap(fresh)
            persistWrapped(iv, ct)
        }
    }

    /**
     * Drops the persisted wrapped key. Dangerous: any data still encrypted
     * under the deleted key becomes permanently inaccessible. Call only
     * when the database has already been deleted.
     */
    suspend fun deleteKey() {
        // Only the wrapped entry is removed; the Keystore master key under its alias is kept.
        context.keyDataStore.edit { it.remove(KEY_WRAPPED) }
    }

    /**
     * True iff a wrapped key has been persisted and can be unwrapped.
     */
    suspend fun hasKey(): Boolean = readPersistedKey() != null

    /**
     * Synchronous variant of [hasKey]; blocks the calling thread via
     * [runBlocking].
     */
    fun hasKeyBlocking(): Boolean = runBlocking { hasKey() }

    /**
     * Exports the current ObjectBox key to [outputUri], encrypted with
     * [passphrase] via [EncryptedKeyCodec]. The recovery file can be
     * imported with [importRecoveryKey] to restore the same key.
     *
     * @throws RecoveryKeyException on I/O or crypto failure.
     */
    @Throws(RecoveryKeyException::class)
    suspend fun exportRecoveryKey(outputUri: Uri, passphrase: CharArray) {
        // If no key exists yet, one is created and persisted here, so exporting also initialises a
        // key.
        val rawKey = getOrCreateKey()
        try {
            val envelope = EncryptedKeyCodec.encrypt(rawKey, passphrase)
            val stream = context.contentResolver.openOutputStream(outputUri, "w")
                ?: throw RecoveryKeyException("Couldn't open output stream for $outputUri")
            stream.use { out ->
                out.write(envelope)
                out.flush()
            }
        } catch (e: IOException) {
            throw RecoveryKeyException("Failed to write recovery key: ${e.message}", e)
        } finally {
            // This runs on success and on failure alike.
            rawKey.fill(0)
            passphrase.fill('0')
        }
    }

    /**
     * Imports a recovery file from [inputUri], decrypts with [passphrase],
     * and persists the resulting key as this install's ObjectBox key.
     *
     * @return `true` if a key was already persisted before the import (it
     *   is replaced), `false` otherwise.
     * @throws RecoveryKeyException on I/O failure, wrong passphrase, or
     *   a structurally invalid file.
     */
    @Throws(RecoveryKeyException::class)
    suspend fun importRecoveryKey(inputUri: Uri, passphrase: CharArray): Boolean {
        val envelope = try {
            context.contentResolver.openInputStream(inputUri)?.use { it.readBytes() }
                ?: throw RecoveryKeyException("Couldn't open input stream for $inputUri")
        } catch (e: IOException) {
            throw RecoveryKeyException("Failed to read recovery key: ${e.message}", e)
        }
        val rawKey = try {
            EncryptedKeyCodec.decrypt(envelope, passphrase)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException is reported as a malformed file and any
            // GeneralSecurityException as a wrong passphrase.
            throw RecoveryKeyException("Not a valid Selnefen recovery key file.", e)
        } catch (e: GeneralSecurityException) {
            throw RecoveryKeyException("Incorrect passphrase.", e)
        } finally {
            // This runs whether decryption succeeds or fails, so the caller's passphrase array is
            // always overwritten.
            envelope.fill(0)
            passphrase.fill('0')
        }
        try {
            return installKey(rawKey)
        } finally {
            rawKey.fill(0)
        }
    }

    /**
     * Persists [rawKey] as this install's ObjectBox key (wrapped under
     * the Keystore master).
     *
     * Before anything is written the key is self-verified against its own
     * freshly produced wrapped form, so a Keystore misfire throws and
     * leaves the old entry, if any, untouched.
     *
     * @return `true` if a key was already persisted before this call (it
     *   is replaced), `false` otherwise.
     * @throws RecoveryKeyException if the self-verification fails.
     */
    @Throws(RecoveryKeyException::class)
    suspend fun installKey(rawKey: ByteArray): Boolean {
        require(rawKey.size == KEY_BYTES) { "Key must be $KEY_BYTES bytes (got ${rawKey.size})" }
        // This is read before writing so the result reflects the state prior to this call.
        val already = hasKey()
        // The comparison below uses rawKey itself, while wrap works on this copy.
        val keyCopy = rawKey.copyOf()
        val (iv, ct) = wrap(keyCopy)
        // The check runs before anything is persisted, so a failure leaves the stored entry as it
        // was.
        val roundTrip = runCatching { unwrap(iv, ct) }.getOrNull()
        if (roundTrip == null || !roundTrip.contentEquals(rawKey)) {
            throw RecoveryKeyException("Key self-verification failed.")
        }
        roundTrip.fill(0)
        persistWrapped(iv, ct)
        return already
    }

    // ---- Private: DataStore persistence ----

    private suspend fun readPersistedKey(): ByteArray? {
        val encoded = context.keyDataStore.data.map { it[KEY_WRAPPED] }.first()
        if (encoded.isNullOrEmpty()) return null
        val blob = runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()
            ?: return null
        // A 32-byte key wraps to a 12-byte IV plus 48 bytes of ciphertext and tag, 60 bytes in
        // all, so a blob of 28 bytes or fewer cannot hold even an empty payload.
        if (blob.size <= IV_BYTES + GCM_TAG_BYTES) return null
        val iv = blob.copyOfRange(0, IV_BYTES)
        val ct = blob.copyOfRange(IV_BYTES, blob.size)
        return runCatching { unwrap(iv, ct) }.getOrNull()
    }

    private suspend fun persistWrapped(iv: ByteArray, ciphertext: ByteArray) {
        // The stored layout is IV followed by ciphertext, which readPersistedKey splits at
        // IV_BYTES.
        val encoded = Base64.encodeToString(iv + ciphertext, Base64.NO_WRAP)
        context.keyDataStore.edit { it[KEY_WRAPPED] = encoded }
    }

    // ---- Private: Keystore wrap/unwrap ----

    private fun wrap(plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, masterKey())
        // The Keystore picks a fresh IV on each encrypt init; it is read back so it can be stored
        // ahead of the ciphertext.
        val iv = cipher.iv.copyOf(IV_BYTES)
        val ct = cipher.doFinal(plaintext)
        return iv to ct
    }

    private fun unwrap(iv: ByteArray, ciphertext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length is given in bits: 16 * 8 = 128.
        val spec = GCMParameterSpec(GCM_TAG_BYTES * 8, iv)
        cipher.init(Cipher.DECRYPT_MODE, masterKey(), spec)
        return cipher.doFinal(ciphertext)
    }

    /**
     * The master key is looked up once and cached for every instance of this class. The lock is
     * shared by them too, so two instances never both create the key.
     */
    private fun masterKey(): SecretKey = cachedMasterKey ?: synchronized(Companion) {
        cachedMasterKey ?: loadOrCreateMasterKey().also { cachedMasterKey = it }
    }

    @Synchronized
    private fun loadOrCreateMasterKey(): SecretKey {
        // load(null) must be called before the Android Keystore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(MASTER_KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // A key is generated only when the alias is missing, so previously wrapped entries stay
        // decryptable.
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            MASTER_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE_BITS)
            .setUserAuthenticationRequired(false)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    private fun generateRandomKey(sizeBytes: Int): ByteArray =
        ByteArray(sizeBytes).also { SecureRandom().nextBytes(it) }

    /**
     * This extends IOException, so callers that catch IOException also receive it.
     */
    class RecoveryKeyException(message: String, cause: Throwable? = null) :
        IOException(message, cause)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val MASTER_KEY_ALIAS = "selnefen_objectbox_master"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE_BITS = 256
        private const val KEY_BYTES = 32
        private const val IV_BYTES = 12
        private const val GCM_TAG_BYTES = 16

        private val KEY_WRAPPED = stringPreferencesKey("objectbox_wrapped_key")

        @Volatile
        private var cachedMasterKey: SecretKey? = null
    }
}
