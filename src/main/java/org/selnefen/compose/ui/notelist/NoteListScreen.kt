/*
 * Renders the note list for the current filter from NoteListViewModel state, collected with the
 * lifecycle, so each emission recomposes the screen. The top bar switches between the filter's
 * title and a search field. The body shows either one NoteCard per note or a centred empty
 * message. User actions go back either to the view model (search, restore, delete, empty trash) or
 * to the navigation lambdas the caller passes in. Only the empty-trash confirmation flag is held
 * locally.
 */
package org.selnefen.compose.ui.notelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.selnefen.compose.ui.theme.toComposeColor
import org.selnefen.compose.util.rememberRelativeTimestamp
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteFilter
import org.selnefen.domain.model.NoteType

/** Title shown in the top bar for [filter]. */
private fun filterName(filter: NoteFilter): String = when (filter) {
    // Fixed filters have fixed titles. ByTag puts a # before the tag, so the tag "work" reads
    // "#work", and ByColor uses the colour's label. The same name also fills the search
    // placeholder, as in "Search Favorites".
    NoteFilter.Home -> "All Notes"
    NoteFilter.Favorites -> "Favorites"
    NoteFilter.Untagged -> "Untagged"
    NoteFilter.Drafts -> "Drafts"
    NoteFilter.Trash -> "Trash"
    is NoteFilter.ByTag -> "#${filter.hashtag}"
    is NoteFilter.ByColor -> filter.color.label
}

/**
 * The note list: cards for the current filter, newest first, with search, a new-note button and,
 * in Trash, restore / delete-for-good / empty-trash actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteListScreen(
    viewModel: NoteListViewModel,
    onOpenNote: (Long) -> Unit,
    onNewNote: () -> Unit,
    onOpenDrawer: () -> Unit,
) {
    // Every read of state below comes from this one snapshot. Collection stops while the screen's
    // lifecycle is below STARTED, and a new value from the view model recomposes the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Computed once per composition and shared by the empty message, the empty-trash button and
    // each card's trash actions.
    val inTrash = state.filter == NoteFilter.Trash
    // Kept across recompositions by remember but not saved in instance state, so the dialog closes
    // if the activity is recreated.
    var confirmEmptyTrash by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, "Open drawer") }
                },
                title = {
                    if (state.isSearchActive) {
                        // The field shows state.searchQuery, so typed text appears only after
                        // onSearchQueryChange has stored it in the view model's state.
                        TextField(
                            value = state.searchQuery,
                            onValueChange = viewModel::onSearchQueryChange,
                            placeholder = { Text("Search ${filterName(state.filter)}") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text(filterName(state.filter))
                    }
                },
                actions = {
                    if (state.isSearchActive) {
                        // Toggling search only calls the view model; the title and this button
                        // swap once state.isSearchActive changes.
                        IconButton(onClick = { viewModel.setSearchActive(false) }) {
                            Icon(Icons.Filled.Close, "Close search")
                        }
                    } else {
                        IconButton(onClick = { viewModel.setSearchActive(true) }) {
                            Icon(Icons.Filled.Search, "Search")
                        }
                    }
                    if (inTrash && state.notes.isNotEmpty()) {
                        // Shown only in Trash when at least one note is listed. It only opens the
                        // dialog, and emptyTrash runs after the user confirms.
                        TextButton(onClick = { confirmEmptyTrash = true }) { Text("Empty trash") }
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewNote) { Icon(Icons.Filled.Add, "New note") }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The warning sits above either the list or the empty message, and it shows whenever
            // the count is positive.
            if (state.unverifiedEncryptedNoteCount > 0) {
                Text(
                    text = "${state.unverifiedEncryptedNoteCount} encrypted note(s) could not be verified",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            when {
                // noResults is tested first in the text below, so a search with no hits in Trash
                // reads "No results" rather than "Trash is empty".
                state.isEmpty || state.noResults -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(
                        text = when {
                            state.noResults -> "No results"
                            inTrash -> "Trash is empty"
                            state.filter == NoteFilter.Drafts -> "No drafts"
                            else -> "No notes yet — tap + to write one."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by note id keeps each card's item state with its note when the list
                    // changes order. The lock icon appears only for ids in
                    // verifiedEncryptedNoteIds.
                    items(state.notes, key = { it.id }) { note ->
                        NoteCard(
                            note = note,
                            encrypted = note.id in state.verifiedEncryptedNoteIds,
                            inTrash = inTrash,
                            onClick = { onOpenNote(note.id) },
                            onRestore = { viewModel.restore(note.id) },
                            onDeleteForever = { viewModel.deleteForever(note.id) },
                        )
                    }
                }
            }
        }
    }

    // Dismissing the dialog and pressing Cancel both only clear the flag. Confirming clears the
    // flag before calling emptyTrash, so the dialog closes at once.
    if (confirmEmptyTrash) {
        AlertDialog(
            onDismissRequest = { confirmEmptyTrash = false },
            title = { Text("Empty trash?") },
            text = { Text("All notes in the trash will be deleted for good.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmEmptyTrash = false
                    viewModel.emptyTrash()
                }) { Text("Delete all") }
            },
            dismissButton = {
                TextButton(onClick = { confirmEmptyTrash = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * One note's card. Its title, preview, colour, status icons, hashtags and relative time all come
 * from the note itself. Restore and delete-forever buttons appear only when inTrash is true.
 */
@Composable
private fun NoteCard(
    note: Note,
    encrypted: Boolean,
    inTrash: Boolean,
    onClick: () -> Unit,
    onRestore: () -> Unit,
    onDeleteForever: () -> Unit,
) {
    // List notes take their title and shopped items from the checklist; other notes split into
    // title line and body.
    val (rawTitle, preview) = if (note.type == NoteType.TASK_LIST || note.type == NoteType.SHOPPING_LIST) {
        // Task and shopping lists get their title and preview from cardPresentation, so the
        // preview reflects the checklist rather than raw serialized content.
        Note.cardPresentation(note.content, note.type)
    } else {
        // Other notes split into a title line and a body, and the body is shortened by
        // bodyPreview.
        Note.titleAndBody(note.content).let { (title, body) -> title to Note.bodyPreview(body) }
    }
    // An untitled draft is named after its kind.
    val title = if (note.isDraft && rawTitle == Note.UNTITLED) "${note.type.displayName} — (draft)" else rawTitle
    // Without a colour the card uses surfaceVariant. Otherwise the note colour at 35% alpha is
    // composited over that surface, which gives an opaque, muted tint that follows the theme's
    // surface.
    val surface = MaterialTheme.colorScheme.surfaceVariant
    val container = if (note.color == NoteColor.NONE) surface
    else toComposeColor(note.color).copy(alpha = 0.35f).compositeOver(surface)

    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = container),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight 1f the title takes the remaining width, so the status icons keep
                // their 16dp. A long title is cut to one line with an ellipsis.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Up to four icons, in the fixed order lock, image, voice note, favourite, each
                // shown only when its condition holds.
                if (encrypted) Icon(Icons.Filled.Lock, "Encrypted", Modifier.size(16.dp))
                if (note.firstImageAttachment != null) Icon(Icons.Filled.Image, "Has image", Modifier.size(16.dp))
                if (note.firstAudioAttachment != null) Icon(Icons.Filled.Mic, "Has voice note", Modifier.size(16.dp))
                if (note.isFavorite) Icon(Icons.Filled.Star, "Favorite", Modifier.size(16.dp))
            }
            // A blank preview is left out entirely rather than leaving an empty gap; otherwise it
            // is capped at three lines.
            if (preview.isNotBlank()) {
                Text(
                    text = preview,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (note.hashtags.isNotEmpty()) {
                // Tags are joined with spaces and each gets a # prefix, so ["a", "b"] reads "#a
                // #b".
                Text(
                    text = note.hashtags.joinToString(" ") { "#$it" },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The timestamp is based on updatedAt, not createdAt.
                Text(
                    text = rememberRelativeTimestamp(note.updatedAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // Only in Trash; tapping the card itself still opens the note through onClick.
                if (inTrash) {
                    IconButton(onClick = onRestore) { Icon(Icons.Filled.Restore, "Restore") }
                    IconButton(onClick = onDeleteForever) { Icon(Icons.Filled.DeleteForever, "Delete forever") }
                }
            }
        }
    }
}
