/*
 * Runs the settings and lock screens under Robolectric, driving them through Compose semantics and
 * reading results back from the container's settings repository, security manager, ObjectBox store
 * and key provider. Settings rows follow the DataStore, so taps wait for their text first and
 * state checks poll through eventually. Lock tests call security.start() again, as a cold start
 * does, or move the activity scenario to CREATED and back to RESUMED to send the app to the
 * background and back. Encryption and recovery-key tests check stored rows and key bytes directly,
 * and the document picker is answered through the activity's shadow.
 */
package org.selnefen.compose.ui.settings

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.selnefen.compose.AppTest
import org.selnefen.compose.data.security.SecurityManager.LockState
import org.selnefen.compose.data.settings.AutoLockTimeout
import org.selnefen.compose.data.settings.ThemeMode
import org.selnefen.data.crypto.CIPHER_VERSION_AES_GCM
import org.selnefen.data.crypto.CIPHER_VERSION_PLAIN
import org.selnefen.data.entity.NoteEntity
import org.selnefen.domain.model.Note

class SettingsScreenTest : AppTest() {
    /**
     * Getters, so each use reads the container when it is called.
     */
    private val settings get() = container.settingsRepository
    private val security get() = container.securityManager

    /**
     * waitUntil throws after 5 seconds, which fails the test.
     */
    private fun eventually(check: () -> Boolean) = app.waitUntil(5_000, check)

    /**
     * Matches text as a substring; with present = false it waits until no node contains the text.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        eventually { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Waits for a settings row (they follow the DataStore), then taps it through its click action:
     * a touch right after a dialog closed can be swallowed here.
     */
    private fun tap(text: String) {
        waitForText(text)
        // performScrollTo brings the row into view in the scrolling list before its click action
        // runs. onNodeWithText needs exactly one node with this exact text.
        app.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Requiring a click action means a plain label with the same text does not count.
     */
    private fun press(text: String) = app.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * field indexes text fields in tree order: 0 is the first field, 1 the second, which is the
     * confirmation field in the export dialog.
     */
    private fun type(text: String, field: Int = 0) =
        app.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    /** Types a PIN on the lock screen and sends it with the keyboard's Done key. */
    private fun unlockWith(pin: String) {
        // The lock screen must show exactly one text field, or onNode throws.
        app.onNode(hasSetTextAction()).performTextInput(pin)
        app.onNode(hasSetTextAction()).performImeAction()
    }

    private fun openSettings() {
        app.onNodeWithContentDescription("Open drawer").performClick()
        app.onNodeWithText("Settings").performClick()
    }

    /** The document picker the screen launched hands back [uri]. */
    private fun pickerReturns(uri: Uri) {
        // Waits until the screen has launched an activity for a result, then answers that request
        // with RESULT_OK and the uri. Taking the request off the queue lets a later call wait for
        // a new launch.
        val activity = shadowOf(app.activity)
        eventually { activity.peekNextStartedActivityForResult() != null }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForIdle()
    }

    /**
     * Sets the PIN and turns security on before the UI is used, blocking until both are stored.
     */
    private fun seedPin(pin: String) = runBlocking {
        security.setupPin(pin.toCharArray())
        settings.setSecurityEnabled(true)
    }

    @Test
    fun themeChoiceChangesTheSettings() {
        openSettings()
        tap("Dark")
        // The choice reaches the DataStore asynchronously, so the snapshot is polled.
        eventually { settings.snapshot().themeMode == ThemeMode.DARK }
    }

    @Test
    fun pinLockLocksTheNextColdStartUntilTheRightPin() {
        openSettings()
        tap("Enable security")
        tap("PIN")
        // The PIN is entered twice, on two dialog steps separated by Next.
        type("1234")
        press("Next")
        type("1234")
        press("Set PIN")
        // Waits for the stored flag and for the screen to show the Change PIN row.
        eventually { settings.snapshot().isPinLockActive && app.onAllNodesWithText("Change PIN").fetchSemanticsNodes().isNotEmpty() }

        // A cold start runs the application's start of the security layer again.
        security.start()
        waitForText("Selnefen is locked")
        // A wrong PIN shows an error and the lock screen stays up.
        unlockWith("0000")
        waitForText("Incorrect PIN.")
        unlockWith("1234")
        waitForText("Selnefen is locked", present = false)
        assertEquals(LockState.Unlocked, security.lockState.value)
    }

    @Test
    fun failedBiometricUnlockSaysSoAndStaysLocked() {
        // Makes the shadowed BiometricManager report that it can authenticate, so the biometric
        // path is offered.
        Shadow.extract<ShadowBiometricManager>(app.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        runBlocking {
            settings.setSecurityEnabled(true)
            settings.setUseBiometric(true)
        }
        security.start()
        waitForText("Authenticate to continue.")
        // The prompt appears asynchronously, so the test waits for it before cancelling.
        eventually { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        waitForText("Authentication failed. Tap Authenticate to try again.")
        // Locked is checked with `is`, so any Locked value passes.
        assertTrue(security.lockState.value is LockState.Locked)
    }

    @Test
    fun autoLockLocksAfterALongEnoughBackground() {
        seedPin("1234")
        val scenario = app.activityRule.scenario
        openSettings()
        // Five minutes: a short trip to the background keeps the app open.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Moving to the background and back, with the timeout left at its setting, keeps the state
        // Unlocked.
        assertEquals(LockState.Unlocked, security.lockState.value)

        tap("Auto-lock")
        tap("Immediately")
        // The new timeout must be stored before the next background trip, or the old one would
        // apply.
        eventually { settings.snapshot().autoLockTimeout == AutoLockTimeout.IMMEDIATELY }
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Selnefen is locked")
    }

    @Test
    fun changingThePinRetiresTheOldOne() {
        seedPin("1234")
        openSettings()
        tap("Change PIN")
        // Old PIN first, then the new PIN twice, each step followed by Next or the final Change
        // PIN button.
        type("1234")
        press("Next")
        type("5678")
        press("Next")
        type("5678")
        press("Change PIN")
        // The dialog has closed once the settings row shows again.
        waitForText("Enable security")
        runBlocking {
            assertFalse(security.verifyPin("1234".toCharArray()))
            assertTrue(security.verifyPin("5678".toCharArray()))
        }
    }

    @Test
    fun encryptionOnHidesTheContentOffRestoresIt() {
        val repository = container.noteRepository
        val note = runBlocking {
            repository.saveNoteWithHashtags(Note(content = "Secret plan", createdAt = 0, updatedAt = 0), emptySet(), emptySet())
        }
        // Direct access to the stored rows, to see what is written to disk.
        val rows = container.boxStore.boxFor(NoteEntity::class.java)
        openSettings()
        tap("Enable security")
        tap("Encrypt notes on this device")
        waitForText("Notes are now encrypted on this device.")
        press("OK")

        val row = rows.get(note.id)
        // When encrypted, the plain content column is empty and the row records the AES-GCM cipher
        // version.
        assertEquals("" to CIPHER_VERSION_AES_GCM, row.content to row.cipherVersion)
        // ISO-8859-1 turns each byte into one character, so any blob decodes and the plaintext
        // must not appear in it.
        assertFalse(String(row.contentBlob, Charsets.ISO_8859_1).contains("Secret plan"))
        // Reading through the repository still returns the decrypted content.
        assertEquals("Secret plan", runBlocking { repository.observeById(note.id).first() }?.content)
        // The verifier's result must list exactly the one seeded note.
        eventually { container.encryptionVerifier.result.value?.verifiedNoteIds == setOf(note.id) }

        tap("Encrypt notes on this device")
        waitForText("Notes are now stored unencrypted.")
        press("OK")
        val plain = rows.get(note.id)
        assertEquals("Secret plan" to CIPHER_VERSION_PLAIN, plain.content to plain.cipherVersion)
        // Turning encryption off also removes the stored key.
        assertFalse(runBlocking { container.objectBoxKeyProvider.hasKey() })
    }

    @Test
    fun recoveryKeyExportThenImportInstallsTheSameKey() {
        val keys = container.objectBoxKeyProvider
        val original = keys.getOrCreateKey()
        // A file in the cache directory stands in for the picked document.
        val file = Uri.fromFile(File(app.activity.cacheDir, "recovery.key"))
        openSettings()
        tap("Enable security")
        tap("Export recovery key")
        type("Correct-horse-42")
        type("Correct-horse-42", field = 1)
        press("Encrypt & export")
        pickerReturns(file)
        // The export writes the file asynchronously, so the test waits until it has content.
        eventually { File(file.path!!).length() > 0 }

        // Installs a different key so that the import has something to replace.
        runBlocking { keys.installKey(ByteArray(32) { 7 }) }
        tap("Import recovery key")
        pickerReturns(file)
        type("Correct-horse-42")
        press("Continue")
        // Importing with the same passphrase must bring back the exact bytes of the original key.
        eventually { keys.getOrCreateKey().contentEquals(original) }
    }
}
