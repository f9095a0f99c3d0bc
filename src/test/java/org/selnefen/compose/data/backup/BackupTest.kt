/*
 * Exercises the backup manager and the ObjectBox key provider through the real app container.
 * Document Uris are served by Robolectric's shadow content resolver from files in the activity
 * cache. Each test seeds through the repository and round-trips a plain backup, an encrypted
 * backup or a recovery key file. It then checks note counts, tags, attachment bytes or key bytes.
 * Counts are measured before export rather than assumed, and the stores are wiped after each test
 * by AppTest.
 */
package org.selnefen.compose.data.backup

import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.selnefen.compose.AppTest
import org.selnefen.compose.data.security.ObjectBoxKeyProvider.RecoveryKeyException
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType

class BackupTest : AppTest() {
    private val repository get() = container.noteRepository
    private val backups get() = container.backupManager

    /** A document Uri as a picker hands it over, backed by a file in the cache. */
    private fun file(name: String): Uri {
        // The authority only keys the shadow resolver; reading the Uri returns what was written
        // because both suppliers open the same cache file.
        val uri = Uri.parse("content://test.documents/$name")
        val target = File(app.activity.cacheDir, name)
        shadowOf(app.activity.contentResolver).apply {
            // Each open creates a new FileOutputStream, which truncates target, so a second export
            // to the same name overwrites it.
            registerOutputStreamSupplier(uri) { FileOutputStream(target) }
            registerInputStreamSupplier(uri) { FileInputStream(target) }
        }
        return uri
    }

    /**
     * The repository exposes a flow; first() takes its current snapshot, trashed notes included.
     */
    private suspend fun allNotes() = repository.observeAllIncludingTrashed().first()

    /** Saves a tagged note with one attachment, as the editor does, and returns its content. */
    private suspend fun seed(bytes: ByteArray): String {
        val content = "Backup note"
        val note = repository.saveNoteWithHashtags(Note(content = content, createdAt = 0, updatedAt = 0), setOf("trip"), emptySet())
        // One attachment per seeded note, so the single() in later checks holds.
        repository.addAttachment(note.id, bytes, "audio/mp4", "take.m4a")
        return content
    }

    @Test
    fun plainExportThenImportDoublesNotesWithTagsAndAttachmentBytes() = runBlocking {
        // Distinct values 0 to 63 make truncation or reordering visible in the byte comparison.
        val bytes = ByteArray(64) { it.toByte() }
        val content = seed(bytes)
        val before = allNotes().size
        val uri = file("plain.selnefen.json")

        // Both export and import return a note count, expected to equal the number present before
        // export.
        assertEquals(before, backups.exportPlain(uri, "1.0"))
        assertEquals(before, backups.import(uri))

        // Import adds copies instead of replacing or merging, so the total doubles.
        assertEquals(2 * before, allNotes().size)
        val copies = allNotes().filter { it.content == content }
        assertEquals(2, copies.size)
        copies.forEach {
            assertEquals(listOf("trip"), it.hashtags)
            // The original and the imported copy each have their own attachment id, and both
            // return the seeded bytes.
            assertArrayEquals(bytes, repository.getAttachmentBytes(it.attachments.single().id))
        }
    }

    @Test
    fun encryptedExportNeedsItsPassphrase() = runBlocking {
        val content = seed(byteArrayOf(1, 2, 3))
        val before = allNotes().size
        // Counted before export, to compare with the preview's attachment count.
        val attachments = allNotes().sumOf { it.attachments.size }
        val uri = file("secret.selnefen.json")
        backups.exportEncrypted(uri, "right horse".toCharArray(), "1.0")

        val raw = File(app.activity.cacheDir, "secret.selnefen.json").readBytes()
        // The encrypted file is not JSON that the plain codec accepts.
        assertThrows(SerializationException::class.java) { BackupCodec.decode(String(raw)) }
        // A wrong passphrase makes preview return null, while import throws an authentication-tag
        // failure.
        assertNull(backups.preview(uri, "wrong".toCharArray()))
        assertThrows(AEADBadTagException::class.java) {
            runBlocking { backups.import(uri, "wrong".toCharArray()) }
        }
        // The failed import added no notes.
        assertEquals(before, allNotes().size)

        val preview = backups.preview(uri, "right horse".toCharArray())!!
        // Preview reports counts and the app version given to export, without importing anything.
        assertEquals(listOf(before, attachments, "1.0"), listOf(preview.noteCount, preview.attachmentCount, preview.appVersion))
        assertEquals(before, backups.import(uri, "right horse".toCharArray()))
        assertEquals(2, allNotes().count { it.content == content })
    }

    @Test
    fun recoveryKeyFileImportsBackTheSameKey() = runBlocking {
        val keys = container.objectBoxKeyProvider
        // Captured before a different key is installed, so the final comparison shows the import
        // restored it.
        val original = keys.getOrCreateKey()
        val uri = file("recovery.key")
        keys.exportRecoveryKey(uri, "pass phrase".toCharArray())
        // Thirty-two bytes of 7 replace the current key, so a no-op import would fail the last
        // assertion.
        keys.installKey(ByteArray(32) { 7 })

        val wrong = assertThrows(RecoveryKeyException::class.java) {
            runBlocking { keys.importRecoveryKey(uri, "guess".toCharArray()) }
        }
        // A wrong passphrase and a malformed file are told apart by their messages.
        assertEquals("Incorrect passphrase.", wrong.message)
        // "{}" is valid JSON but not a recovery key file.
        File(app.activity.cacheDir, "junk.key").writeText("{}")
        val junk = assertThrows(RecoveryKeyException::class.java) {
            runBlocking { keys.importRecoveryKey(file("junk.key"), "pass phrase".toCharArray()) }
        }
        assertEquals("Not a valid Selnefen recovery key file.", junk.message)

        // A successful import returns true.
        assertTrue(keys.importRecoveryKey(uri, "pass phrase".toCharArray()))
        assertArrayEquals(original, keys.getOrCreateKey())
    }

    @Test
    fun encryptedFilesAreToldByTheirFullHeader() {
        val magic = EncryptedBackupCodec.MAGIC
        assertTrue(EncryptedBackupCodec.isEncrypted(magic))
        // A header one byte short is not recognised, and neither is plain backup JSON.
        assertFalse(EncryptedBackupCodec.isEncrypted(magic.copyOf(magic.size - 1)))
        assertFalse(EncryptedBackupCodec.isEncrypted("{\"formatVersion\":1,\"notes\":[]}".toByteArray()))
        assertThrows(IllegalArgumentException::class.java) {
            // The full header followed by only eight bytes is rejected with
            // IllegalArgumentException.
            EncryptedBackupCodec.decrypt(magic + ByteArray(8), "x".toCharArray())
        }
    }

    @Test
    fun unknownColourAndTypeNamesFallBack() = runBlocking {
        val content = "From a newer app"
        // Colour and type names here match no enum entry.
        File(app.activity.cacheDir, "newer.selnefen.json").writeText(
            """{"formatVersion":1,"exportedAt":0,"appVersion":"9","notes":[
              {"content":"$content","createdAt":0,"updatedAt":0,"isFavorite":false,"color":"TEAL","noteType":"POEM"}]}""",
        )
        // The note with unknown names is still imported and counted.
        assertEquals(1, backups.import(file("newer.selnefen.json")))
        val note = allNotes().single { it.content == content }
        // Unknown names fall back to NONE and TEXT instead of failing the import.
        assertEquals(NoteColor.NONE to NoteType.TEXT, note.color to note.type)
    }
}
