/*
 * Tests the backup importer from start to finish. Each test builds zip archives in memory, nested
 * one inside another, and writes the outer archive to the activity's cache directory. It passes
 * that file's Uri to the importer, then reads back every stored note, trashed ones included. One
 * test checks that HTML bodies, metadata keywords, colour, links, an image and a to-do list all
 * become note fields. The other checks that one unreadable inner archive makes the whole import
 * fail.
 */
package org.selnefen.compose.data.backup

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.selnefen.compose.AppTest
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType

class CarnetImporterTest : AppTest() {
    private val repository get() = container.noteRepository

    /**
     * Builds a zip in memory with one entry per pair, in argument order. The same helper makes
     * each inner .sqd archive and also the outer export that holds them.
     */
    private fun zip(vararg files: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        // The bytes are read only after use has closed the ZipOutputStream. Closing is what writes
        // the zip's central directory, so reading earlier would give an unreadable archive.
        return out.toByteArray()
    }

    /**
     * Every call overwrites the same file in the cache directory, so only the latest export exists
     * during a test.
     */
    private fun export(vararg sqds: Pair<String, ByteArray>): Uri =
        Uri.fromFile(File(app.activity.cacheDir, "carnet.zip").apply { writeBytes(zip(*sqds)) })

    /**
     * Takes the first emission only, as a snapshot of all notes, trashed ones included.
     */
    private suspend fun allNotes() = repository.observeAllIncludingTrashed().first()

    @Test
    fun carnetExportImportsNotesWithTagsColourListAndImage() = runBlocking {
        val photo = ByteArray(40) { (it * 3).toByte() }
        val trip = zip(
            "index.html" to "<p>Trip plans</p><p>Pack <b>light</b></p>".toByteArray(),
            "metadata.json" to """{"creation_date":1600000000000,"last_changed_date":1600000500000,
                "keywords":["travel","Summer"],"color":"#e53935",
                "urls":{"https://example.org/map":{"title":"Map"}}}""".toByteArray(),
            "data/photo.jpg" to photo,
            "data/preview_photo.jpg" to ByteArray(8),
        )
        val groceries = zip(
            "index.html" to "<div>Groceries</div>".toByteArray(),
            "metadata.json" to """{"todolists":[{"id":"a","todo":["milk"],"done":["eggs"]}]}""".toByteArray(),
        )
        // Counted before the import because the store may already hold notes. Later counts are
        // compared against this one.
        val before = allNotes().size

        assertEquals(2, container.carnetImporter.import(export("n/trip.sqd" to trip, "n/groceries.sqd" to groceries)))

        assertEquals(before + 2, allNotes().size)
        val tripNote = allNotes().single { it.content.startsWith("Trip plans") }
        assertTrue(tripNote.content.contains("Pack light") && tripNote.content.contains("https://example.org/map"))
        // Keywords arrive as "travel" and "Summer". They are expected back lowercased and sorted,
        // so "summer" comes first.
        assertEquals(listOf("summer", "travel"), tripNote.hashtags)
        // The metadata colour "#e53935" is expected to map to RED.
        assertEquals(NoteColor.RED, tripNote.color)
        // Only photo.jpg is expected as an attachment. The data/preview_photo.jpg entry must not
        // become one.
        val image = tripNote.attachments.single()
        assertEquals("photo.jpg" to "image/jpeg", image.displayName to image.mimeType)
        assertArrayEquals(photo, repository.getAttachmentBytes(image.id))

        val list = allNotes().single { it.content.startsWith("Groceries") }
        assertEquals(NoteType.TASK_LIST, list.type)
        // drop(1) skips the title line. The "done" item "eggs" is expected as the second row, so
        // only the first row, "milk", is unticked.
        val rows = list.content.lines().drop(1)
        assertEquals(listOf(true, false), rows.map { it.startsWith("- [ ] ") })
        assertEquals(listOf("milk", "eggs"), rows.map { it.substringAfterLast(' ') })
    }

    @Test
    fun malformedSqdFailsWithAMessageAndAddsNothing() = runBlocking {
        val good = zip("index.html" to "<p>Fine</p>".toByteArray())
        val before = allNotes().size
        // import is a suspend function, so the lambda runs it in its own runBlocking. That lets
        // the exception reach assertThrows.
        val error = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { container.carnetImporter.import(export("a.sqd" to good, "broken.sqd" to "not a zip".toByteArray())) }
        }
        // The message has to name the inner archive that failed.
        assertTrue(error.message!!.contains("broken.sqd"))
        assertEquals(before, allNotes().size)
        // Even a.sqd, which is well formed and listed first, must not be stored, so the import is
        // all or nothing.
        assertFalse(allNotes().any { it.content == "Fine" })
    }
}
