/*
 * Drives the note list screen through Compose semantics under Robolectric, using the phone-sized
 * screen set by the class's Config. Notes are seeded straight into the container's note repository
 * and reach the screen only through its observed data, so most checks poll with waitUntil instead
 * of asserting at once. Helpers open the drawer to pick a filter, find colour chips by their lack
 * of text, and open the search field only when none is showing. The tests cover ordering, search,
 * each drawer filter, the trash actions, and search combined with filters.
 */
package org.selnefen.compose.ui.notelist

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.selnefen.compose.AppTest
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor

/** A phone-sized screen, so the drawer's tag list has room below the filters. */
@Config(qualifiers = "w411dp-h891dp")
class NoteListTest : AppTest() {
    /**
     * A getter, so each use reads the container when it is called rather than when the test object
     * is built.
     */
    private val repository get() = container.noteRepository

    /**
     * Blocks until the repository has saved the note with both timestamps at 0, passing tags as
     * the hashtag set and an empty second set. It returns the repository's note so later checks
     * can use its id.
     */
    private fun seed(
        content: String,
        favorite: Boolean = false,
        color: NoteColor = NoteColor.NONE,
        tags: Set<String> = emptySet(),
        draft: Boolean = false,
        trashed: Boolean = false,
    ): Note = runBlocking {
        val note = repository.saveNoteWithHashtags(
            Note(content = content, createdAt = 0, updatedAt = 0, isFavorite = favorite, color = color, isDraft = draft),
            tags, emptySet(),
        )
        // Trashing is a second call on the saved id, so the returned value is the one from the
        // save, taken before the soft delete.
        if (trashed) repository.softDelete(note.id)
        note
    }

    /**
     * Polls for up to 5 seconds until "any node matches" equals present, so present = false waits
     * for a card to disappear. waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        app.waitUntil(5_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /** A note card: clickable, with the note's title among its texts. */
    private fun card(title: String) = hasText(title) and hasClickAction()

    /**
     * Checks only the titles it is given, so notes not named here may also be on screen.
     */
    private fun showsOnly(shown: String, vararg hidden: String) {
        waitFor(card(shown))
        hidden.forEach { waitFor(card(it), present = false) }
    }

    /**
     * onNode needs exactly one clickable match, so the matcher must pick out a single drawer
     * entry.
     */
    private fun openFilter(matcher: SemanticsMatcher) {
        app.onNodeWithContentDescription("Open drawer").performClick()
        app.onNode(matcher and hasClickAction()).performClick()
        app.waitForIdle()
    }

    private fun openFilter(label: String) = openFilter(hasText(label))

    /** Unselected colour chips carry no text; Blue is the first of the five. */
    private fun blueChip(): SemanticsMatcher {
        // Chips are clickable nodes that have no Text, ContentDescription or EditableText. This
        // runs before openFilter opens the drawer, so the lookup uses the tree as it is at that
        // moment.
        val chips = app.onAllNodes(
            SemanticsMatcher("colour chip") { node ->
                listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.EditableText)
                    .none { it in node.config }
            } and hasClickAction(),
        ).fetchSemanticsNodes()
        // The matcher compares node ids, so it holds the chip found above. first() runs inside the
        // lambda and throws only when the matcher is applied.
        return SemanticsMatcher("Blue chip") { it.id == chips.first().id }
    }

    private fun search(query: String) {
        // Taps Search only when no text field is in the unmerged tree. A second call while search
        // is open reuses the field and replaces its query.
        if (app.onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            app.onNodeWithContentDescription("Search").performClick()
        }
        app.waitUntil(5_000) { app.onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasSetTextAction(), useUnmergedTree = true).performTextReplacement(query)
    }

    @Test
    fun savedNotesShowNewestFirstAndSearchNarrowsThem() {
        // The empty-list message is checked before anything is seeded.
        waitFor(hasText("No notes yet — tap + to write one."))
        seed("Older note")
        seed("Newer note")
        waitFor(card("Older note"))
        waitFor(card("Newer note"))
        // A smaller top edge is higher on screen, so Newer above Older means the list shows the
        // newest note first.
        val top = { title: String -> app.onNode(card(title)).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Newer note") < top("Older note"))

        // The lowercase query still finds "Older note", so search is expected to ignore case.
        search("older")
        showsOnly("Older note", "Newer note")
        search("nothing like it")
        waitFor(hasText("No results"))
        // Closing search brings back the unfiltered list.
        app.onNodeWithContentDescription("Close search").performClick()
        waitFor(card("Newer note"))
    }

    @Test
    fun drawerFiltersShowTheirNotes() {
        seed("Plain note")
        seed("Fav note", favorite = true)
        seed("Blue note", color = NoteColor.BLUE)
        seed("Draft note", draft = true)
        seed("Tagged note", tags = setOf("trip"))
        seed("Trashed note", trashed = true)
        // Home shows plain notes and leaves out drafts and trashed notes.
        showsOnly("Plain note", "Draft note", "Trashed note")

        openFilter("Favorites")
        showsOnly("Fav note", "Plain note")
        openFilter(blueChip())
        showsOnly("Blue note", "Plain note")
        // Tapping the selected chip again goes back Home.
        openFilter(hasContentDescription("Blue filter selected"))
        showsOnly("Plain note", "Draft note")
        openFilter("Drafts")
        showsOnly("Draft note", "Plain note")
        openFilter("Untagged")
        showsOnly("Plain note", "Tagged note")
        openFilter("Trash")
        showsOnly("Trashed note", "Plain note")
        // The tag entry is matched by both its name and its count; "1 note" because only one
        // seeded note has the trip tag.
        openFilter(hasText("#trip") and hasText("1 note"))
        showsOnly("Tagged note", "Plain note")
        openFilter("All Notes")
        // All Notes includes favourites and trashed notes.
        showsOnly("Fav note", "Trashed note")
    }

    @Test
    fun trashRestoresDeletesForGoodAndEmptiesAfterConfirmation() {
        seed("Back again", trashed = true)
        val gone = seed("Gone for good", trashed = true)
        seed("Last one", trashed = true)
        openFilter("Trash")
        waitFor(card("Last one"))

        // hasAnyAncestor ties each button to its own card, since every trashed card has the same
        // buttons.
        app.onNode(hasContentDescription("Restore") and hasAnyAncestor(card("Back again"))).performClick()
        app.onNode(hasContentDescription("Delete forever") and hasAnyAncestor(card("Gone for good"))).performClick()
        showsOnly("Last one", "Back again", "Gone for good")
        // Reading the repository directly shows the note is removed from storage, not just hidden
        // from the list.
        assertTrue(runBlocking { repository.observeAllIncludingTrashed().first() }.none { it.id == gone.id })

        app.onNodeWithText("Empty trash").performClick()
        // Cancel must leave the trash as it was.
        app.onNodeWithText("Cancel").performClick()
        waitFor(card("Last one"))
        app.onNodeWithText("Empty trash").performClick()
        app.onNodeWithText("Delete all").performClick()
        waitFor(hasText("Trash is empty"))
        openFilter("All Notes")
        // The note restored earlier is back in the main list.
        waitFor(card("Back again"))
    }

    @Test
    fun searchKeepsToEachFiltersOwnNotes() {
        seed("shared plain")
        seed("shared fav", favorite = true)
        seed("shared blue", color = NoteColor.BLUE)
        seed("shared tagged", tags = setOf("trip"))
        seed("other tagged", tags = setOf("trip"))
        seed("shared trashed", trashed = true)
        waitFor(card("other tagged"))

        search("shared")
        // Home with the query keeps "shared plain" but hides the note without the word and the
        // trashed one.
        showsOnly("shared plain", "other tagged", "shared trashed")
        openFilter("Favorites")
        showsOnly("shared fav", "shared plain", "shared blue")
        openFilter(blueChip())
        showsOnly("shared blue", "shared plain", "shared fav")
        openFilter("Trash")
        showsOnly("shared trashed", "shared plain")
        // A hashtag filter has no repository search: the query narrows the tag's notes.
        openFilter(hasText("#trip") and hasText("2 notes"))
        showsOnly("shared tagged", "other tagged", "shared plain")
        // Outside Home, Trash and Drafts an empty list reads as no results, even without search.
        app.onNodeWithContentDescription("Close search").performClick()
        openFilter("Favorites")
        waitFor(card("shared fav"))
        // Unfavourites the only favourite through the repository; single() throws unless exactly
        // one favourite exists.
        runBlocking { repository.setFavorite(repository.observeFavorites().first().single().id, false) }
        waitFor(hasText("No results"))
        // The Home empty-state text must not appear in this filter.
        assertEquals(0, app.onAllNodes(hasText("No notes yet — tap + to write one.")).fetchSemanticsNodes().size)
    }
}
