/*
 * Holds the note list screen's state as one immutable value, whose two derived flags choose an
 * empty-state or no-results view; both stay false while loading.
 */
package org.selnefen.compose.ui.notelist

import org.selnefen.domain.model.HashtagUsage
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteFilter

data class NoteListUiState(
    val notes: List<Note> = emptyList(),
    val isLoading: Boolean = true,
    val searchQuery: String = "",
    val isSearchActive: Boolean = false,
    val filter: NoteFilter = NoteFilter.Home,
    val recentHashtags: List<HashtagUsage> = emptyList(),
    /** IDs of encrypted notes that have been verified. */
    val verifiedEncryptedNoteIds: Set<Long> = emptySet(),
    /** Count of encrypted notes that have not been verified. */
    val unverifiedEncryptedNoteCount: Int = 0,
) {
    /**
     * Counts as empty only under the Home, Trash or Drafts filter with no active search; any other
     * filter falls to noResults.
     */
    val isEmpty: Boolean get() = !isLoading && notes.isEmpty() && !isSearchActive
        && (filter == NoteFilter.Home || filter == NoteFilter.Trash || filter == NoteFilter.Drafts)
    /**
     * An empty loaded list is never both; for example, an empty Home search gives noResults true.
     */
    val noResults: Boolean get() = !isLoading && notes.isEmpty() && !isEmpty
}
