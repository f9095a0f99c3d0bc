package org.selnefen.compose.ui.editor

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.selnefen.compose.MainActivity
import org.selnefen.compose.SelnefenApplication
import org.selnefen.stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class ShareIntoEditorTest {
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun sharedTextSubjectAndImageOpenAPrefilledNewNote() {
        val app = ApplicationProvider.getApplicationContext<SelnefenApplication>()
        val image = File(app.cacheDir, "open_outbox/photo.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        val intent = Intent(Intent.ACTION_SEND).setClassName(app, MainActivity::class.java.name)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_SUBJECT, "Example page")
            .putExtra(Intent.EXTRA_TEXT, "https://example.com/x")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", image))
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitUntil(5_000) {
                rule.onAllNodes(hasSetTextAction() and hasText("Example page\n\nhttps://example.com/x"))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNode(hasText("photo.jpg") or hasContentDescription("photo.jpg")).assertExists()
            rule.onNodeWithContentDescription("Save").performClick()
            val repository = app.container.noteRepository
            val shared = { runBlocking { repository.observeAll().first() }.filter { it.content == "Example page\n\nhttps://example.com/x" } }
            rule.waitUntil(5_000) { shared().isNotEmpty() }
            val saved = shared().single()
            assertEquals(
                listOf("photo.jpg"),
                runBlocking { repository.observeAttachments(saved.id).first() }.map { it.displayName },
            )
        }
    }
}
