/*
 * Launches the main activity with share intents like those another app sends. It checks that the
 * editor opens prefilled, and that saving stores the note with every shared stream as an
 * attachment. Rules run in order: the stores are wiped first, then an empty compose rule attaches
 * to the activity ActivityScenario launches. The keystore stub is installed in the constructor,
 * before either rule runs.
 */
package org.selnefen.compose.ui.editor

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.selnefen.compose.MainActivity
import org.selnefen.compose.SelnefenApplication
import org.selnefen.compose.WipeStores
import org.selnefen.stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class ShareIntoEditorTest {
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule(order = 0)
    val wipe = WipeStores()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun sharedTextSubjectAndImageOpenAPrefilledNewNote() {
        val app = ApplicationProvider.getApplicationContext<SelnefenApplication>()
        // setClassName targets the main activity directly, so no resolution or chooser is
        // involved.
        val intent = Intent(Intent.ACTION_SEND).setClassName(app, MainActivity::class.java.name)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_SUBJECT, "Example page")
            .putExtra(Intent.EXTRA_TEXT, "https://example.com/x")
            .putExtra(Intent.EXTRA_STREAM, pickedFile(app, "photo.jpg", ByteArray(64)))
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitUntil(5_000) {
                // The subject and the text are expected joined by one blank line, subject first.
                rule.onAllNodes(hasSetTextAction() and hasText("Example page\n\nhttps://example.com/x"))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            // The image may show either as text or as an image's content description.
            rule.onNode(hasText("photo.jpg") or hasContentDescription("photo.jpg")).assertExists()
            rule.onNodeWithContentDescription("Save").performClick()
            val repository = app.container.noteRepository
            // Re-queries the saved notes each time it is called.
            val shared = { runBlocking { repository.observeAll().first() }.filter { it.content == "Example page\n\nhttps://example.com/x" } }
            // Waits until the note carries its attachment, since the note can appear before its
            // attachments are stored.
            rule.waitUntil(5_000) { shared().singleOrNull()?.attachments?.isNotEmpty() == true }
            assertEquals(listOf("photo.jpg"), shared().single().attachments.map { it.displayName })
        }
    }

    @Test
    fun everySharedImageIsStoredOnSave() {
        val app = ApplicationProvider.getApplicationContext<SelnefenApplication>()
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setClassName(app, MainActivity::class.java.name)
            .setType("image/*")
            .putExtra(Intent.EXTRA_TEXT, "Two photos of the garden")
            .putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                arrayListOf(pickedFile(app, "a.jpg", ByteArray(50)), pickedFile(app, "b.jpg", ByteArray(70))),
            )
        ActivityScenario.launch<MainActivity>(intent).use {
            // Waits for the second shared image to show before saving.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("b.jpg") or hasContentDescription("b.jpg")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Save").performClick()
            // The editor closes once the note and all its attachments are stored.
            rule.waitUntil(5_000) {
                rule.onAllNodes(hasText("Two photos of the garden") and hasClickAction() and !hasSetTextAction())
                    .fetchSemanticsNodes().isNotEmpty()
            }
            val shared = runBlocking { app.container.noteRepository.observeAll().first() }.filter { it.content == "Two photos of the garden" }
            // The stored sizes have to match the 50 and 70 shared bytes, in the order the streams
            // were listed.
            assertEquals(listOf(50L, 70L), shared.single().attachments.map { it.sizeBytes })
        }
    }
}
