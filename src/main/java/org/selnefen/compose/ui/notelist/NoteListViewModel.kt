package org.selnefen.compose.ui.notelist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.selnefen.compose.SelnefenApplication
import org.selnefen.compose.data.security.EncryptionVerifier
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteFilter
import org.selnefen.domain.repository.NoteRepository

/**
 * Backs the note list: keeps the current [NoteFilter] and search query, reads the matching
 * notes from the repository and carries the trash actions.
 */
class NoteListViewModel(
    private val repository: NoteRepository,
    encryptionVerifier: EncryptionVerifier,
) : ViewModel() {

    private val filter = MutableStateFlow<NoteFilter>(NoteFilter.Home)
    private val searchQuery = MutableStateFlow("")
    private val searchActive = MutableStateFlow(false)

    /**
     * A new filter or query drops the previous repository flow; the query only counts while the
     * search field is open.
     */
    val state: StateFlow<NoteListUiState> =
        combine(filter, searchQuery, searchActive) { f, q, active ->
            NoteListUiState(filter = f, searchQuery = q, isSearchActive = active)
        }.flatMapLatest { base ->
            notesFor(base.filter, if (base.isSearchActive) base.searchQuery.trim() else "")
                .map { base.copy(notes = it, isLoading = false) }
        }.combine(repository.observeHashtagsByRecentUse()) { s, tags ->
            s.copy(recentHashtags = tags)
        }.combine(encryptionVerifier.result) { s, verification ->
            s.copy(
                verifiedEncryptedNoteIds = verification?.verifiedNoteIds.orEmpty(),
                unverifiedEncryptedNoteCount = verification?.failedNoteIds?.size ?: 0,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NoteListUiState())

    /** Each filter reads its own observe/search pair; a blank query observes. */
    private fun notesFor(filter: NoteFilter, query: String): Flow<List<Note>> = when (filter) {
        NoteFilter.Home -> if (query.isEmpty()) repository.observeAll() else repository.search(query)
        NoteFilter.Favorites ->
            if (query.isEmpty()) repository.observeFavorites() else repository.searchFavorites(query)
        NoteFilter.Untagged ->
            if (query.isEmpty()) repository.observeUntagged() else repository.searchUntagged(query)
        NoteFilter.Drafts -> if (query.isEmpty()) repository.observeDrafts() else repository.searchDrafts(query)
        NoteFilter.Trash -> if (query.isEmpty()) repository.observeTrashed() else repository.searchTrashed(query)
        is NoteFilter.ByColor ->
            if (query.isEmpty()) repository.observeByColor(filter.color)
            else repository.searchByColor(query, filter.color)
        // Tags have no search counterpart, so the query narrows the tag's notes by content here.
        is NoteFilter.ByTag -> repository.observeNotesForHashtag(filter.hashtag)
            .map { notes -> notes.filter { it.content.contains(query, ignoreCase = true) } }
    }

    fun setFilter(value: NoteFilter) {
        filter.value = value
    }

    fun onSearchQueryChange(value: String) {
        searchQuery.value = value
    }

    /** Closing the search field clears its query. */
    fun setSearchActive(active: Boolean) {
        searchActive.value = active
        if (!active) searchQuery.value = ""
    }

    fun restore(id: Long) {
        viewModelScope.launch { repository.restore(id) }
    }

    /** Deletes a trashed note for good. */
    fun deleteForever(id: Long) {
        viewModelScope.launch { repository.delete(id) }
    }

    fun emptyTrash() {
        viewModelScope.launch { repository.deleteAllTrashed() }
    }

    companion object {
        /**
         * Factory for the list screen. [repository] replaces the container's note repository
         * when [org.selnefen.compose.SelnefenApp] was given one.
         */
        fun factory(repository: NoteRepository? = null): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The application must be an SelnefenApplication, or this cast throws.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as SelnefenApplication
                NoteListViewModel(
                    repository = repository ?: app.container.noteRepository,
                    encryptionVerifier = app.container.encryptionVerifier,
                )
            }
        }
    }
}
