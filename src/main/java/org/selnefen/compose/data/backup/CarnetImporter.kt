package org.selnefen.compose.data.backup

import android.content.Context
import android.net.Uri
import android.text.Html
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.selnefen.domain.model.ChecklistItem
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType
import org.selnefen.domain.repository.NoteRepository

/**
 * Imports a Carnet / QuickNote `.zip` export, which bundles one `.sqd` archive per note. Each
 * `.sqd` holds the note's `index.html`, its `metadata.json` and its images under `data/`.
 *
 * Import is additive: every note is saved as a new one and existing notes stay untouched. All
 * notes are read before the first is saved, so a malformed `.sqd` adds nothing.
 */
class CarnetImporter(
    private val context: Context,
    private val repository: NoteRepository,
) {
    /** Returns the number of notes added. */
    suspend fun import(uri: Uri): Int = withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Could not open input stream for $uri")
        val notes = input.use { readZip(it) }
            .filterKeys { it.endsWith(".sqd") }
            .map { (name, bytes) -> readNote(name, bytes) }
        notes.forEach { carnet ->
            val saved = repository.saveNoteWithHashtags(carnet.note, carnet.keywords, emptySet())
            carnet.images.forEach { (name, mimeType, bytes) ->
                repository.addAttachment(saved.id, bytes, mimeType, name)
            }
        }
        notes.size
    }

    private class CarnetNote(
        val note: Note,
        val keywords: Set<String>,
        val images: List<Triple<String, String, ByteArray>>,
    )

    private fun readNote(sqdName: String, sqd: ByteArray): CarnetNote {
        val files = readZip(ByteArrayInputStream(sqd))
        val html = files["index.html"]
            ?: throw IllegalArgumentException("$sqdName is not a Carnet note (no index.html)")
        val meta = files["metadata.json"]
            ?.let { Json.parseToJsonElement(it.decodeToString()).jsonObject }
            ?: JsonObject(emptyMap())

        // Links the body does not already show are kept as lines after it.
        val text = Html.fromHtml(html.decodeToString(), Html.FROM_HTML_MODE_LEGACY).toString().trim()
        val urls = when (val u = meta["urls"]) {
            is JsonObject -> u.keys.toList()
            is JsonArray -> u.map { it.jsonPrimitive.content }
            else -> emptyList()
        }
        val body = (listOf(text) + urls.filter { it !in text }).filter { it.isNotEmpty() }
            .joinToString("\n")

        val items = meta["todolists"]?.jsonArray.orEmpty().flatMap { list ->
            val todo = list.jsonObject["todo"]?.jsonArray.orEmpty()
            val done = list.jsonObject["done"]?.jsonArray.orEmpty()
            todo.map { ChecklistItem(it.jsonPrimitive.content) } +
                done.map { ChecklistItem(it.jsonPrimitive.content, checked = true) }
        }
        val type = if (items.isEmpty()) NoteType.TEXT else NoteType.TASK_LIST

        val now = System.currentTimeMillis()
        val note = Note(
            content = if (items.isEmpty()) body else Note.serializeListContent(body, items, type),
            createdAt = meta["creation_date"]?.jsonPrimitive?.longOrNull ?: now,
            updatedAt = meta["last_changed_date"]?.jsonPrimitive?.longOrNull ?: now,
            color = nearestColor(meta["color"]?.jsonPrimitive?.contentOrNull),
            type = type,
        )
        val keywords = meta["keywords"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }.toSet()
        // Generated preview_ thumbnails are skipped, so each photo comes in once.
        val images = files.mapNotNull { (path, bytes) ->
            val name = path.substringAfterLast('/')
            val mimeType = URLConnection.guessContentTypeFromName(name)
            if (path.startsWith("data/") && !name.startsWith("preview_") && mimeType?.startsWith("image/") == true) {
                Triple(name, mimeType, bytes)
            } else {
                null
            }
        }
        return CarnetNote(note, keywords, images)
    }

    /** The files of a zip archive by entry name, in archive order; folders are left out. */
    private fun readZip(input: InputStream): Map<String, ByteArray> {
        val files = LinkedHashMap<String, ByteArray>()
        ZipInputStream(input).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }
                .forEach { files[it.name] = zip.readBytes() }
        }
        return files
    }

    /**
     * A `#rrggbb` colour maps to the palette entry nearest in RGB; any other value is matched
     * against the colour labels and falls back to NONE.
     */
    private fun nearestColor(value: String?): NoteColor {
        val rgb = value?.removePrefix("#")?.takeIf { it.length == 6 }?.toIntOrNull(16)
            ?: return NoteColor.entries.firstOrNull { it.label.equals(value, ignoreCase = true) }
                ?: NoteColor.NONE
        return PALETTE.minBy { (_, ref) ->
            (0..16 step 8).sumOf { shift ->
                val d = (rgb shr shift and 0xFF) - (ref shr shift and 0xFF)
                d * d
            }
        }.key
    }

    private companion object {
        val PALETTE = mapOf(
            NoteColor.NONE to 0xFFFFFF,
            NoteColor.BLUE to 0x2196F3,
            NoteColor.GREEN to 0x4CAF50,
            NoteColor.AMBER to 0xFFC107,
            NoteColor.RED to 0xF44336,
            NoteColor.PURPLE to 0x9C27B0,
        )
    }
}
