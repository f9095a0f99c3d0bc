/*
 * Stores notes, hashtags, note-to-hashtag cross-refs and attachments in four ObjectBox boxes, and
 * exposes them as flows and suspend calls. Each observe or search flow sends one snapshot at once,
 * then recomputes a full snapshot on Dispatchers.Default whenever its ObjectBox subscription
 * fires. The snapshot helpers filter rows by trash, draft, colour, favourite or tag state, then
 * pass them through decorate, which adds tags and attachment metadata and sorts newest first.
 * Writes go through toWritable or applyAttachmentEncryption and reads through toReadable or
 * decryptAttachmentBytes, so the holder's current cipher decides how rows are stored and read.
 * Hashtags reach notes only through cross-ref rows, which delete and deleteAllTrashed remove
 * together with attachments.
 */
package org.selnefen.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import io.objectbox.BoxStore
import io.objectbox.query.QueryBuilder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.selnefen.data.crypto.CIPHER_VERSION_AES_GCM
import org.selnefen.data.crypto.CIPHER_VERSION_PLAIN
import org.selnefen.data.crypto.CipherHolder
import org.selnefen.data.crypto.FieldCipher
import org.selnefen.data.entity.HashtagEntity
import org.selnefen.data.entity.HashtagEntity_
import org.selnefen.data.entity.NoteAttachmentEntity
import org.selnefen.data.entity.NoteAttachmentEntity_
import org.selnefen.data.entity.NoteEntity
import org.selnefen.data.entity.NoteEntity_
import org.selnefen.data.entity.NoteHashtagCrossRef
import org.selnefen.data.entity.NoteHashtagCrossRef_
import org.selnefen.data.entity.toDomain
import org.selnefen.data.entity.toEntity
import org.selnefen.domain.model.Hashtag
import org.selnefen.domain.model.HashtagUsage
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteAttachment
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType
import org.selnefen.domain.repository.NoteRepository

/**
 * ObjectBox-backed implementation.
 *
 * Encryption: when the [CipherHolder] supplies a [FieldCipher], note
 * `content` and each attachment's `bytes` payload are encrypted before
 * persist and decrypted on read. Plaintext rows (cipherVersion = 0) are
 * read unchanged.
 *
 * Cipher absence: when no cipher is available the repository writes content
 * and bytes into their plaintext columns and marks `cipherVersion = 0`.
 */
class NoteRepositoryImpl(
    private val boxStore: BoxStore,
    private val cipherHolder: CipherHolder = CipherHolder()
) : NoteRepository {

    /**
     * All four boxes come from the one BoxStore, which lets saveNoteWithHashtags wrap note and tag
     * writes in a single callInTx.
     */
    private val noteBox = boxStore.boxFor(NoteEntity::class.java)
    private val tagBox = boxStore.boxFor(HashtagEntity::class.java)
    private val xrefBox = boxStore.boxFor(NoteHashtagCrossRef::class.java)
    private val attachmentBox = boxStore.boxFor(NoteAttachmentEntity::class.java)

    /**
     * The getter reads the holder on every access, so a cipher set or cleared later takes effect
     * on the next read or write without rebuilding the repository.
     */
    private val fieldCipher: FieldCipher? get() = cipherHolder.cipher

    /**
     * trySend never suspends, so the ObjectBox observer thread is never blocked; a result is
     * dropped only if the channel buffer is full.
     */
    override fun observeAll(): Flow<List<Note>> = callbackFlow {
        trySend(snapshotAll())
        // The query has no conditions, so any put or remove in the note box re-emits. Changes only
        // to the tag, cross-ref or attachment boxes do not fire this observer.
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotAll()) }
        // Cancelling the subscription when the collector goes away stops further sends into the
        // closed channel.
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    /**
     * The snapshot passes includeTrashed = null and includeDrafts = true, so every note is kept.
     */
    override fun observeAllIncludingTrashed(): Flow<List<Note>> = callbackFlow {
        trySend(snapshotAllIncludingTrashed())
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotAllIncludingTrashed()) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    /**
     * The query string is captured once, so a new search term needs a new flow. Matching is re-run
     * in full on every note-box change.
     */
    override fun search(query: String): Flow<List<Note>> = callbackFlow {
        trySend(snapshotSearch(query))
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotSearch(query)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun observeFavorites(): Flow<List<Note>> = callbackFlow {
        trySend(snapshotFavorites())
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotFavorites()) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun observeUntagged(): Flow<List<Note>> = callbackFlow {
        trySend(snapshotUntagged())
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotUntagged()) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun observeTrashed(): Flow<List<Note>> = callbackFlow {
        trySend(snapshotTrashed())
        // The subscription itself is limited to trashed rows, and snapshotTrashed repeats the same
        // condition to build the list.
        val sub = noteBox.query().equal(NoteEntity_.isTrashed, true).build().subscribe()
            .observer { trySend(snapshotTrashed()) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun observeDrafts(): Flow<List<Note>> = callbackFlow {
        trySend(snapshotDrafts())
        val sub = noteBox.query().equal(NoteEntity_.isDraft, true).build().subscribe()
            .observer { trySend(snapshotDrafts()) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun searchDrafts(query: String): Flow<List<Note>> = callbackFlow {
        trySend(snapshotDraftsSearch(query))
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotDraftsSearch(query)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun observeByColor(color: NoteColor): Flow<List<Note>> = callbackFlow {
        trySend(snapshotByColor(color))
        // storageKey is widened to Long for the ObjectBox condition, while snapshotByColor filters
        // with the same widened key.
        val sub = noteBox.query().equal(NoteEntity_.colorKey, color.storageKey.toLong()).build().subscribe()
            .observer { trySend(snapshotByColor(color)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun searchByColor(query: String, color: NoteColor): Flow<List<Note>> = callbackFlow {
        trySend(snapshotByColorSearch(query, color))
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotByColorSearch(query, color)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun searchFavorites(query: String): Flow<List<Note>> = callbackFlow {
        trySend(snapshotFavoritesSearch(query))
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotFavoritesSearch(query)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun searchUntagged(query: String): Flow<List<Note>> = callbackFlow {
        trySend(snapshotUntaggedSearch(query))
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotUntaggedSearch(query)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun searchTrashed(query: String): Flow<List<Note>> = callbackFlow {
        trySend(snapshotTrashSearch(query))
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotTrashSearch(query)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    /**
     * Only the note box is observed, so tag or cross-ref changes on their own do not re-emit this
     * list.
     */
    override fun observeNotesForHashtag(name: String): Flow<List<Note>> = callbackFlow {
        trySend(snapshotForHashtag(name))
        val sub = noteBox.query().build().subscribe().observer { trySend(snapshotForHashtag(name)) }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    /**
     * Most-recently-used hashtags. Emits on any change to the note, tag
     * or cross-ref box. `awaitClose` cancels the three subscriptions and closes their queries.
     */
    override fun observeHashtagsByRecentUse(): Flow<List<HashtagUsage>> = callbackFlow {
        // The queries are kept in locals so that awaitClose can close them after cancelling the
        // subscriptions.
        val noteQuery = noteBox.query().build()
        val tagQuery = tagBox.query().build()
        val xrefQuery = xrefBox.query().build()
        // All three observers share this lambda and each triggers a complete recomputation, so a
        // save that touches several boxes can produce several emissions.
        val emit = { trySend(hashtagUsageSnapshot()) }
        // There is no explicit first send here. The first list comes from ObjectBox delivering the
        // current results when an observer subscribes.
        val noteSub = noteQuery.subscribe().observer { emit() }
        val tagSub = tagQuery.subscribe().observer { emit() }
        val xrefSub = xrefQuery.subscribe().observer { emit() }
        awaitClose {
            // The observers stay registered until their subscriptions are cancelled.
            listOf(noteSub, tagSub, xrefSub).forEach { it.cancel() }
            noteQuery.close()
            tagQuery.close()
            xrefQuery.close()
        }
    }.flowOn(Dispatchers.Default)

    /**
     * Alphabetical names of the hashtags used by active notes. Re-emits on
     * every change to the note box.
     */
    override fun observeAllHashtags(): Flow<List<String>> = callbackFlow {
        // allHashtagsSnapshot returns names in box order, so sorting here produces the
        // alphabetical list; String ordering is by code point.
        trySend(allHashtagsSnapshot().sorted())
        val sub = noteBox.query().build().subscribe().observer {
            trySend(allHashtagsSnapshot().sorted())
        }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    /**
     * A blank prefix falls back to the full alphabetical list inside searchHashtagsSnapshot.
     */
    override fun searchHashtags(prefix: String): Flow<List<String>> = callbackFlow {
        trySend(searchHashtagsSnapshot(prefix))
        val sub = noteBox.query().build().subscribe().observer {
            trySend(searchHashtagsSnapshot(prefix))
        }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun observeById(id: Long): Flow<Note?> = callbackFlow {
        trySend(noteByIdSnapshot(id))
        // The whole note box is watched, so an edit to any note recomputes this one. An unknown id
        // emits null, and a later put with that id emits the note.
        val sub = noteBox.query().build().subscribe().observer {
            trySend(noteByIdSnapshot(id))
        }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override fun observeAttachments(noteId: Long): Flow<List<NoteAttachment>> = callbackFlow {
        // attachmentsByNoteId loads and groups every attachment row, and only this note's list is
        // kept. A note with no attachments emits an empty list.
        trySend(attachmentsByNoteId()[noteId] ?: emptyList())
        // The subscription covers only this note's attachment rows, so attachments added to or
        // removed from other notes do not re-emit.
        val query = attachmentBox.query()
            .equal(NoteAttachmentEntity_.noteId, noteId)
            .build()
        val sub = query.subscribe().observer {
            trySend(attachmentsByNoteId()[noteId] ?: emptyList())
        }
        awaitClose { sub.cancel() }
    }.flowOn(Dispatchers.Default)

    override suspend fun getAttachmentBytes(id: Long): ByteArray? {
        // An unknown id gives null. Otherwise the row's cipherVersion decides between the
        // plaintext column and decrypting the blob, which throws if the row is encrypted and no
        // cipher is set.
        val entity = attachmentBox.get(id) ?: return null
        return decryptAttachmentBytes(entity)
    }

    override suspend fun addAttachment(
        noteId: Long,
        bytes: ByteArray,
        mimeType: String,
        displayName: String
    ): Long {
        // Images get their EXIF rotation baked into the pixels so the
        // stored file displays upright on readers that ignore the tag.
        val storedBytes = if (mimeType.startsWith("image/")) {
            // Decoding, rotating and re-encoding run on the IO dispatcher. Non-image MIME types
            // skip this and keep the caller's array.
            withContext(Dispatchers.IO) { normalizeImageOrientation(bytes) }
        } else bytes
        val entity = NoteAttachmentEntity(
            noteId = noteId,
            // A rotated image was re-encoded as JPEG.
            mimeType = if (storedBytes === bytes) mimeType else "image/jpeg",
            displayName = displayName,
            createdAt = System.currentTimeMillis(),
            sizeBytes = storedBytes.size.toLong(),
            bytes = storedBytes
        )
        // Encryption moves the payload into bytesBlob before the put. The return value is the id
        // that ObjectBox assigned.
        return attachmentBox.put(applyAttachmentEncryption(entity))
    }

    /**
     * Rotate the image's pixels per its EXIF Orientation tag if the tag
     * indicates a non-upright rotation, re-encoding the result as JPEG.
     * Undecodable images and upright ones are returned unchanged.
     */
    fun normalizeImageOrientation(bytes: ByteArray): ByteArray {
        // decodeByteArray returns null for data it cannot decode, and the original array is then
        // returned untouched.
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        // A missing Orientation tag reads as ORIENTATION_NORMAL.
        val orientation = ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        // Only the three pure rotations map to an angle. Mirrored or transposed orientation values
        // fall to 0 and come back unchanged.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Returning the same instance here is what lets addAttachment keep the caller's MIME type.
        if (rotation == 0f) return bytes

        // A positive angle in postRotate turns the image clockwise. For example, ROTATE_90 on a
        // 400×300 image gives a 300×400 bitmap.
        val matrix = Matrix().apply { postRotate(rotation) }
        val rotated = Bitmap.createBitmap(
            src, 0, 0, src.width, src.height, matrix, true
        )
        // The source is recycled once the rotated copy exists, which frees its pixels before
        // compression.
        src.recycle()
        // Bitmap.compress writes no EXIF block, so readers that honour the tag do not rotate the
        // now upright pixels a second time.
        return ByteArrayOutputStream().use { out ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 92, out)
            rotated.recycle()
            out.toByteArray()
        }
    }

    override suspend fun removeAttachment(id: Long) {
        // ObjectBox treats removing an unknown id as a no-op, and the owning note row is not
        // touched.
        attachmentBox.remove(id)
    }

    override suspend fun upsert(note: Note): Note {
        val now = System.currentTimeMillis()
        // An id of 0 marks a new row: ObjectBox assigns the id on put, and both timestamps are set
        // to now. Existing notes keep createdAt, and only updatedAt moves.
        val toPersist = if (note.id == 0L) note.copy(createdAt = now, updatedAt = now).toEntity()
        else note.copy(updatedAt = now).toEntity()
        // toWritable mutates the fresh entity and clears its content when a cipher is present. For
        // that reason the row is re-read and decrypted below instead of returning that entity.
        val assignedId = noteBox.put(toWritable(toPersist))
        // The fallback returns the caller's note with the new id but with its original timestamps.
        return noteBox.get(assignedId)?.let { toReadable(it).toDomain() }
            ?: note.copy(id = assignedId)
    }

    override suspend fun delete(id: Long) {
        // This is a hard delete: the note row goes first, then its cross-refs and attachments,
        // found by noteId. Hashtag rows are kept; activeTagIds leaves unused ones out of tag
        // lists.
        noteBox.remove(id)
        val orphanXrefs = xrefBox.query().equal(NoteHashtagCrossRef_.noteId, id).build().find()
        if (orphanXrefs.isNotEmpty()) {
            // Spreading the ids into the vararg remove deletes them in one call.
            xrefBox.remove(*orphanXrefs.map { it.id }.toLongArray())
        }
        val orphanAttachments = attachmentBox.query().equal(NoteAttachmentEntity_.noteId, id).build().find()
        if (orphanAttachments.isNotEmpty()) {
            attachmentBox.remove(*orphanAttachments.map { it.id }.toLongArray())
        }
    }

    override suspend fun deleteAllTrashed() {
        // The ids are collected first, so the same set drives both the bulk note remove and the
        // per-note cleanup.
        val trashedIds = noteBox.query()
            .equal(NoteEntity_.isTrashed, true)
            .build()
            .find()
            .map { it.id }
            .toLongArray()
        if (trashedIds.isEmpty()) return
        noteBox.remove(*trashedIds)
        // The loop runs one cross-ref query and one attachment query per trashed note, so 3
        // trashed notes mean 6 queries.
        trashedIds.forEach { id ->
            val orphanXrefs = xrefBox.query().equal(NoteHashtagCrossRef_.noteId, id).build().find()
            if (orphanXrefs.isNotEmpty()) {
                xrefBox.remove(*orphanXrefs.map { it.id }.toLongArray())
            }
            val orphanAttachments = attachmentBox.query().equal(NoteAttachmentEntity_.noteId, id).build().find()
            if (orphanAttachments.isNotEmpty()) {
                attachmentBox.remove(*orphanAttachments.map { it.id }.toLongArray())
            }
        }
    }

    override suspend fun softDelete(id: Long) {
        // The entity is put back as it was read, without toWritable, so its stored content or
        // ciphertext and its updatedAt are kept as they are.
        val entity = noteBox.get(id) ?: return
        // Skipping the put for a note already in the trash avoids a write, and with it a
        // re-emission in every note-box observer.
        if (entity.isTrashed) return
        entity.isTrashed = true
        // Moving to trash also ends any lingering draft state.
        entity.isDraft = false
        noteBox.put(entity)
    }

    override suspend fun restore(id: Long) {
        // isDraft stays false, as softDelete left it, so a restored note shows up again among
        // active notes.
        val entity = noteBox.get(id) ?: return
        if (!entity.isTrashed) return
        entity.isTrashed = false
        noteBox.put(entity)
    }

    override suspend fun setFavorite(id: Long, isFavorite: Boolean) {
        val entity = noteBox.get(id) ?: return
        // An unchanged flag skips the write and the re-emission it would cause.
        if (entity.isFavorite == isFavorite) return
        entity.isFavorite = isFavorite
        noteBox.put(entity)
    }

    /**
     * Atomic note save + hashtag mutation. Wraps the note put and the
     * tag removes/adds inside a single ObjectBox transaction: if any
     * step throws, the DB rolls back and the caller gets the exception.
     */
    override suspend fun saveNoteWithHashtags(
        note: Note,
        hashtagsToAdd: Set<String>,
        hashtagsToRemove: Set<String>
    ): Note {
        // Timestamps are set outside the transaction, using the same new-versus-existing rule as
        // upsert.
        val now = System.currentTimeMillis()
        val toPersist = if (note.id == 0L) note.copy(createdAt = now, updatedAt = now).toEntity()
        else note.copy(updatedAt = now).toEntity()
        // callInTx returns the lambda's value and commits only if the lambda completes. Reads
        // inside it see the put made earlier in the same transaction.
        return boxStore.callInTx {
            val assignedId = noteBox.put(toWritable(toPersist))
            val saved = noteBox.get(assignedId)?.let { toReadable(it).toDomain() } ?: note.copy(id = assignedId)
            // Removals run before additions, so a tag present in both sets ends up attached.
            hashtagsToRemove.forEach { tag -> removeHashtagInternal(saved.id, tag) }
            hashtagsToAdd.forEach { tag -> addHashtagInternal(saved.id, tag) }
            // saved is read before the tag changes are made and is not re-read afterwards.
            saved
        }
    }

    override suspend fun addHashtag(noteId: Long, name: String) {
        // Called outside saveNoteWithHashtags, each put and remove commits on its own.
        addHashtagInternal(noteId, name)
    }

    override suspend fun removeHashtag(noteId: Long, name: String) {
        removeHashtagInternal(noteId, name)
    }

    private fun addHashtagInternal(noteId: Long, name: String) {
        val normalised = Hashtag.normalise(name)
        // The pattern is checked on the normalised name: a lowercase letter or digit first, then
        // up to 30 letters, digits, '.', '_' or '-', giving 1 to 31 characters. For example,
        // "_draft" fails and is skipped silently.
        if (!Regex("^[a-z0-9][a-z0-9._-]{0,30}$").matches(normalised)) return
        // The lookup ignores case, so an existing row whose name differs only in case is reused
        // rather than duplicated.
        var tag = tagBox.query().equal(HashtagEntity_.name, normalised, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst()
        if (tag == null) {
            tagBox.put(HashtagEntity(name = normalised))
            // The new tag is queried again to get the stored row with its id. If nothing is found,
            // the add stops.
            tag = tagBox.query().equal(HashtagEntity_.name, normalised, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst()
                ?: return
        }
        val existing = xrefBox.query()
            .equal(NoteHashtagCrossRef_.noteId, noteId)
            .equal(NoteHashtagCrossRef_.hashtagId, tag.id)
            .build()
            .findFirst()
        // A note gets at most one cross-ref per tag, so adding a tag that is already attached does
        // nothing.
        if (existing != null) return
        xrefBox.put(NoteHashtagCrossRef(noteId = noteId, hashtagId = tag.id))
    }

    private fun removeHashtagInternal(noteId: Long, name: String) {
        // An unknown tag or a missing link is a no-op. The tag row stays even after its last
        // cross-ref is removed.
        val normalised = Hashtag.normalise(name)
        val tag = tagBox.query()
            .equal(HashtagEntity_.name, normalised, QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .findFirst() ?: return
        val xref = xrefBox.query()
            .equal(NoteHashtagCrossRef_.noteId, noteId)
            .equal(NoteHashtagCrossRef_.hashtagId, tag.id)
            .build()
            .findFirst() ?: return
        xrefBox.remove(xref.id)
    }

    private fun hashtagsByNoteId(): Map<Long, List<String>> {
        // Builds a map from noteId to sorted tag names in one pass over all cross-refs, loading
        // each referenced tag once.
        val xrefs = xrefBox.all
        if (xrefs.isEmpty()) return emptyMap()
        val tagIds = xrefs.map { it.hashtagId }.toSet()
        // Tags that no longer resolve to a non-empty name are dropped.
        val tagById = tagIds
            .associateWith { tagBox.get(it)?.name ?: "" }
            .filterValues { it.isNotEmpty() }
        return xrefs
            .groupBy { it.noteId }
            .mapValues { (_, refs) ->
                refs.mapNotNull { tagById[it.hashtagId] }.sorted()
            }
    }

    private fun attachmentsByNoteId(): Map<Long, List<NoteAttachment>> {
        // Every snapshot and attachment flow re-reads the whole attachment box through this map.
        val all = attachmentBox.all
        if (all.isEmpty()) return emptyMap()
        // Each note's attachments are ordered oldest first by createdAt.
        return all
            .map { it.toDomain() }
            .groupBy { it.noteId }
            .mapValues { (_, rows) ->
                rows.sortedBy { it.createdAt }
            }
    }

    /**
     * Filters [entities] by trash / draft state, sorts them and maps them to
     * domain notes carrying their tags and attachment metadata. A null
     * [includeTrashed] keeps trashed and non-trashed notes alike.
     */
    private fun decorate(
        entities: List<NoteEntity>,
        includeTrashed: Boolean? = false,
        includeDrafts: Boolean = false
    ): List<Note> {
        // Both maps are built once per call and shared by all entities, instead of running queries
        // per note.
        val tags = hashtagsByNoteId()
        val attachments = attachmentsByNoteId()
        // Rows are filtered first, then sorted by updatedAt descending with id descending as the
        // tie-break. For example, (id 4, t=100), (id 7, t=100) and (id 2, t=200) come out as 2, 7,
        // 4.
        return entities
            .filter { (includeTrashed == null || it.isTrashed == includeTrashed) && (includeDrafts || !it.isDraft) }
            .sortedWith(compareByDescending<NoteEntity> { it.updatedAt }.thenByDescending { it.id })
            .map { e ->
                val base = withHealedListType(toReadable(e).toDomain())
                base.copy(hashtags = tags[e.id] ?: emptyList(), attachments = attachments[e.id] ?: emptyList())
            }
    }

    /** Plain-text notes whose content reads as a list get the inferred list type. */
    private fun withHealedListType(note: Note): Note {
        // Only TEXT notes are re-typed, and a null from inferListType leaves the note as it is.
        // The stored row is never updated.
        if (note.type == NoteType.TEXT) {
            val inferred = Note.inferListType(note.content)
            if (inferred != null) return note.copy(type = inferred)
        }
        return note
    }

    /**
     * With the default flags, only active notes are kept: no trashed notes and no drafts.
     */
    private fun snapshotAll(): List<Note> = decorate(noteBox.all)

    private fun snapshotAllIncludingTrashed(): List<Note> =
        decorate(noteBox.all, includeTrashed = null, includeDrafts = true)

    private fun snapshotSearch(query: String): List<Note> {
        // matchingNoteIds returns nothing for a blank query, so an empty search yields an empty
        // list rather than all notes.
        val allIds = matchingNoteIds(query, includeTrashed = false)
        if (allIds.isEmpty()) return emptyList()
        // Ids whose rows vanished between matching and loading are skipped.
        val entities = allIds.mapNotNull { noteBox.get(it) }
        return decorate(entities)
    }

    private fun snapshotFavorites(): List<Note> {
        // The query also returns trashed and draft favourites, and decorate drops them.
        val favEntities = noteBox.query()
            .equal(NoteEntity_.isFavorite, true)
            .build()
            .find()
        return decorate(favEntities)
    }

    private fun snapshotTrashed(): List<Note> {
        val trashedEntities = noteBox.query()
            .equal(NoteEntity_.isTrashed, true)
            .build()
            .find()
        // includeTrashed = true keeps trashed rows but still drops drafts. softDelete clears
        // isDraft, so notes it trashes qualify.
        return decorate(trashedEntities, includeTrashed = true)
    }

    private fun snapshotDrafts(): List<Note> {
        val draftEntities = noteBox.query()
            .equal(NoteEntity_.isDraft, true)
            .build()
            .find()
        // null together with includeDrafts = true keeps drafts whether or not they are trashed.
        return decorate(draftEntities, includeTrashed = null, includeDrafts = true)
    }

    private fun snapshotDraftsSearch(query: String): List<Note> {
        val q = query.trim()
        if (q.isEmpty()) return snapshotDrafts()
        // The set of draft ids is intersected with the content matches. Tag names are not searched
        // here.
        val draftIds = noteBox.query()
            .equal(NoteEntity_.isDraft, true)
            .build()
            .find()
            .mapTo(HashSet()) { it.id }
        // includeTrashed = false leaves trashed drafts out of search results, even though
        // snapshotDrafts lists them.
        val matches = contentMatchingNoteIds(q, includeTrashed = false, includeDrafts = true)
            .filter { it in draftIds }
        val entities = matches.mapNotNull { noteBox.get(it) }
        return decorate(entities, includeTrashed = null, includeDrafts = true)
    }

    private fun snapshotByColor(color: NoteColor): List<Note> {
        val colorEntities = noteBox.query()
            .equal(NoteEntity_.colorKey, color.storageKey.toLong())
            .build()
            .find()
        return decorate(colorEntities)
    }

    private fun snapshotByColorSearch(query: String, color: NoteColor): List<Note> {
        val q = query.trim()
        if (q.isEmpty()) return snapshotByColor(color)
        // Matching runs over all colours first, and the colour filter is applied afterwards to the
        // loaded rows.
        val allIds = matchingNoteIds(q, includeTrashed = false)
        if (allIds.isEmpty()) return emptyList()
        val entities = allIds.mapNotNull { noteBox.get(it) }
            .filter { it.colorKey == color.storageKey }
        return decorate(entities)
    }

    private fun snapshotUntagged(): List<Note> {
        val activeIds = activeNoteIds()
        // A note counts as tagged if any cross-ref points at it, including refs to tag rows that
        // no longer exist.
        val noteIdsWithTags = xrefBox.all.asSequence()
            .filter { it.noteId in activeIds }
            .mapTo(HashSet()) { it.noteId }
        val untaggedEntities = noteBox.all.filter { it.id in activeIds && it.id !in noteIdsWithTags }
        return decorate(untaggedEntities)
    }

    private fun snapshotFavoritesSearch(query: String): List<Note> {
        val q = query.trim()
        if (q.isEmpty()) return snapshotFavorites()
        val allIds = matchingNoteIds(q, includeTrashed = false)
        if (allIds.isEmpty()) return emptyList()
        val entities = allIds
            .mapNotNull { noteBox.get(it) }
            .filter { it.isFavorite }
        return decorate(entities)
    }

    private fun snapshotTrashSearch(query: String): List<Note> {
        val q = query.trim()
        if (q.isEmpty()) return snapshotTrashed()
        val allIds = matchingNoteIds(q, includeTrashed = true)
        if (allIds.isEmpty()) return emptyList()
        val entities = allIds.mapNotNull { noteBox.get(it) }
        return decorate(entities, includeTrashed = true)
    }

    private fun snapshotUntaggedSearch(query: String): List<Note> {
        val q = query.trim()
        if (q.isEmpty()) return snapshotUntagged()
        val activeIds = activeNoteIds()
        val noteIdsWithTags = xrefBox.all.asSequence()
            .filter { it.noteId in activeIds }
            .mapTo(HashSet()) { it.noteId }
        // Only content is matched here, not tag names.
        val contentMatches = contentMatchingNoteIds(q, includeTrashed = false)
        val matching = contentMatches
            .mapNotNull { noteBox.get(it) }
            .filter { it.id in activeIds && it.id !in noteIdsWithTags }
        return decorate(matching)
    }

    /**
     * Active notes carrying exactly the given tag, resolved via the tag id
     * and its cross-refs.
     */
    private fun snapshotForHashtag(name: String): List<Note> {
        val normalised = Hashtag.normalise(name)
        // The lookup ignores case, and findFirst takes one row if several names differ only in
        // case.
        val tag = tagBox.query()
            .equal(HashtagEntity_.name, normalised, QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .findFirst()
            ?: return emptyList()
        val xrefs = xrefBox.query()
            .equal(NoteHashtagCrossRef_.hashtagId, tag.id)
            .build()
            .find()
        val activeIds = activeNoteIds()
        val noteIds = xrefs
            .map { it.noteId }
            .filter { it in activeIds }
            .toSet()
        // The note box is read only when at least one active note carries the tag.
        if (noteIds.isEmpty()) return emptyList()
        val entities = noteIds.mapNotNull { noteBox.get(it) }
        return decorate(entities)
    }

    /**
     * Load a single note plus its tags and attachment metadata.
     */
    private fun noteByIdSnapshot(id: Long): Note? {
        // Unlike decorate, no trash or draft filter applies, so trashed notes and drafts are still
        // returned by id.
        val entity = noteBox.get(id) ?: return null
        // The full tag and attachment maps are built, and then only this note's entries are kept.
        val tags = hashtagsByNoteId()[id] ?: emptyList()
        val attachments = attachmentsByNoteId()[id] ?: emptyList()
        return withHealedListType(toReadable(entity).toDomain()).copy(
            hashtags = tags,
            attachments = attachments
        )
    }

    /**
     * Most-recently-used hashtags among active notes, aggregated in memory
     * over the cross-refs: latest note update and usage count per tag.
     */
    private fun hashtagUsageSnapshot(): List<HashtagUsage> {
        val activeIds = activeNoteIds()
        // Only cross-refs of active notes count, so trashing a note lowers the counts of its tags.
        val xrefs = xrefBox.all.filter { it.noteId in activeIds }
        if (xrefs.isEmpty()) return emptyList()
        val noteIds = xrefs.mapTo(HashSet(xrefs.size)) { it.noteId }
        val noteById = noteIds.mapNotNull { id -> noteBox.get(id)?.let { id to it } }.toMap()
        // Each tag id maps to a two-slot array: [0] holds the latest updatedAt among its notes,
        // and [1] holds the number of cross-refs.
        val aggregate = HashMap<Long, LongArray>(xrefs.size)
        for (x in xrefs) {
            val note = noteById[x.noteId] ?: continue
            val cur = aggregate[x.hashtagId]
            if (cur == null) {
                // For example, tag 5 on notes updated at 100 and 300 ends up as [300, 2].
                aggregate[x.hashtagId] = longArrayOf(note.updatedAt, 1)
            } else {
                if (note.updatedAt > cur[0]) cur[0] = note.updatedAt
                cur[1] += 1
            }
        }
        // Tag ids with no stored row are dropped in the mapNotNull below.
        val tagById = aggregate.keys.toList().mapNotNull { id -> tagBox.get(id)?.let { id to it } }.toMap()
        // The sort puts the most recent use first, then the higher note count, then the name
        // ascending.
        return aggregate.mapNotNull { (tagId, arr) ->
            val tag = tagById[tagId] ?: return@mapNotNull null
            HashtagUsage(name = tag.name, noteCount = arr[1].toInt(), lastUsedAt = arr[0])
        }.sortedWith(compareByDescending<HashtagUsage> { it.lastUsedAt }.thenByDescending { it.noteCount }.thenBy { it.name })
    }

    private fun allHashtagsSnapshot(): List<String> {
        val activeTagIds = activeTagIds()
        // Names come back in box order, and callers sort them. Tags used only by trashed notes, by
        // drafts or by no note are left out.
        return tagBox.all.filter { it.id in activeTagIds }.map { it.name }
    }

    private fun searchHashtagsSnapshot(prefix: String): List<String> {
        val p = prefix.trim()
        if (p.isEmpty()) return allHashtagsSnapshot().sorted()
        // Active tags with the prefix, most used first, then by name.
        val byPrefix = tagBox.query()
            .startsWith(HashtagEntity_.name, p.lowercase(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .find()
        val activeTagIds = activeTagIds()
        val activeByPrefix = byPrefix.filter { it.id in activeTagIds }
        val activeNoteIds = activeNoteIds()
        // Usage counts cross-refs of active notes. For example, prefix "wo" with "work" on 3 notes
        // and "world" on 1 gives work, then world.
        val usageById = xrefBox.all.asSequence()
            .filter { it.noteId in activeNoteIds }
            .groupingBy { it.hashtagId }
            .eachCount()
        return activeByPrefix
            .sortedWith(
                compareByDescending<HashtagEntity> { usageById[it.id] ?: 0 }
                    .thenBy { it.name }
            )
            .map { it.name }
    }

    /** Ids of notes that are neither trashed nor drafts. */
    private fun activeNoteIds(): Set<Long> =
        noteBox.all.filter { !it.isTrashed && !it.isDraft }.mapTo(HashSet()) { it.id }

    /** Ids of hashtags attached to at least one active note. */
    private fun activeTagIds(): Set<Long> {
        // Recomputed on every call, so each snapshot using it reads the whole note box.
        val activeIds = activeNoteIds()
        return xrefBox.all.asSequence()
            .filter { it.noteId in activeIds }
            .mapTo(HashSet()) { it.hashtagId }
    }

    private fun contentMatchingNoteIds(
        query: String,
        includeTrashed: Boolean = false,
        includeDrafts: Boolean = false
    ): List<Long> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // The branch follows the current cipher, not each row's cipherVersion. Without a cipher,
        // encrypted rows hold empty content and never match; with one, plaintext rows pass through
        // toReadable unchanged.
        val candidates = if (fieldCipher == null) {
            // Plaintext content can be matched by ObjectBox directly.
            noteBox.query()
                .contains(NoteEntity_.content, q, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .find()
        } else {
            // Encrypted content has to be decrypted and matched in memory.
            val needle = q.lowercase()
            // Every note is decrypted on each search, and again on each note-box change while a
            // search flow is collected.
            noteBox.all.filter { e ->
                toReadable(e).content.lowercase().contains(needle)
            }
        }
        // includeTrashed is compared exactly, so true returns only trashed notes.
        return candidates
            .filter { it.isTrashed == includeTrashed && (includeDrafts || !it.isDraft) }
            .map { it.id }
    }

    private fun matchingNoteIds(
        query: String,
        includeTrashed: Boolean
    ): Set<Long> {
        val q = query.trim()
        if (q.isEmpty()) return emptySet()
        // Content matches are merged with notes whose tag name equals the query exactly, ignoring
        // case, and duplicates are removed. For example, "work" finds a note containing "homework"
        // and a note tagged work.
        val contentMatches = contentMatchingNoteIds(q, includeTrashed)
        val tagMatches = tagBox.query()
            .equal(HashtagEntity_.name, q, QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .findFirst()
            ?.let { tag ->
                xrefBox.query()
                    .equal(NoteHashtagCrossRef_.hashtagId, tag.id)
                    .build()
                    .find()
                    .mapNotNull { xref -> noteBox.get(xref.noteId) }
                    .filter { it.isTrashed == includeTrashed && !it.isDraft }
                    .map { it.id }
            }.orEmpty()
        return (contentMatches + tagMatches).toSet()
    }

    private fun applyAttachmentEncryption(entity: NoteAttachmentEntity): NoteAttachmentEntity {
        val cipher = fieldCipher
        if (cipher == null) {
            // Without a cipher the payload stays in bytes and the blob is emptied.
            entity.cipherVersion = CIPHER_VERSION_PLAIN
            entity.bytesBlob = ByteArray(0)
        } else {
            // Encryption runs before bytes is cleared, so if it throws, the entity keeps its
            // payload and nothing is put.
            entity.bytesBlob = cipher.encryptBytes(entity.bytes)
            entity.bytes = ByteArray(0)
            entity.cipherVersion = CIPHER_VERSION_AES_GCM
        }
        return entity
    }

    private fun decryptAttachmentBytes(entity: NoteAttachmentEntity): ByteArray {
        // Any version other than AES-GCM is read as plaintext from bytes.
        if (entity.cipherVersion != CIPHER_VERSION_AES_GCM) return entity.bytes
        // Unlike toReadable, a missing cipher is an error here rather than a pass-through.
        val cipher = fieldCipher ?: error(
            "Encrypted attachment row ${entity.id} but no cipher configured"
        )
        return cipher.decryptBytes(entity.bytesBlob)
    }

    /**
     * Returns a copy of [entity] with `content` decrypted when required,
     * or the input unchanged when the row is plaintext, no cipher is
     * available or the ciphertext is empty.
     */
    private fun toReadable(entity: NoteEntity): NoteEntity {
        if (entity.cipherVersion != CIPHER_VERSION_AES_GCM) return entity
        // An encrypted row read without a cipher comes back with the empty content that toWritable
        // left, so it reads as an empty note.
        val cipher = fieldCipher ?: return entity
        if (entity.contentBlob.isEmpty()) return entity
        // copy leaves the passed entity untouched, and only the returned instance carries the
        // plaintext.
        return entity.copy(content = cipher.decryptString(entity.contentBlob))
    }

    /**
     * Prepares [entity] for persisting: with a cipher, `content` is moved
     * into the encrypted blob; without one, the blob is cleared and the row
     * is marked plaintext. The entity is modified in place.
     */
    private fun toWritable(entity: NoteEntity): NoteEntity {
        // Modifies and returns the same instance. Without a cipher the row is written as plaintext
        // with cipherVersion 0 and any earlier ciphertext in the blob is discarded.
        val cipher = fieldCipher ?: run {
            entity.cipherVersion = CIPHER_VERSION_PLAIN
            entity.contentBlob = ByteArray(0)
            return entity
        }
        // Encryption runs before content is cleared, so if it throws, the entity keeps its
        // plaintext and the exception reaches the caller before any put.
        entity.contentBlob = cipher.encryptString(entity.content)
        // The plaintext column is cleared so only the ciphertext is stored.
        entity.content = ""
        entity.cipherVersion = CIPHER_VERSION_AES_GCM
        return entity
    }
}
