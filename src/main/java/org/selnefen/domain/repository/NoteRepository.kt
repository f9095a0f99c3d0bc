/*
 * Declares the note store's contract, where functions returning Flow give streams a caller
 * collects for reading, and suspend functions carry out writes such as upserts, deletes, restores,
 * hashtag edits and attachment storage. Most list views come as an observe and search pair (all
 * notes, trash, favorites, untagged, drafts, color), so a screen picks the pair that fits its
 * filter.
 */
package org.selnefen.domain.repository

import kotlinx.coroutines.flow.Flow
import org.selnefen.domain.model.HashtagUsage
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteAttachment
import org.selnefen.domain.model.NoteColor

interface NoteRepository {
    fun observeAll(): Flow<List<Note>>
    fun observeById(id: Long): Flow<Note?>
    /**
     * Returns a Note instead of Unit, so a caller can take whatever the store settles on save,
     * such as an id, from the result.
     */
    suspend fun upsert(note: Note): Note
    suspend fun delete(id: Long)
    /**
     * Unlike delete, this pairs with restore, observeTrashed, searchTrashed and deleteAllTrashed,
     * which act on the notes it marks.
     */
    suspend fun softDelete(id: Long)
    fun observeTrashed(): Flow<List<Note>>
    fun searchTrashed(query: String): Flow<List<Note>>
    suspend fun restore(id: Long)
    suspend fun deleteAllTrashed()
    fun search(query: String): Flow<List<Note>>

    /** Notes matching [query] *and* coloured [color]. */
    fun searchByColor(query: String, color: NoteColor): Flow<List<Note>>

    /**
     * Upserts the note header, adds [hashtagsToAdd] and removes
     * [hashtagsToRemove].
     */
    suspend fun saveNoteWithHashtags(
        note: Note,
        hashtagsToAdd: Set<String>,
        hashtagsToRemove: Set<String>,
    ): Note

    // Hashtags.
    fun observeHashtagsByRecentUse(): Flow<List<HashtagUsage>>
    fun observeAllHashtags(): Flow<List<String>>
    fun searchHashtags(prefix: String): Flow<List<String>>
    fun observeNotesForHashtag(name: String): Flow<List<Note>>
    /**
     * Single-tag edits keyed by note id, whereas saveNoteWithHashtags applies whole add and remove
     * sets along with the note header.
     */
    suspend fun addHashtag(noteId: Long, name: String)
    suspend fun removeHashtag(noteId: Long, name: String)

    // Favorites filter.
    fun observeFavorites(): Flow<List<Note>>
    fun searchFavorites(query: String): Flow<List<Note>>
    suspend fun setFavorite(id: Long, isFavorite: Boolean)

    // Untagged filter.
    fun observeUntagged(): Flow<List<Note>>
    fun searchUntagged(query: String): Flow<List<Note>>

    /** All notes, trashed ones included. */
    fun observeAllIncludingTrashed(): Flow<List<Note>>

    fun observeDrafts(): Flow<List<Note>>
    fun searchDrafts(query: String): Flow<List<Note>>
    fun observeByColor(color: NoteColor): Flow<List<Note>>

    /** All attachments for [noteId]. */
    fun observeAttachments(noteId: Long): Flow<List<NoteAttachment>>

    /** Returns the new attachment's id. */
    suspend fun addAttachment(
        noteId: Long,
        bytes: ByteArray,
        mimeType: String,
        displayName: String,
    ): Long

    /**
     * The result is nullable, so callers must handle a null before using the bytes.
     */
    suspend fun getAttachmentBytes(id: Long): ByteArray?

    suspend fun removeAttachment(id: Long)
}
