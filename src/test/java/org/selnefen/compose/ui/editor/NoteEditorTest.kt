/*
 * Drives the note editor through the running app's Compose UI under Robolectric and checks what
 * reaches the note repository. Helpers seed notes straight into the repository and find controls
 * by content description, placeholder or text. Because saves and screen updates finish
 * asynchronously, tests poll the store or the semantics tree for up to five seconds. Some results
 * cannot come from the UI, such as a voice take, a picked document or a camera photo. These are
 * fed in through the activity shadow, or through reflection into the navigation library's view
 * models. The tests cover drafts, autosave, list modes, tags, trash, attachments, auto-lock and
 * the discard prompt.
 */
package org.selnefen.compose.ui.editor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import org.selnefen.compose.AppTest
import org.selnefen.compose.data.settings.AutoLockTimeout
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteType
import org.selnefen.domain.repository.NoteRepository

/** A phone-sized screen, so the list rows stay above the bottom bar. */
@Config(qualifiers = "w411dp-h891dp")
class NoteEditorTest : AppTest() {
    /**
     * A getter, so the container's repository is looked up on every use rather than once at
     * construction.
     */
    private val repository get() = container.noteRepository

    /**
     * Writes straight to the repository with both timestamps at 0 and an empty second set. It
     * returns the saved note, whose id later checks use.
     */
    private fun seed(content: String, tags: Set<String> = emptySet(), draft: Boolean = false): Note = runBlocking {
        repository.saveNoteWithHashtags(Note(content = content, createdAt = 0, updatedAt = 0, isDraft = draft), tags, emptySet())
    }

    /**
     * Runs a repository read on the test thread and blocks until it returns.
     */
    private fun <T> stored(read: suspend NoteRepository.() -> T): T = runBlocking { repository.read() }

    /**
     * Repeats the read until it returns true, and fails after 5 000 ms.
     */
    private fun waitStored(check: suspend NoteRepository.() -> Boolean) = app.waitUntil(5_000) { stored(check) }

    /** Attachments as the notes carry them (observeAttachments is left to the editor). */
    private fun attachmentsOf(id: Long) = stored { observeAllIncludingTrashed().first() }.single { it.id == id }.attachments

    /**
     * Polls until a matching node exists. With present set to false, it polls until none does.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        app.waitUntil(5_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /** A note card on the list (the editor's text field has a click action too). */
    private fun card(title: String) = hasText(title) and hasClickAction() and !hasSetTextAction()

    /**
     * Fields are found by their placeholder, so each call matches whichever field still shows that
     * placeholder.
     */
    private fun field(placeholder: String) = app.onNode(hasSetTextAction() and hasText(placeholder))

    private fun click(description: String) = app.onNodeWithContentDescription(description).performClick()

    /**
     * Waits for the card, clicks it, then waits for the Save button, which marks the editor as
     * open.
     */
    private fun open(title: String) {
        waitFor(card(title))
        app.onNode(card(title)).performClick()
        waitFor(hasContentDescription("Save"))
    }

    private fun newNote() {
        click("New note")
        waitFor(hasContentDescription("Save"))
    }

    /** Answers the document picker that "Attach" starts. */
    private fun attach(name: String) {
        // Registers the provider and the file's bytes first, so the Uri can be read once the
        // picker answers.
        val uri = pickedFile(app.activity, name, "hello".toByteArray())
        click("Attach")
        val shadow = shadowOf(app.activity)
        // Answers the exact intent the Attach click started, so the activity's result callback
        // receives the picked Uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The open editor's view model, from the navigation entry that holds it. */
    private fun editorModel(): NoteEditorViewModel {
        // Gathers the activity's view models and picks the navigation library's holder by its
        // class name.
        val navModel = app.activity.viewModelStore.let { s -> s.keys().mapNotNull { s[it] } }
            .single { it.javaClass.simpleName == "NavControllerViewModel" }
        // The private viewModelStores map holds one store per navigation entry. single() fails
        // unless exactly one NoteEditorViewModel exists among them.
        val field = navModel.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }
        return (field.get(navModel) as Map<*, *>).values.filterIsInstance<ViewModelStore>()
            .flatMap { s -> s.keys().mapNotNull { s[it] } }.filterIsInstance<NoteEditorViewModel>().single()
    }

    /** A finished take as VoiceNoteSection hands it on; Robolectric cannot record one. */
    private fun recordVoice(size: Int) {
        val viewModel = editorModel()
        // Runs on the UI thread and passes a zero-filled array of the given size with the
        // audio/ogg type.
        app.runOnUiThread { SetVoiceRecordingRef(viewModel)(ByteArray(size), "audio/ogg") }
    }

    @Test
    fun newNoteTypedAndSavedShowsOnHome() {
        newNote()
        app.onNode(hasSetTextAction()).performTextInput("Buy milk")
        click("Save")
        waitFor(card("Buy milk"))
        // Exactly one stored note with this text is expected, and it must not be a draft.
        assertEquals(listOf(false), stored { observeAll().first() }.filter { it.content == "Buy milk" }.map { it.isDraft })
    }

    @Test
    fun unsavedNewNoteIsADraftUntilSaved() {
        newNote()
        app.onNode(hasSetTextAction()).performTextInput("Draft idea")
        click("Back")
        // Leaving without saving keeps the text only as a draft: drafts list it, and the
        // saved-notes query does not.
        waitStored { observeDrafts().first().any { it.content == "Draft idea" } }
        assertTrue(stored { observeAll().first() }.none { it.content == "Draft idea" })

        click("Open drawer")
        app.onNode(hasText("Drafts") and hasClickAction()).performClick()
        open("Draft idea")
        app.onNode(hasText("Draft idea") and !hasSetTextAction()).assertExists() // the top bar's title
        click("Save")
        // Saving turns the draft into a note rather than copying it. It leaves the drafts, and
        // exactly one saved copy exists.
        waitStored {
            observeDrafts().first().none { it.content == "Draft idea" } &&
                observeAll().first().count { it.content == "Draft idea" } == 1
        }
    }

    @Test
    fun editSavesFavouriteColourAndTags() {
        // This other note makes "travel" an existing tag, so typing "tra" can suggest it.
        seed("Other", tags = setOf("travel"))
        val note = seed("Trip plan", tags = setOf("old"))
        open("Trip plan")
        click("Favorite")
        click("Blue colour")
        click("Remove #old")
        click("Add tag")
        field("Tag name").performTextInput("tra")
        // The drawer, composed off screen, lists "#travel" with its note count too.
        val suggestion = hasText("#travel") and !hasText("1 note")
        waitFor(suggestion)
        app.onNode(suggestion).performClick()
        click("Add tag")
        // "#Summer" is typed with a hash and a capital letter. The offer is expected as lowercase
        // "#summer" with the hash shown once.
        field("Tag name").performTextInput("#Summer")
        app.onNodeWithText("+ Create #summer").performClick()
        click("Save")
        waitFor(card("Trip plan"))
        waitStored {
            observeById(note.id).first()!!.let {
                // "old" is gone and the tags come back sorted, so "summer" precedes "travel".
                it.isFavorite && it.color == NoteColor.BLUE && it.hashtags == listOf("summer", "travel")
            }
        }
    }

    @Test
    fun taskAndShoppingListsAreBuiltTickedPricedAndTotalled() {
        newNote()
        click("Task list")
        field("Title").performTextInput("Chores")
        field("Item").performTextInput("Dishes")
        app.onNodeWithText("Add item").performClick()
        field("Item").performTextInput("Laundry")
        // Enter in a row inserts the new row right after it.
        app.onNode(hasSetTextAction() and hasText("Dishes")).performImeAction()
        field("Item").performTextInput("Sweep")
        // The rows now read Dishes, Sweep, Laundry, so index 2 removes Laundry.
        app.onAllNodes(hasContentDescription("Remove item"))[2].performClick()
        // Ticks the first row, Dishes.
        app.onAllNodes(isToggleable())[0].performClick()
        app.onAllNodes(isToggleable())[0].assertIsOn()
        // Back to text: the rows become the body.
        click("Task list")
        app.onNode(hasSetTextAction()).assert(hasText("Sweep", substring = true))
        click("Save")
        waitStored { observeAll().first().any { "Sweep" in it.content } }
        val text = stored { observeAll().first() }.single { "Sweep" in it.content }
        // Switching back to text leaves a TEXT note. Dishes is still before Sweep, and Laundry is
        // gone.
        assertEquals(NoteType.TEXT, text.type)
        assertTrue(text.content.indexOf("Dishes") in 0 until text.content.indexOf("Sweep"))
        assertTrue(text.content, "Laundry" !in text.content)

        newNote()
        click("Shopping list")
        field("Title").performTextInput("Groceries")
        field("Item").performTextInput("Milk")
        // Picks ×3 for Milk through the control that first shows ×1.
        app.onNodeWithText("×1").performClick()
        app.onNodeWithText("×3").performClick()
        // Prices are typed in cents, so 120 means 1.20 each.
        field("¢").performTextInput("120")
        app.onNodeWithText("Add item").performClick()
        field("Item").performTextInput("Bread")
        field("¢").performTextInput("250")
        app.onAllNodes(isToggleable())[0].performClick()
        // Only the ticked Milk row counts: 3 × 1.20 = 3.60, and Bread's 2.50 is left out.
        waitFor(hasText("Total: $3.60"))
        app.onAllNodes(isToggleable())[1].performClick()
        // Ticking Bread adds its 2.50, giving 3.60 + 2.50 = 6.10.
        waitFor(hasText("Total: $6.10"))
        click("Save")
        waitStored { observeAll().first().any { "Bread" in it.content } }
        val shopping = stored { observeAll().first() }.single { "Bread" in it.content }
        assertEquals(NoteType.SHOPPING_LIST, shopping.type)
        // Rows are stored with quantity then price in braces. Bread's quantity of 1 is expected to
        // be left out, giving "Bread {2.50}".
        assertTrue(shopping.content, "Milk {3 1.20}" in shopping.content && "Bread {2.50}" in shopping.content)
    }

    @Test
    fun deleteFromEditorMovesNoteToTrash() {
        seed("Old note")
        open("Old note")
        click("More options")
        app.onNodeWithText("Delete").performClick()
        // The card leaves the home list, but the note stays stored with isTrashed set.
        waitFor(card("Old note"), present = false)
        assertEquals(listOf(true), stored { observeAllIncludingTrashed().first() }.filter { it.content == "Old note" }.map { it.isTrashed })
    }

    @Test
    fun attachmentAndVoiceTakeOfASavedNoteAreStoredAtOnce() {
        val note = seed("With files")
        open("With files")
        attach("report.txt")
        // The note is already saved, so the attachment is stored without pressing Save.
        waitStored { attachmentsOf(note.id).singleOrNull()?.displayName == "report.txt" }
        // Opens the viewer and closes it again before removing the file.
        app.onNodeWithText("report.txt").performClick()
        click("Close viewer")
        click("Remove report.txt")
        waitStored { attachmentsOf(note.id).isEmpty() }

        click("Voice note")
        // Waits for the voice section's prompt before handing it a take.
        waitFor(hasText("Tap to record a voice note"))
        recordVoice(4096)
        waitStored { attachmentsOf(note.id).singleOrNull()?.mimeType == "audio/ogg" }
        // A stored take is listed under a name starting with "Voice_".
        waitFor(hasText("Voice_", substring = true))
        click("Delete voice note")
        waitStored { attachmentsOf(note.id).isEmpty() }
        waitFor(hasText("Tap to record a voice note"))
    }

    @Test
    fun attachmentsAndVoiceTakeOfANewNoteWaitForTheSave() {
        // Drafts and trashed notes included: nothing may be stored before the save.
        val known = stored { observeAllIncludingTrashed().first() }.map { it.id }.toSet()
        // Re-reads the store on every call and keeps only notes absent before the test.
        val added = { stored { observeAllIncludingTrashed().first() }.filter { it.id !in known } }
        newNote()
        click("Voice note")
        recordVoice(100)
        // A 100-byte take is rejected with a message. The 4096-byte take after it is accepted.
        waitFor(hasText("Recording too short — try again."))
        recordVoice(4096)
        waitFor(hasText("Voice_", substring = true))
        attach("report.txt")
        waitFor(hasText("report.txt"))
        // Before Save, nothing new exists, not even a draft.
        assertTrue(added().isEmpty())
        click("Save")
        // The note is written first, then its attachments.
        app.waitUntil(5_000) { added().singleOrNull()?.attachments?.size == 2 }
        assertEquals(
            listOf("audio/ogg", "report.txt"),
            added().single().attachments.map { if (it.isAudio) it.mimeType else it.displayName }.sorted(),
        )
    }

    @Test
    fun typingWhileAutosaveWritesAnOpenedDraftIsKept() {
        seed("Plan", draft = true)
        click("Open drawer")
        app.onNode(hasText("Drafts") and hasClickAction()).performClick()
        open("Plan")
        val model = editorModel()
        // Both changes and the forced draft write run in one UI-thread block. The second keystroke
        // therefore lands before the main thread can process the store's report of the write.
        app.runOnUiThread {
            model.onContentChange("Plan a")
            runBlocking { model.persistDraftNow() }
            // The next keystroke comes before the store reports the write back.
            model.onContentChange("Plan ab")
        }
        waitStored { observeDrafts().first().any { it.content == "Plan a" } }
        Thread.sleep(500) // the store's report of "Plan a" reaches the main thread
        app.waitForIdle()
        // The newer text "Plan ab" has to survive the store's report of the older "Plan a".
        app.onNode(hasSetTextAction() and hasText("Plan ab")).assertExists()
    }

    @Test
    fun voiceTakeThatFailsToLeaveTheAppStillLetsAutoLockRun() {
        val security = container.securityManager
        // A PIN, security switched on and an immediate timeout mean any background round trip
        // should lock.
        runBlocking {
            security.setupPin("1234".toCharArray())
            container.settingsRepository.setSecurityEnabled(true)
            container.settingsRepository.setAutoLockTimeout(AutoLockTimeout.IMMEDIATELY)
        }
        seed("Memo")
        open("Memo")
        click("Voice note")
        recordVoice(4096)
        waitFor(hasContentDescription("Download to Downloads"))
        // Downloads refuses the file and no app takes the share.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, RefusingProvider())
        // With checkActivities on, starting an activity that nothing resolves throws, so the share
        // fallback fails as well.
        shadowOf(app.activity.application).checkActivities(true)
        click("Download to Downloads")
        assertEquals("Couldn't save recording", ShadowToast.getTextOfLatestToast())
        val scenario = app.activityRule.scenario
        // Dropping to CREATED and back to RESUMED is a background and foreground round trip.
        // Failed hand-offs must not leave the app treated as being away in an external activity.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(hasText("Selnefen is locked"))
    }

    /**
     * A provider that accepts nothing: insert and query return null, and update and delete change
     * 0 rows.
     */
    private class RefusingProvider : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun fileAttachedAfterAutosaveShowsOnTheDraftAndIsRemovable() {
        newNote()
        app.onNode(hasSetTextAction()).performTextInput("Scan of the lease")
        // Past the autosave's debounce on the main thread's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitStored { observeDrafts().first().any { it.content == "Scan of the lease" } }
        // The draft's id is captured so the later attachment can be checked against it.
        val draft = stored { observeDrafts().first() }.single { it.content == "Scan of the lease" }
        attach("lease.txt")
        waitFor(hasText("lease.txt"))
        // The file is stored on the existing draft rather than on a new note.
        assertEquals(listOf("lease.txt"), attachmentsOf(draft.id).map { it.displayName })
        click("Remove lease.txt")
        waitStored { attachmentsOf(draft.id).isEmpty() }
        waitFor(hasText("lease.txt"), present = false)
    }

    @Test
    fun photoFromTheCameraAppIsStoredOnTheNote() {
        val note = seed("Garden")
        // FileProvider keeps its roots per process; this test's cache directory is a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        open("Garden")
        click("Photo")
        val shadow = shadowOf(app.activity)
        // The Photo click has to start a camera capture for a result.
        val capture = shadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera app writes its picture into the file behind EXTRA_OUTPUT.
        val output = IntentCompat.getParcelableExtra(capture, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes a 4×4 JPEG at quality 90 through the Uri the app supplied.
        app.activity.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no data. The app reads the picture from its own capture file.
        shadow.receiveResult(capture, Activity.RESULT_OK, Intent())
        waitStored { attachmentsOf(note.id).singleOrNull()?.mimeType == "image/jpeg" }
        // The stored photo is named IMG_ followed by digits and .jpg.
        assertTrue(attachmentsOf(note.id).single().displayName.matches(Regex("IMG_\\d+\\.jpg")))
        // The capture file was only a hand-over.
        assertTrue(File(app.activity.cacheDir, "camera").list().isNullOrEmpty())
    }

    @Test
    fun tagsAreCappedAtFiveAndValidated() {
        // Five tags already, so the cap is reached before anything is added.
        seed("Tagged", tags = setOf("t1", "t2", "t3", "t4", "t5"))
        open("Tagged")
        click("Add tag")
        field("Tag name").performTextInput("-bad")
        // A name starting with "-" gets no create offer.
        app.onNode(hasText("+ Create", substring = true)).assertDoesNotExist()
        // Pressing Enter on the invalid name leaves it in the field, where the next line still
        // finds it.
        app.onNode(hasSetTextAction() and hasText("-bad")).performImeAction()
        app.onNode(hasSetTextAction() and hasText("-bad")).performTextReplacement("sixth")
        app.onNodeWithText("+ Create #sixth").performClick()
        // Creating a sixth tag shows the cap message, and no "#sixth" chip appears.
        waitFor(hasText("Maximum 5 tags reached."))
        app.onNode(hasText("#sixth")).assertDoesNotExist()
    }

    @Test
    fun closingAsksBeforeDroppingChangesToASavedNote() {
        val note = seed("Keep me")
        open("Keep me")
        // Without changes, Back closes with no prompt.
        click("Back") // unchanged: closes at once
        open("Keep me")
        app.onNode(hasSetTextAction()).performTextReplacement("Changed")
        // System back, sent through the dispatcher on the UI thread, must raise the same prompt as
        // the top bar's Back.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("Keep editing").performClick()
        app.onNode(hasSetTextAction() and hasText("Changed")).assertExists()
        click("Back")
        app.onNodeWithText("Discard").performClick()
        waitFor(card("Keep me"))
        // After Discard, the stored content is still the seeded text.
        assertEquals("Keep me", stored { observeById(note.id).first() }?.content)
    }
}
