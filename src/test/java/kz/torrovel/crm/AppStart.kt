/*
 * Starts the test server, launches MainActivity under Robolectric against it, dumps every text in
 * the semantics tree to stdout and writes a PNG of the window.
 */
package kz.torrovel.crm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the stand-in server, then FenixApp and MainActivity under Robolectric
 * pointed at it; prints the texts on the screen and saves a screenshot to target/start.png.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Declared before the rule so that touching `TestServer.server` here starts the server before
     * the activity rule is created.
     */
    init { println("Stand-in server: ${TestServer.server.baseUrl}") }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Waits up to 15 s for the sign-in button, the sign that the first screen is composed.
        compose.waitUntilAtLeastOneExists(hasText("Войти"), 15_000)
        // Walks the unmerged semantics tree level by level: each step takes the children of the
        // whole previous level, and an empty level ends the sequence with null; flatten then
        // yields the nodes breadth-first.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("screen: $it") }
        }
        File("target/start.png").outputStream().use {
            val view = compose.activity.window.decorView
            // The bitmap matches the decor view's laid-out size; native graphics mode is what
            // makes the draw produce real pixels under Robolectric.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Drawing a view must happen on the UI thread, so the canvas draw is posted there
            // while compression stays on the test thread.
            compose.runOnUiThread { view.draw(Canvas(bitmap)) }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/start.png")
    }
}
