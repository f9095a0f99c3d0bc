// The start. Robolectric is this app's host here (the Android device): this launcher builds the real
// MainActivity with the app's manifest and resources, registers the stand-ins from stubs/, and
// writes the first screen to target/start.png and the texts on it to target/start.txt.
// Run it with the README's start command; `mvn test` leaves it out.
package org.selnefen.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.selnefen.compose.MainActivity
import org.selnefen.stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        val out = File(System.getProperty("user.dir"), "..")
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        collect(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(out, "start.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("Start: wrote ${File(out, "start.png").canonicalPath}\n" + texts.joinToString("\n"))
    }
}
