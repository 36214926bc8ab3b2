package space.tmpx.taltosbot

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn test -Dtest=Start`): the host's part only. It runs the stand-ins, prints the
 * connect string, has Robolectric launch MainActivity as Android would, prints the texts on the
 * screen and saves it to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestApp().use { app ->
            println("Connect string: ${app.server.connectString}")
            app.launch()
            compose.waitForText("Pair with Taltosbot server")
            // Of the unmerged tree dump, only the text lines are kept, stripped of the tree's
            // spaces and bars.
            compose.onRoot(useUnmergedTree = true).printToString().lines()
                .filter { "Text = " in it }.forEach { println(it.trim(' ', '|')) }
            app.scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The size follows the w400dp-h800dp qualifiers; NATIVE graphics mode makes draw()
                // produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Relative to the working directory; PNG is lossless, so the quality value has no
                // effect.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/start.png")
        }
    }
}
