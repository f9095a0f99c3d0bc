/*
 * Launches MainActivity on wiped stores and checks that the first screen is the empty note list,
 * with drawer and new-note controls and the empty-state text visible.
 */
package org.selnefen.compose

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsOnTheNoteList() {
        app.onNodeWithContentDescription("Open drawer").assertIsDisplayed()
        app.onNodeWithContentDescription("New note").assertIsDisplayed()
        app.onNodeWithText("No notes yet — tap + to write one.").assertIsDisplayed()
    }
}
