package org.selnefen.data.crypto

import io.objectbox.Box
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.selnefen.data.entity.NoteAttachmentEntity
import org.selnefen.data.entity.NoteEntity

/**
 * Service for bulk in-place encryption and decryption of note and attachment rows.
 *
 * ## Idempotency
 *
 * Both [encryptAllInPlace] and [decryptAllInPlace] are safe to run multiple times:
 *
 * - [encryptAllInPlace]: skips rows where `cipherVersion == CIPHER_VERSION_AES_GCM`.
 * - [decryptAllInPlace]: skips rows where `cipherVersion == CIPHER_VERSION_PLAIN`.
 *
 * Each row is committed with its own put so progress survives mid-run crashes.
 *
 * **Atomicity scope**: per-row, NOT per-call. There is no all-or-nothing rollback
 * across the full table; mid-run failure leaves the dataset in a partially-encrypted
 * state, but it is restartable from a consistent point.
 */
class NoteCryptoService(
    private val boxStore: BoxStore,
    private val cipherHolder: CipherHolder
) {

    private val noteBox: Box<NoteEntity> = boxStore.boxFor(NoteEntity::class.java)
    private val attachmentBox: Box<NoteAttachmentEntity> = boxStore.boxFor(NoteAttachmentEntity::class.java)

    /**
     * Encrypt all rows where `cipherVersion == CIPHER_VERSION_PLAIN`.
     *
     * Idempotent — rows already encrypted are skipped. Updates [NoteEntity.contentBlob]
     * and [NoteAttachmentEntity.bytesBlob]; sets `cipherVersion = CIPHER_VERSION_AES_GCM`.
     *
     * @param onProgress Called with (current, total) before the first row and after each row commit.
     * @throws IllegalStateException if no cipher is available in [cipherHolder].
     */
    suspend fun encryptAllInPlace(onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }) {
        withContext(Dispatchers.IO) {
            // The cipher is read once, so replacing the holder's cipher mid-run cannot mix keys
            // within one pass.
            val cipher = cipherHolder.cipher
                ?: error("No cipher configured — cannot encrypt")

            // Rows are loaded once, so total matches exactly what the loops visit; rows added
            // afterwards wait for the next run.
            val notes = noteBox.all
            val attachments = attachmentBox.all
            val total = notes.count { it.cipherVersion == CIPHER_VERSION_PLAIN } +
                attachments.count { it.cipherVersion == CIPHER_VERSION_PLAIN }

            var current = 0
            // With nothing to encrypt, total is 0 and this is the only progress call.
            onProgress(current, total)

            for (note in notes) {
                if (note.cipherVersion == CIPHER_VERSION_PLAIN) {
                    note.apply {
                        // The blob is written before content is cleared; swapping these would
                        // encrypt an empty string.
                        contentBlob = cipher.encryptString(content)
                        this.content = ""
                        cipherVersion = CIPHER_VERSION_AES_GCM
                    }
                    // One put per row: after a crash, finished rows keep the AES-GCM tag and a
                    // rerun skips them.
                    noteBox.put(note)
                    // With 3 plain notes and 2 plain attachments, calls run (0,5), (1,5) … (5,5);
                    // notes count first.
                    onProgress(++current, total)
                }
            }

            for (attachment in attachments) {
                if (attachment.cipherVersion == CIPHER_VERSION_PLAIN) {
                    attachment.apply {
                        bytesBlob = cipher.encryptBytes(bytes)
                        // The plaintext is replaced with an empty array so only the blob holds the
                        // payload.
                        bytes = ByteArray(0)
                        cipherVersion = CIPHER_VERSION_AES_GCM
                    }
                    attachmentBox.put(attachment)
                    onProgress(++current, total)
                }
            }
        }
    }

    /**
     * Decrypt all rows where `cipherVersion == CIPHER_VERSION_AES_GCM`, restoring plaintext.
     *
     * Idempotent — rows already decrypted are skipped. Populates [NoteEntity.content]
     * and clears [NoteEntity.contentBlob]; same for attachments.
     *
     * @param onProgress Called with (current, total) before the first row and after each row commit.
     * @throws IllegalStateException if no cipher is available in [cipherHolder].
     */
    suspend fun decryptAllInPlace(onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }) {
        withContext(Dispatchers.IO) {
            // Decryption needs the same key that encrypted the blobs.
            val cipher = cipherHolder.cipher
                ?: error("No cipher configured — cannot decrypt")

            val notes = noteBox.all
            val attachments = attachmentBox.all
            val total = notes.count { it.cipherVersion == CIPHER_VERSION_AES_GCM } +
                attachments.count { it.cipherVersion == CIPHER_VERSION_AES_GCM }

            var current = 0
            onProgress(current, total)

            for (note in notes) {
                if (note.cipherVersion == CIPHER_VERSION_AES_GCM) {
                    note.apply {
                        // If decryptString throws, this row is not put and the exception ends the
                        // pass; rows already put stay plain.
                        this.content = cipher.decryptString(contentBlob)
                        contentBlob = ByteArray(0)
                        cipherVersion = CIPHER_VERSION_PLAIN
                    }
                    noteBox.put(note)
                    onProgress(++current, total)
                }
            }

            for (attachment in attachments) {
                if (attachment.cipherVersion == CIPHER_VERSION_AES_GCM) {
                    attachment.apply {
                        bytes = cipher.decryptBytes(bytesBlob)
                        bytesBlob = ByteArray(0)
                        cipherVersion = CIPHER_VERSION_PLAIN
                    }
                    attachmentBox.put(attachment)
                    onProgress(++current, total)
                }
            }
        }
    }

    /**
     * Returns `true` if any note or attachment row has `cipherVersion == CIPHER_VERSION_AES_GCM`.
     */
    fun hasEncryptedRows(): Boolean =
        noteBox.all.any { it.cipherVersion == CIPHER_VERSION_AES_GCM } ||
            attachmentBox.all.any { it.cipherVersion == CIPHER_VERSION_AES_GCM }

    /**
     * Attempts to decrypt every [CIPHER_VERSION_AES_GCM] note row and returns a result
     * describing which notes verified cleanly and which failed.
     *
     * No rows are modified. Plain rows are skipped — they have no integrity tag to verify.
     * Rows with an empty blob, or checked while no cipher is configured, count as failed.
     */
    fun verifyAll(): EncryptionVerification {
        val cipher = cipherHolder.cipher

        val verified = hashSetOf<Long>()
        val failed = hashSetOf<Long>()

        // Only note rows are checked; attachment rows never appear in either set.
        for (note in noteBox.all) {
            if (note.cipherVersion != CIPHER_VERSION_AES_GCM) continue
            val id = note.id
            // A null cipher short-circuits before runCatching, so every encrypted note lands in
            // failed.
            val ok = cipher != null && runCatching {
                if (note.contentBlob.isEmpty()) {
                    false
                } else {
                    // The decrypted text is discarded; only whether decryption throws matters.
                    cipher.decryptString(note.contentBlob)
                    true
                }
            }.getOrDefault(false)
            // Each encrypted note id lands in exactly one of the two sets.
            if (ok) verified.add(id) else failed.add(id)
        }

        return EncryptionVerification(
            verifiedNoteIds = verified,
            failedNoteIds = failed,
            checkedAt = System.currentTimeMillis()
        )
    }
}
