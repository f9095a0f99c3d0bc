package org.selnefen.compose.ui.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.selnefen.compose.SelnefenApplication
import org.selnefen.compose.share.LinkedShareComposer
import org.selnefen.domain.model.ChecklistItem
import org.selnefen.domain.model.Hashtag
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteAttachment
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType
import org.selnefen.domain.repository.NoteRepository

/**
 * Backs the note editor screen. Observes an existing note when [noteId] is
 * non-null and non-zero, persists changes on [save], and soft-deletes via
 * [delete].
 *
 * When [draftAutosave] is true (fresh note), settled edits are persisted as a
 * draft via [persistDraftNow]. An already-saved, non-draft note is only
 * written by [save].
 */
class NoteEditorViewModel(
    internal val repository: NoteRepository,
    private val noteId: Long?,
    /**
     * Optional plain text to seed the editor with when there's no
     * [noteId] (i.e. the user is composing a fresh note). Used by the
     * share entry: the shared string lands in the body.
     */
    initialSharedText: String? = null,
    /**
     * Optional list of images shared from another app. Seeded into
     * [NoteEditorUiState.pendingAttachments] /
     * [NoteEditorUiState.pendingAttachmentBytes] on construction for a
     * fresh note.
     */
    initialSharedImages: List<SharedImage> = emptyList(),
    /**
     * Optional subject that arrived with [initialSharedText]. Composed
     * together with it by [LinkedShareComposer]. Ignored when [noteId] is set.
     */
    initialSharedSubject: String? = null,
) : ViewModel() {

    // Seed content for the fresh-note branch.
    private val initialSeedContent: String = LinkedShareComposer.compose(
        subject = initialSharedSubject,
        text = initialSharedText,
    )

    internal val _state = MutableStateFlow(NoteEditorUiState())
    val state: StateFlow<NoteEditorUiState> = _state.asStateFlow()

    /**
     * Attachments stored on the row the note has now: [noteId], or the id that autosave or a
     * save gave a fresh note. Empty while a fresh note has no row.
     */
    private val attachmentsFlow: StateFlow<List<NoteAttachment>> =
        _state.map { it.existing?.id ?: noteId }
            .distinctUntilChanged()
            .flatMapLatest { id ->
                if (id != null && id != 0L) repository.observeAttachments(id) else flowOf(emptyList())
            }
            // Eagerly starts collecting at once and keeps collecting for the life of
            // viewModelScope.
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Baseline populated from the loaded note, so dirty checks can
    // tell "did the user change anything vs what's on disk". Initial
    // construction leaves the defaults; the note observer updates
    // these fields alongside state.existing.
    var initialContent: String = ""
        internal set
    var initialFavorite: Boolean = false
        internal set
    var initialColor: NoteColor = NoteColor.NONE
        internal set
    var initialHashtags: List<String> = emptyList()
        internal set
    var initialType: NoteType = NoteType.TEXT
        internal set

    // Tag-input channel feeding the suggestion query. Keeping it on the VM
    // (rather than in the screen) means it survives rotation.
    private val tagInputFlow = MutableStateFlow("")
    private val tagSuggestionsFlow = MutableStateFlow<List<String>>(emptyList())

    /**
     * Counter handing out negative `tempId`s for pending attachments;
     * decremented on each use.
     */
    private var nextPendingTempId = -System.currentTimeMillis()

    // Autosave only for fresh notes (noteId == null or 0).
    private val draftAutosave: Boolean = noteId == null || noteId == 0L

    init {
        // Draft autosave — write-through on settled edits. Light debounce to
        // absorb keystrokes without hammering the DB.
        viewModelScope.launch {
            // Only content, favourite and colour trigger a write. A change to hashtags or type
            // alone is stored with the next such change or by flushDraft. distinctUntilChanged
            // runs before debounce, so state changes that leave these three alone do not restart
            // the 400 ms wait.
            _state
                .map { Triple(it.content, it.isFavorite, it.color) }
                .distinctUntilChanged()
                .debounce(DRAFT_AUTOSAVE_DEBOUNCE_MS)
                .collect { persistDraftNow() }
        }

        // Reactive tag suggestions. `flatMapLatest` cancels an in-flight
        // query when a new input arrives so the UI always reflects the
        // freshest prefix.
        viewModelScope.launch {
            tagInputFlow
                .flatMapLatest { raw ->
                    val normalised = Hashtag.normalise(raw)
                    // Input that normalises to nothing yields no suggestions and skips the
                    // repository.
                    if (normalised.isEmpty()) {
                        flowOf(emptyList<String>())
                    } else {
                        // The tag set is read when the input changes. Adding a tag does not rerun
                        // the query until the input changes again.
                        val taken = _state.value.hashtags
                        repository.searchHashtags(normalised).map { found -> found - taken }
                    }
                }
                .collect(SuggestionsCollector(this@NoteEditorViewModel))
        }

        // Mirror the reactive attachments set into UI state.
        viewModelScope.launch {
            attachmentsFlow.collect { list ->
                _state.update { it.copy(attachments = list) }
            }
        }

        // An id of 0 is handled as a fresh note, the same as null.
        if (noteId != null && noteId != 0L) {
            viewModelScope.launch {
                // Every emission resets content, flags, list state and the baselines to what is
                // stored, except a stored draft's later ones.
                repository.observeById(noteId).collect { note ->
                    if (note == null) {
                        // If no stored note exists, loading stops and the default empty state
                        // stays.
                        _state.update { it.copy(isLoading = false) }
                        return@collect
                    }
                    // These echo the draft's autosave; applying them would drop what was typed
                    // after the write.
                    if (note.isDraft && !_state.value.isLoading) return@collect
                    // List notes carry their header + items parsed from content.
                    val (header, items) =
                        if (note.type == NoteType.TASK_LIST || note.type == NoteType.SHOPPING_LIST) {
                            // The second argument is true only for shopping lists.
                            Note.splitListContent(note.content, note.type == NoteType.SHOPPING_LIST)
                        } else {
                            "" to emptyList<ChecklistItem>()
                        }
                    _state.update { current ->
                        current.copy(
                            existing = note,
                            content = note.content,
                            isFavorite = note.isFavorite,
                            color = note.color,
                            hashtags = note.hashtags,
                            type = note.type,
                            listHeader = header,
                            items = items,
                            isLoading = false,
                        )
                    }
                    // Baselines are updated after state, so dirty checks compare against the
                    // latest stored values.
                    initialContent = note.content
                    initialFavorite = note.isFavorite
                    initialColor = note.color
                    initialHashtags = note.hashtags
                    initialType = note.type
                }
            }
        } else {
            // Fresh note: seed the composed share content and stage any
            // shared images as pending attachments. tempIds are negative
            // so they can never collide with persisted row ids.
            val (pendingList, pendingBytes) = if (initialSharedImages.isNotEmpty()) {
                val list = mutableListOf<PendingAttachment>()
                val map = mutableMapOf<Long, ByteArray>()
                for (img in initialSharedImages) {
                    // tempIds begin at minus the current time in milliseconds and go down by one
                    // per use, so they stay negative, below any row id. Starting at -1000, the
                    // first two ids are -1000 and -1001.
                    val tempId = nextPendingTempId--
                    list.add(
                        PendingAttachment(
                            tempId = tempId,
                            mimeType = img.mimeType,
                            displayName = img.displayName,
                            createdAt = System.currentTimeMillis(),
                            sizeBytes = img.bytes.size.toLong(),
                        )
                    )
                    // Bytes are keyed by the same tempId as their PendingAttachment, so both can
                    // be dropped together.
                    map[tempId] = img.bytes
                }
                list to map
            } else {
                emptyList<PendingAttachment>() to emptyMap<Long, ByteArray>()
            }
            val seed = NoteEditorUiState(
                existing = null,
                content = initialSeedContent,
                isFavorite = false,
                color = NoteColor.NONE,
                hashtags = emptyList(),
                isLoading = false,
                isSaving = false,
                pendingAttachments = pendingList,
                pendingAttachmentBytes = pendingBytes,
            )
            // initialType is not set here and keeps its TEXT default.
            _state.value = seed
            initialContent = seed.content
            initialFavorite = false
            initialColor = NoteColor.NONE
            initialHashtags = emptyList()
        }
    }

    /**
     * True when this editor is composing a fresh note or editing a note
     * that is still a parked draft.
     */
    fun isDraftFlow(): Boolean = draftAutosave || _state.value.isDraft

    // ──────────────────────────────────────────────────────────────────
    // Content + flags
    // ──────────────────────────────────────────────────────────────────

    fun onContentChange(newContent: String) {
        _state.update { it.copy(content = newContent) }
    }

    /** Toggle the note's favourite flag. */
    fun toggleFavorite() =
        _state.update { it.copy(isFavorite = !it.isFavorite) }

    /**
     * Set or clear the note's color. Pass [NoteColor.NONE] to clear.
     */
    fun setColor(color: NoteColor) =
        _state.update { it.copy(color = color) }

    // ──────────────────────────────────────────────────────────────────
    // Hashtag mutation
    // ──────────────────────────────────────────────────────────────────

    /**
     * Open the "Add Tag" bottom sheet. Resets the input buffer so the
     * sheet starts empty on every open.
     */
    fun openAddTagSheet() {
        // Clearing the flow as well as the state drops the suggestions, because empty input maps
        // to an empty list.
        tagInputFlow.value = ""
        _state.update { it.copy(showAddTagSheet = true, tagInput = "") }
    }

    /** Close the "Add Tag" bottom sheet without adding a tag. */
    fun closeAddTagSheet() {
        tagInputFlow.value = ""
        _state.update { it.copy(showAddTagSheet = false, tagInput = "") }
    }

    /**
     * Live-update the tag text-field buffer. Pushes the new value into
     * [tagInputFlow] for the suggestion query — see the init block's
     * `flatMapLatest` wire-up.
     */
    fun onTagInputChange(raw: String) {
        tagInputFlow.value = raw
        _state.update { it.copy(tagInput = raw) }
    }

    /**
     * Add [name] to the editor's tag set. Returns `true` if the tag
     * was accepted (added OR already present), `false` if the
     * normalised input was blank, malformed, or the cap of 5 tags
     * was reached.
     */
    fun addTag(name: String): Boolean {
        val normalised = Hashtag.normalise(name)
        if (normalised.isEmpty()) return false
        // The first character must be a lowercase letter or digit. Then up to 30 more of a-z, 0-9,
        // '.', '_' or '-', for 1 to 31 characters in all. "a.b" passes; "-ab" fails.
        val regex = Regex("^[a-z0-9][a-z0-9._-]{0,30}$")
        if (!regex.matches(normalised)) return false

        val current = _state.value
        // The duplicate check runs before the cap check, so re-adding a present tag succeeds even
        // at 5 tags.
        if (normalised in current.hashtags) return true
        if (current.hashtags.size >= 5) {
            _state.update { it.copy(message = "Maximum 5 tags reached.") }
            return false
        }
        // The list is kept sorted, so the same tags give the same list whatever order they were
        // added in.
        _state.update { it.copy(hashtags = (it.hashtags + normalised).sorted()) }
        return true
    }

    /** Remove [name] from the draft tag set (no-op if absent). */
    fun removeTag(name: String) {
        val normalised = Hashtag.normalise(name)
        // Normalised the same way as addTag, so the input matches the stored form.
        _state.update { it.copy(hashtags = it.hashtags.filterNot { t -> t == normalised }) }
    }

    // ──────────────────────────────────────────────────────────────────
    // List editing (Task list + Shopping list)
    // ──────────────────────────────────────────────────────────────────
    //
    // Every list mutation writes the serialized form back to
    // [NoteEditorUiState.content] in the same `_state.update`, so downstream
    // UI reacts to a single state change.

    /** Rebuild [items] with the element at [index] transformed; shared by the per-field list mutations. */
    private fun patched(
        items: List<ChecklistItem>,
        index: Int,
        transform: (ChecklistItem) -> ChecklistItem,
    ): List<ChecklistItem> =
        items.mapIndexed { i, item -> if (i == index) transform(item) else item }

    /**
     * Recompute the list content from [items] + [header] + current
     * [NoteEditorUiState.type] and return the updated state.
     */
    private fun withListEdits(
        state: NoteEditorUiState,
        header: String = state.listHeader,
        items: List<ChecklistItem>,
    ): NoteEditorUiState {
        val content = Note.serializeListContent(
            header = header,
            items = items,
            type = state.type,
        )
        return state.copy(
            content = content,
            listHeader = header,
            items = items,
        )
    }

    /**
     * Toggle between [NoteType.TEXT] and [target]. Switching into a list
     * type parses the current content into items (best-effort).
     */
    fun convertTo(target: NoteType) {
        _state.update { base ->
            // Toggle back to TEXT when the user picks the current type.
            val next = if (base.type == target) NoteType.TEXT else target
            // Picking the current type toggles back to TEXT. For a voice note, list rows are
            // flattened to text first.
            if (next == NoteType.VOICE_NOTE) {
                // Carry the body over (list content serialised as text) and
                // clear the list state.
                val carriedContent =
                    if (base.type == NoteType.TEXT || base.type == NoteType.VOICE_NOTE) {
                        base.content
                    } else {
                        Note.serializeListContent(base.listHeader, base.items, NoteType.TEXT)
                    }
                base.copy(
                    type = next,
                    content = carriedContent,
                    listHeader = "",
                    items = emptyList(),
                )
            } else if (next == NoteType.TEXT) {
                // Back to plain text: keep the content, clear the list state.
                base.copy(
                    type = NoteType.TEXT,
                    listHeader = "",
                    items = emptyList(),
                )
            } else {
                // Any list is turned back into text and parsed again, so the new list type reads
                // the content under its own rules.
                val carriedContent =
                    if (base.type == NoteType.TEXT || base.type == NoteType.VOICE_NOTE) {
                        base.content
                    } else {
                        Note.serializeListContent(base.listHeader, base.items, NoteType.TEXT)
                    }
                val (header, parsed) = Note.splitListContent(
                    content = carriedContent,
                    interpretCosts = next == NoteType.SHOPPING_LIST,
                )
                // At least one empty row is kept so the list editor always has a row to type into.
                val ensured = if (parsed.isEmpty()) listOf(ChecklistItem(text = "")) else parsed
                base.copy(
                    type = next,
                    listHeader = header,
                    items = ensured,
                    content = Note.serializeListContent(header, ensured, next),
                )
            }
        }
        // A second update reads the type the first one produced, so the message matches the mode
        // actually entered.
        _state.update { s ->
            val msg = when (s.type) {
                NoteType.TASK_LIST -> "Task list mode — first line stays the title."
                NoteType.SHOPPING_LIST -> "Shopping list mode — check an item once it's in your basket."
                NoteType.VOICE_NOTE -> "Voice note mode — record with the mic card above the text."
                else -> "Back to plain text."
            }
            s.copy(message = msg)
        }
    }

    fun onHeaderChange(value: String) {
        _state.update { s -> withListEdits(s, header = value, items = s.items) }
    }

    fun addListItem() {
        _state.update { s ->
            if (s.type == NoteType.TEXT) return@update s
            withListEdits(s, items = s.items + ChecklistItem(text = ""))
        }
    }

    /**
     * Insert a fresh empty row immediately *after* [index]. Used by the
     * "press Enter inside item N" flow to spawn the next row at the
     * cursor position instead of appending at the end of the list.
     */
    fun addListItemAfter(index: Int) {
        _state.update { s ->
            if (s.type == NoteType.TEXT || index !in s.items.indices) return@update s
            val next = s.items.toMutableList().apply {
                add(index + 1, ChecklistItem(text = ""))
            }
            withListEdits(s, items = next)
        }
    }

    /**
     * Remove the row at [index]. No-op when [index] is out of range.
     */
    fun removeListItem(index: Int) {
        _state.update { s ->
            if (index !in s.items.indices) return@update s
            withListEdits(s, items = s.items.filterIndexed { i, _ -> i != index })
        }
    }

    fun setItemChecked(index: Int, checked: Boolean) {
        _state.update { s ->
            if (index !in s.items.indices) return@update s
            withListEdits(s, items = patched(s.items, index) { it.copy(checked = checked) })
        }
    }

    fun setItemText(index: Int, text: String) {
        _state.update { s ->
            if (index !in s.items.indices) return@update s
            withListEdits(s, items = patched(s.items, index) { it.copy(text = text) })
        }
    }

    /**
     * Set the cost for the row at [index], normalised via
     * [Note.normalisePriceInput].
     */
    fun setItemCost(index: Int, rawCost: String) {
        // Normalising outside update keeps the lambda cheap. MutableStateFlow.update may run it
        // more than once under contention.
        val sanitized = Note.normalisePriceInput(rawCost)
        _state.update { s ->
            if (index !in s.items.indices) return@update s
            withListEdits(s, items = patched(s.items, index) { it.copy(cost = sanitized) })
        }
    }

    /** Set the quantity for shopping-list item at [index]. */
    fun setItemQuantity(index: Int, rawQty: String) {
        val stored = Note.normaliseQuantity(rawQty)
        _state.update { s ->
            if (index !in s.items.indices) return@update s
            withListEdits(s, items = patched(s.items, index) { it.copy(quantity = stored) })
        }
    }

    fun consumeSnackbar() = _state.update { it.copy(message = null) }

    // ──────────────────────────────────────────────────────────────────
    // Attachments
    // ──────────────────────────────────────────────────────────────────

    /**
     * Add a freshly-picked file as an attachment. For an existing note
     * with a real id, attaches immediately. For a fresh note, stashes the
     * bytes in the in-memory pending list until the note is saved.
     */
    fun importAttachmentBytes(bytes: ByteArray, mimeType: String, displayName: String) {
        viewModelScope.launch {
            // The id is read when the coroutine runs. A fresh note that autosave has already
            // stored has a real id and imports straight into that row.
            val existingId = _state.value.existing?.id
            if (existingId != null && existingId > 0L) {
                withContext(Dispatchers.IO) {
                    repository.addAttachment(
                        noteId = existingId,
                        bytes = bytes,
                        mimeType = mimeType,
                        displayName = displayName,
                    )
                }
            } else {
                // Fresh note branch — hold in memory until save claims it.
                val tempId = nextPendingTempId--
                val pending = PendingAttachment(
                    tempId = tempId,
                    mimeType = mimeType,
                    displayName = displayName,
                    createdAt = System.currentTimeMillis(),
                    sizeBytes = bytes.size.toLong(),
                )
                _state.update { s ->
                    s.copy(
                        pendingAttachments = s.pendingAttachments + pending,
                        pendingAttachmentBytes = s.pendingAttachmentBytes + (tempId to bytes),
                    )
                }
            }
        }
    }

    /**
     * Remove a pending attachment that hadn't been persisted yet.
     * Pure in-memory drop. No-op if [tempId] isn't in the set.
     */
    fun removePendingAttachment(tempId: Long) {
        _state.update { s ->
            s.copy(
                pendingAttachments = s.pendingAttachments.filterNot { it.tempId == tempId },
                pendingAttachmentBytes = s.pendingAttachmentBytes.toMutableMap().also {
                    // The map is copied, never edited in place, so the previous state's map stays
                    // unchanged.
                    it.remove(tempId)
                },
            )
        }
    }

    /**
     * Delete an already-persisted attachment. Pending (in-memory) rows
     * use [removePendingAttachment] instead.
     */
    fun deletePersistedAttachment(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.removeAttachment(id)
            }
        }
    }

    /**
     * Attach a finished voice recording, replacing any earlier audio
     * attachment. Recordings under 2048 bytes are rejected with a message.
     */
    fun setVoiceRecording(bytes: ByteArray, mimeType: String = "audio/ogg") {
        // Recordings under 2048 bytes are rejected before any existing audio is removed.
        if (bytes.size < 2048) {
            _state.update { it.copy(message = "Recording too short — try again.") }
            return
        }
        viewModelScope.launch {
            // A voice note holds only the newest recording: drop any audio
            // staged or persisted for this editor session.
            _state.value.pendingAttachments
                .filter { it.mimeType.startsWith("audio/") }
                .forEach { removePendingAttachment(it.tempId) }
            // The stale list is taken before the new recording is imported, so the new one is
            // never deleted with the old.
            val stale = _state.value.attachments.filter { it.mimeType.startsWith("audio/") }
            if (stale.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    stale.forEach { att -> repository.removeAttachment(att.id) }
                }
            }
            // Locale.US keeps the stamp in ASCII digits whatever the device locale is.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // Any type other than audio/mp4 is named .opus, including the audio/ogg default.
            val ext = if (mimeType == "audio/mp4") "m4a" else "opus"
            // This starts its own coroutine and chooses the persisted or pending path at that
            // moment.
            importAttachmentBytes(bytes, mimeType, "Voice_$stamp.$ext")
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Full-screen viewer
    // ──────────────────────────────────────────────────────────────────

    /** Bind the full-screen viewer to [viewerId]. */
    fun openFullScreen(viewerId: ViewerAttachmentId) =
        _state.update { it.copy(fullScreenViewer = viewerId) }

    /** Dismiss the full-screen viewer. */
    fun closeFullScreen() =
        _state.update { it.copy(fullScreenViewer = null) }

    /**
     * Persist the current state as a draft. Called by the draft-autosave
     * collector on every settled change, and by [flushDraft]. Does NOT flip
     * [NoteEditorUiState.isSaving] or call back to the screen.
     *
     * Only ever writes a draft: an already-saved note (`existing` present and
     * `isDraft == false`) is left to [save] / [delete]. Skips while loading or
     * saving, while a previous write is in flight, and for blank content.
     */
    internal suspend fun persistDraftNow() {
        val s = _state.value
        // While save is running, autosave stands aside so a draft write cannot race the real save.
        if (s.isLoading || s.isSaving) return
        // Reentrancy guard: drop an overlapping write and let the next
        // settled emission re-run.
        if (draftPersistInProgress) return
        val loaded = s.existing
        if (loaded != null && !loaded.isDraft) return
        // This gate keeps autosave to fresh notes and stored drafts. An opened note that is
        // already saved and not a draft is written only by save.
        if (!draftAutosave && !(loaded != null && loaded.isDraft)) return
        // Blank content is never stored, so a fresh note left empty creates no row.
        if (s.content.isBlank()) return
        // The flag is set only after every early return and cleared in finally, so a throwing save
        // cannot block autosave for good. A plain var is enough because both callers run in
        // viewModelScope, which runs on the main thread.
        draftPersistInProgress = true
        try {
            val timestamp = System.currentTimeMillis()
            // An existing draft is copied, keeping its id and createdAt. A fresh note gets
            // createdAt equal to updatedAt.
            val base = loaded?.copy(
                content = s.content,
                isFavorite = s.isFavorite,
                color = s.color,
                isDraft = true,
                type = s.type,
            ) ?: Note(
                content = s.content,
                createdAt = timestamp,
                updatedAt = timestamp,
                isFavorite = s.isFavorite,
                color = s.color,
                isDraft = true,
                type = s.type,
            )
            // Tag changes are sent as a set difference. With previous {a, b} and wanted {b, c},
            // add is {c} and remove is {a}.
            val previous = loaded?.hashtags.orEmpty().toSet()
            val wanted = s.hashtags.toSet()
            val saved = repository.saveNoteWithHashtags(
                note = base,
                hashtagsToAdd = wanted - previous,
                hashtagsToRemove = previous - wanted,
            )
            // Storing the saved note as `existing` makes the next run copy it, keeping its id,
            // instead of building a new Note, so a fresh note gets one draft row rather than a new
            // row per settled edit. Setting hashtags to what was just sent keeps the next
            // add/remove diff correct.
            _state.update { cur ->
                cur.copy(existing = saved.copy(hashtags = s.hashtags, isDraft = true))
            }
        } finally {
            draftPersistInProgress = false
        }
    }

    // In-flight guard for [persistDraftNow], so two overlapping upserts for
    // the same draft can't interleave.
    private var draftPersistInProgress = false

    /**
     * Flush side-effects on closing the editor. Persists the current state as a
     * draft when there is content. Distinct from [save] in that it doesn't:
     *   - flip `isSaving`
     *   - invoke `onDone()`, so there's no navigation signal
     *   - prompt the user
     */
    fun flushDraft() {
        viewModelScope.launch {
            persistDraftNow()
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Save / Delete
    // ──────────────────────────────────────────────────────────────────

    fun save(onDone: () -> Unit) {
        val s = _state.value
        // The snapshot taken here is what gets saved. Edits made after the tap are not in this
        // save.
        if (!s.canSave) return

        // isSaving is set before launching, which also stops autosave from writing during the
        // save.
        _state.update { it.copy(isSaving = true) }

        viewModelScope.launch {
            saveNoteWithAttachments(this@NoteEditorViewModel, s, onDone)
        }
    }

    fun delete(onDone: () -> Unit) {
        // Nothing to delete until the note has loaded.
        val note = _state.value.existing ?: return
        // A stored draft, including one made by autosave, can be deleted too.
        val id = note.id
        _state.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            repository.softDelete(id)
            _state.update { it.copy(isDeleted = true, isSaving = false) }
            onDone()
        }
    }

    companion object {
        /** Debounce for the draft-save channel. */
        const val DRAFT_AUTOSAVE_DEBOUNCE_MS = 400L

        /**
         * Factory for the `viewModel { }` binding.
         *
         * [initialSharedText], [initialSharedImages] and [initialSharedSubject]
         * are only used when [noteId] is null or 0 (fresh-note flow).
         */
        fun factory(
            noteId: Long?,
            initialSharedText: String? = null,
            initialSharedImages: List<SharedImage> = emptyList(),
            initialSharedSubject: String? = null,
        ): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // The application must be an SelnefenApplication, or this cast throws.
                    val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                        as SelnefenApplication
                    NoteEditorViewModel(
                        repository = app.container.noteRepository,
                        noteId = noteId,
                        initialSharedText = initialSharedText,
                        initialSharedImages = initialSharedImages,
                        initialSharedSubject = initialSharedSubject,
                    )
                }
            }
    }
}
