package space.tmpx.taltosbot

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import stubs.GeminiStub
import stubs.TaltosServerStub
import stubs.UpdateSidecarStub

/**
 * The stand-ins on 127.0.0.1 and the app's settings pointing at them, then MainActivity launched
 * as Android would. The sidecar reports this very build, so no update banner shows.
 */
class TestApp : AutoCloseable {
    val server = TaltosServerStub().start()
    val gemini = GeminiStub().start()
    /**
     * Reports this very build's version and code, so no update banner shows.
     */
    val sidecar = UpdateSidecarStub(version = BuildEnv.VERSION_NAME, versionCode = BuildEnv.VERSION_CODE.toLong()).start()
    lateinit var scenario: ActivityScenario<MainActivity>

    init {
        // Written before MainActivity launches so the app reads these URLs at start; the file name
        // has to match the app's own preferences name.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("taltosbot", Context.MODE_PRIVATE).edit()
            .putString("gemini_text_base_url", gemini.baseUrl)
            .putString("gemini_live_base_url", gemini.baseUrl)
            .putString("update_sidecar_url", sidecar.url)
            .commit()
    }

    /**
     * Returns this, so pair() can follow in one chain.
     */
    fun launch(): TestApp = apply { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Types the server's connect string on the pairing screen and waits until connected. */
    fun pair(compose: ComposeTestRule) {
        compose.onNode(hasSetTextAction()).performTextInput(server.connectString)
        compose.onNodeWithText("Pair").performClick()
        compose.waitForText("Connection: Connected. Open settings", contentDescription = true)
    }

    override fun close() {
        // A test may close without ever launching, and reading an uninitialized lateinit would
        // throw.
        if (::scenario.isInitialized) scenario.close()
        server.stop()
        gemini.stop()
        sidecar.stop()
    }
}

/** Waits, as the user would, until [text] shows somewhere on the screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, contentDescription: Boolean = false) {
    val matcher = if (contentDescription) {
        androidx.compose.ui.test.hasContentDescription(text, substring = substring)
    } else {
        hasText(text, substring = substring)
    }
    // Searches the unmerged tree so text inside merged rows matches; after 20 s waitUntil throws a
    // timeout.
    waitUntil(20_000) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/** The top bar's menu (first) and thread panel (last) icons: the buttons with neither label nor text. */
val unlabeledButton = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
    /**
     * Any other button without a label or text would also match here and shift the indices that
     * iconButton uses.
     */
    SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
