/*
 * Moves notes between the repository and a user-chosen document URI as JSON backups, which may be
 * encrypted with a passphrase. Export takes a snapshot from the repository, encodes it as JSON,
 * optionally encrypts it, and writes it through the content resolver. Import and preview read the
 * raw bytes, check the bytes themselves for encryption, decrypt if needed and decode. Import then
 * writes the snapshot into the repository, while preview only summarises it and returns null on
 * failure.
 */
package org.selnefen.compose.data.backup

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import org.selnefen.domain.repository.NoteRepository

class BackupManager(
    private val context: Context,
    private val repository: NoteRepository,
) {
    suspend fun exportPlain(
        uri: Uri,
        appVersion: String,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): Int = withContext(Dispatchers.IO) {
        val payload = BackupCodec.exportSnapshot(repository, appVersion)
        val json = BackupCodec.encode(payload)
        // Mode "wt" truncates the target, so a shorter backup never leaves trailing bytes from an
        // older, longer file.
        val out = context.contentResolver.openOutputStream(uri, "wt")
            ?: throw IOException("Could not open output stream for $uri")
        out.use {
            it.write(json.toByteArray(Charsets.UTF_8))
            it.flush()
        }
        // Progress is reported once, after the write, as total of total; export gives no
        // intermediate steps.
        onProgress(payload.notes.size, payload.notes.size)
        payload.notes.size
    }

    suspend fun exportEncrypted(
        uri: Uri,
        passphrase: CharArray,
        appVersion: String,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): Int = withContext(Dispatchers.IO) {
        val payload = BackupCodec.exportSnapshot(repository, appVersion)
        val json = BackupCodec.encode(payload)
        // Encryption runs before the stream is opened, so an exception here leaves the target file
        // unopened and untouched.
        val bytes = EncryptedBackupCodec.encrypt(json, passphrase)
        val out = context.contentResolver.openOutputStream(uri, "wt")
            ?: throw IOException("Could not open output stream for $uri")
        out.use {
            it.write(bytes)
            it.flush()
        }
        onProgress(payload.notes.size, payload.notes.size)
        payload.notes.size
    }

    suspend fun import(
        uri: Uri,
        passphrase: CharArray? = null,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): Int = withContext(Dispatchers.IO) {
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Could not open input stream for $uri")
        val raw = stream.use { it.readBytes() }
        // The passphrase is ignored for plain data and required only for encrypted bytes; without
        // one, an IllegalArgumentException is thrown.
        val json = if (EncryptedBackupCodec.isEncrypted(raw)) {
            val pass = passphrase
                ?: throw IllegalArgumentException("Encrypted backup requires a passphrase")
            EncryptedBackupCodec.decrypt(raw, pass)
        } else {
            String(raw, Charsets.UTF_8)
        }
        val payload = BackupCodec.decode(json)
        // Progress here comes from importSnapshot. The returned count is the number of notes in
        // the file.
        BackupCodec.importSnapshot(payload, repository, onProgress)
        payload.notes.size
    }

    /**
     * Reads a plain or encrypted backup and summarises it without changing
     * app state. Returns `null` on any I/O / decode / decrypt failure.
     */
    suspend fun preview(uri: Uri, passphrase: CharArray? = null): BackupPreview? =
        withContext(Dispatchers.IO) {
            // A null stream and an IOException while opening or reading both end in null.
            val bytes = try {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (_: IOException) {
                return@withContext null
            } ?: return@withContext null

            val json = if (EncryptedBackupCodec.isEncrypted(bytes)) {
                val pass = passphrase ?: return@withContext null
                // Authentication tag, padding, argument and other GeneralSecurityException
                // failures during decryption become null instead of propagating.
                try {
                    EncryptedBackupCodec.decrypt(bytes, pass)
                } catch (_: AEADBadTagException) {
                    return@withContext null
                } catch (_: BadPaddingException) {
                    return@withContext null
                } catch (_: IllegalArgumentException) {
                    return@withContext null
                } catch (_: GeneralSecurityException) {
                    return@withContext null
                }
            } else {
                String(bytes, Charsets.UTF_8)
            }

            // Any Exception from decoding, including SerializationException, yields null.
            val payload = try {
                BackupCodec.decode(json)
            } catch (_: SerializationException) {
                return@withContext null
            } catch (_: Exception) {
                return@withContext null
            }

            // attachmentCount sums across notes: notes with 2, 0 and 3 attachments give 5.
            BackupPreview(
                noteCount = payload.notes.size,
                attachmentCount = payload.notes.sumOf { it.attachments.size },
                appVersion = payload.appVersion,
                exportedAt = payload.exportedAt,
            )
        }
}
