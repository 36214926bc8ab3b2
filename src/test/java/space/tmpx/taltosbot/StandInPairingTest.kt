/*
 * Pairs MainActivity with the local TaltosServerStub and opens Settings through the connection
 * dot. It then checks that recreating the activity keeps the app connected instead of returning to
 * pairing.
 */
package space.tmpx.taltosbot

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TaltosServerStub

@RunWith(RobolectricTestRunner::class)
class StandInPairingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pairsWithTheStandInAndStaysPairedAfterARestart() {
        TestApp().use { app ->
            app.launch().pair(compose)
            compose.onNodeWithContentDescription("Connection: Connected. Open settings").performClick()
            compose.waitForText("Status: Connected")
            // The tool count appears once the server's tool list has arrived.
            compose.waitForText("${TaltosServerStub.TOOLS.size} tools")
            // recreate destroys and rebuilds MainActivity in the same process, as a configuration
            // change would.
            app.scenario.recreate()
            compose.waitForText("Connection: Connected. Open settings", contentDescription = true)
            compose.onNodeWithText("Pair with Taltosbot server").assertDoesNotExist()
        }
    }
}
