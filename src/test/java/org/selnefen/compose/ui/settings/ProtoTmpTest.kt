package org.selnefen.compose.ui.settings

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.selnefen.compose.MainActivity
import org.selnefen.compose.SelnefenApplication
import org.selnefen.compose.data.security.SecurityManager.LockState
import org.selnefen.stubs.AndroidKeyStoreStub

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProtoTmpTest {
    init { AndroidKeyStoreStub.install() }
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val container get() = (app.activity.application as SelnefenApplication).container
    private fun eventually(check: () -> Boolean) = app.waitUntil(5_000, check)
    private fun waitForText(text: String) = eventually { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { waitForText(text); app.onNodeWithText(text).performScrollTo().performClick() }
    private fun press(text: String) = app.onNode(hasText(text) and hasClickAction()).performClick()
    private fun type(text: String, field: Int = 0) = app.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    @Test
    fun pin() {
        app.onNodeWithContentDescription("Open drawer").performClick()
        app.onNodeWithText("Settings").performClick()
        tap("Enable security")
        tap("PIN")
        type("1234"); press("Next"); type("1234"); press("Set PIN")
        eventually { container.settingsRepository.snapshot().isPinLockActive && app.onAllNodesWithText("Change PIN").fetchSemanticsNodes().isNotEmpty() }
        container.securityManager.start()
        app.activityRule.scenario.recreate()
        type("0000"); press("Unlock")
        waitForText("Incorrect PIN.")
        type("1234"); press("Unlock")
        eventually { container.securityManager.lockState.value == LockState.Unlocked }
        app.onNodeWithContentDescription("Open drawer").assertExists()
        // wipe
        kotlinx.coroutines.runBlocking { container.securityManager.clearPin(); container.settingsRepository.setSecurityEnabled(false) }
    }
}
