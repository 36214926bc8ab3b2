/*
 * Launches MainActivity on a fresh install and checks that an unparseable connect string shows the
 * parser's own error text.
 */
package space.tmpx.taltosbot

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {
    /**
     * This rule launches MainActivity before each test, so the pairing screen is already up.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun garbledConnectStringShowsTheParserMessage() {
        compose.onNodeWithText("Pair with Taltosbot server").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("%%%garbled")
        compose.onNodeWithText("Pair").performClick()
        compose.onNodeWithText("Not a valid connect string (bad base64)").assertExists()
    }
}
