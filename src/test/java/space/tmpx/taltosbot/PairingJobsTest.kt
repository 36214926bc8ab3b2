/*
 * Drives MainActivity under Robolectric against a local TaltosServerStub through one long pairing
 * journey: scanner results, typed connect strings and their errors, silent, dead and live
 * addresses, the drawer, a simulated process restart, a revoked token, Settings and unpairing.
 * Helpers wrap each user action (scan, type, drawer, title). The single test calls them in order,
 * so each step starts on the screen the previous step left. The stub's audit of POST /api/v1/pair
 * requests shows whether a restart reused the stored pairing or paired again.
 */
package space.tmpx.taltosbot

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.google.zxing.client.android.Intents
import java.net.InetAddress
import java.time.Duration
import java.net.ServerSocket
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.tmpx.taltosbot.ui.AppController
import space.tmpx.taltosbot.ui.MyCaptureActivity
import stubs.TaltosServerStub

@RunWith(RobolectricTestRunner::class)
class PairingJobsTest {
    /**
     * The empty rule starts no activity itself; TestApp launches MainActivity through an
     * ActivityScenario, which lets restart close it and launch a new one under the same rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Presses "Scan QR code" and answers the started MyCaptureActivity as the scanner would. */
    private fun scan(app: TestApp, resultCode: Int, contents: String?) {
        compose.onNodeWithText("Scan QR code").performClick()
        compose.waitForIdle()
        // Robolectric records started activities instead of opening them. The one started for a
        // result must target MyCaptureActivity and must resolve through the package manager, so
        // the app has to declare it.
        app.scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(MyCaptureActivity::class.java.name, started.component?.className)
            assertNotNull(activity.packageManager.resolveActivity(started, 0))
            // Extras are added only when contents is non-null; with null the result carries a bare
            // Intent, as a cancelled scan would.
            val result = Intent().apply { contents?.let { putExtra(Intents.Scan.RESULT, it); putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE") } }
            shadowOf(activity).receiveResult(started, resultCode, result)
        }
    }

    private fun type(text: String) {
        // Every call reuses the same field, so clearing it first keeps the previous attempt's text
        // from joining the new one.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Pair").performClick()
    }

    /** As a process restart: the old controller dies with its process, MainActivity starts with a new one. */
    private fun restart(app: TestApp) {
        app.scenario.close()
        AppController.instance.scope.cancel()
        // AppController.instance is held by a lazy delegate. Reflection reaches the delegate's
        // `_value` field and puts a fresh AppController there, so the relaunched activity gets a
        // controller with no in-memory state while the stored preferences remain. Cancelling the
        // old scope first stops its coroutines from still talking to the server.
        val lazy = AppController::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, AppController())
        app.launch()
    }

    /**
     * Matches the text only under an ancestor that has a child described with "Open settings", the
     * bar holding the connection dot, so the same text in the drawer or the body does not count;
     * gives up after 10 s.
     */
    private fun title(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasAnyChild(hasContentDescription("Open settings", substring = true))))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun drawer(item: String) {
        // A right swipe across the root opens the navigation drawer before the item is tapped.
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun scanChecksDrawerRestartRevokeSettingsAndUnpair() {
        TestApp().use { app ->
            val pairs = { app.server.audit.count { it.what == "POST /api/v1/pair" } }
            val url = app.server.url
            app.launch()
            compose.waitForText("Pair with Taltosbot server")
            // With the field empty, Pair starts disabled.
            compose.onNodeWithText("Pair").assertIsNotEnabled()
            // A cancelled scan changes nothing; an empty scan and garbled strings show the parser's message.
            scan(app, Activity.RESULT_CANCELED, null)
            compose.waitForIdle()
            // A cancelled scan must produce no connect-string message at all.
            compose.onNodeWithText("Connect string", substring = true).assertDoesNotExist()
            scan(app, Activity.RESULT_OK, "")
            compose.waitForText("Connect string is empty")
            type("{\"code\":")
            compose.waitForText("Not a valid connect string (bad JSON)")
            type("{\"urls\":[\"$url\"]}")
            compose.waitForText("Connect string has no pairing code")
            type("{\"code\":\"abc\"}")
            compose.waitForText("Connect string has no server URL")
            // None of the malformed strings may reach the server.
            assertEquals(0, pairs())
            // "Pairing..." while a server keeps silent; then its failure, and a refused code.
            ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
                type("{\"code\":\"abc\",\"urls\":[\"127.0.0.1:${silent.localPort}\"]}")
                // The socket accepts connections on an ephemeral port but never answers, so
                // pairing hangs at "Pairing..." with the button disabled. Once `use` closes the
                // socket, the attempt ends with "No server reachable".
                compose.waitForText("Pairing...")
                compose.onNodeWithText("Pairing...").assertIsNotEnabled()
            }
            compose.waitForText("Pairing failed: No server reachable", substring = true)
            // A reachable server with an unknown code refuses it, and the app shows that as an
            // invalid pairing code.
            type("{\"code\":\"WRONG1\",\"urls\":[\"$url\"]}")
            compose.waitForText("Pairing failed: invalid pairing code")
            scan(app, Activity.RESULT_OK, app.server.connectString)
            // Only the stub's real connect string connects; the dot's description appears only
            // with a live connection.
            compose.waitForText(DOT, contentDescription = true)

            // The drawer switches screens, the title follows, the status line shows the state.
            for ((item, shows) in listOf("Sessions" to "Agent sessions", "Logs" to " shown", "Settings" to "Unpair", "Conversation" to "No messages yet")) {
                drawer(item)
                compose.waitForText(shows, substring = true)
                // "Conversation" is the one item whose title is "Taltosbot" rather than its own
                // name; the Logs screen is recognised by the substring " shown".
                title(if (item == "Conversation") "Taltosbot" else item)
            }
            compose.onNodeWithText("Status: Connected").assertExists()
            drawer("+ New thread")
            title("New thread")

            // A restart reconnects with the stored pairing and reopens the last thread.
            val paired = pairs()
            // With the stored pairing, reconnecting after the restart sends no new POST
            // /api/v1/pair, so the count checked next must not change; the title shows the thread
            // opened before.
            restart(app)
            compose.waitForText(DOT, contentDescription = true)
            title("New thread")
            assertEquals(paired, pairs())

            // A revoked token: back to pairing with the note.
            app.server.revokeAll()
            // The reconnect waits its 1 s backoff on the main looper: let the device's clock run.
            compose.waitUntil(20_000) {
                // Each poll moves the looper clock 200 ms, so the 1 s backoff passes after about
                // five polls; without idleFor the reconnect would never run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                compose.onAllNodes(hasText("This device is no longer paired. Pair again.")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Pair with Taltosbot server").assertExists()

            // Paired again through two addresses, one dead: Settings through the dot.
            val dead = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            // The dead address is listed first, so pairing must move on to the live one; Settings
            // then marks the live URL "(in use)" and lists the dead one plainly.
            type("{\"code\":\"${app.server.code}\",\"urls\":[\"127.0.0.1:$dead\",\"$url\"]}")
            compose.waitForText(DOT, contentDescription = true)
            compose.onNodeWithContentDescription(DOT).performClick()
            // `single()` requires exactly one token after revokeAll and pairing again; the last
            // line checks the build info taken from BuildEnv.
            for (line in listOf("$url  (in use)", "http://127.0.0.1:$dead", "Taltosbot Android, id ${app.server.tokens.values.single()}",
                app.server.voiceModel, app.server.textModel, "Gemini key: received from server",
                "${BuildEnv.VERSION_NAME} (${BuildEnv.VERSION_CODE}), build ${BuildEnv.BUILD_EPOCH}")) {
                compose.onNodeWithText(line).assertExists()
            }
            // Tapping the tool count expands the list, then search_regexp opens its parameters;
            // performScrollTo brings each row into view first.
            compose.onNodeWithText("${TaltosServerStub.TOOLS.size} tools").performScrollTo().performClick()
            compose.onNodeWithText("search_regexp").performScrollTo().performClick()
            compose.onNodeWithText("ignore_case").performScrollTo()
            compose.onNodeWithText("boolean").assertExists()
            // Counted over the whole unmerged tree, so the totals hold only while search_regexp is
            // the one expanded tool: one required and two optional parameters.
            assertEquals(1, compose.onAllNodesWithText("required", useUnmergedTree = true).fetchSemanticsNodes().size)
            assertEquals(2, compose.onAllNodesWithText("optional", useUnmergedTree = true).fetchSemanticsNodes().size)

            // Unpair forgets the pairing: a restart stays unpaired.
            compose.onNodeWithText("Unpair").performScrollTo().performClick()
            compose.waitForText("Pair with Taltosbot server")
            // Unpairing clears the stored pairing, so the restarted app opens on pairing and shows
            // no dot.
            restart(app)
            compose.waitForText("Pair with Taltosbot server")
            compose.waitForIdle()
            compose.onNodeWithContentDescription(DOT).assertDoesNotExist()
        }
    }

    /**
     * The connection dot's description when connected; tests wait on it for a live connection and
     * click it to reach Settings.
     */
    private companion object { const val DOT = "Connection: Connected. Open settings" }
}
