/*
 * Launches MainActivity under Robolectric with native graphics and waits for the lobby's connect
 * button. It then draws the window into target/start.png, prints every text on screen and checks
 * three lobby headings. texts() walks the unmerged semantics tree, so each text node is read on
 * its own rather than merged into its parent.
 */
package ru.brivoro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): MainActivity under Robolectric with GsApp and the core stand-in. It
 * settles, saves target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore()).around(compose)

    @Test
    fun startsIntoTheLobby() {
        compose.waitUntil(5_000) { texts().contains("ПОДКЛЮЧИТЬСЯ") }
        val view = compose.activity.window.decorView
        // Native graphics mode makes drawing into this bitmap produce real pixels; the bitmap is
        // sized to the decor view.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The path is relative to the working directory of the test run.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== on screen:\n" + texts().joinToString("\n"))
        assertTrue(texts().containsAll(listOf("АДРЕС СЕРВЕРА", "В ЛОКАЛЬНОЙ СЕТИ", "ПУБЛИЧНЫЕ СЕРВЕРЫ")))
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            // Only the Text property is read, so the contents of typed fields are left out.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
