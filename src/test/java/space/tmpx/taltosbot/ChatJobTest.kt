package space.tmpx.taltosbot

import android.content.Context
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.tmpx.taltosbot.ui.AppController
import space.tmpx.taltosbot.ui.tokenCount
import stubs.TaltosServerStub

/** A TCP relay in front of a stand-in; while [hold] is set its replies wait, so a request stays in flight. */
private class Gate(port: Int) {
    @Volatile var hold = false
    private val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val url = "http://127.0.0.1:${listener.localPort}"

    init {
        thread(isDaemon = true) {
            while (true) {
                val near = listener.accept()
                runCatching { Socket("127.0.0.1", port) }
                    .onSuccess { far -> pipe(near, far, false); pipe(far, near, true) }
                    .onFailure { near.close() }
            }
        }
    }

    private fun pipe(from: Socket, to: Socket, gated: Boolean) = thread(isDaemon = true) {
        val buf = ByteArray(16384)
        runCatching {
            while (true) {
                val n = from.getInputStream().read(buf)
                if (n < 0) break
                while (gated && hold) Thread.sleep(10)
                to.getOutputStream().write(buf, 0, n)
            }
        }
        from.close(); to.close()
    }
}

/** Issue 6: text chat with tools, the threads drawer, the thread panel and compaction, from MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ChatJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val inDrawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))
    private val field get() = compose.onNode(hasSetTextAction())
    /** The menu and people icons: buttons with neither label nor text. */
    private val bareButtons get() = compose.onAllNodes(unlabeledButton)

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        until { compose.onAllNodes(matcher, true).fetchSemanticsNodes().isNotEmpty() == present }

    /** Waits for [cond] while the main looper's clock runs (it stands still under Robolectric), so delayed uploads go out. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond() }

    private fun send(text: String) {
        field.performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun title(name: String) = waitFor(hasText(name) and !inDrawer)
    private fun drawer(open: Boolean) = if (open) bareButtons.onFirst().performClick() else compose.onNodeWithText("Conversation").performClick()
    private fun panel() = bareButtons.onLast().performClick()
    private fun closePanel() = compose.onNodeWithContentDescription("Close").performClick()

    @Test
    fun chatThreadsPanelAndCompaction() {
        val app = TestApp()
        val gemini = Gate(app.gemini.port)
        val server = Gate(app.server.port)
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("taltosbot", Context.MODE_PRIVATE)
            .edit().putString("gemini_text_base_url", gemini.url).commit()
        app.use {
            app.launch()
            field.performTextInput("""{"code":"${app.server.code}","urls":["${server.url}"]}""")
            compose.onNodeWithText("Pair").performClick()
            compose.waitForText("Connection: Connected. Open settings", contentDescription = true)

            // Send by button: a thread is made on the server, "thinking…" shows until the model answers.
            gemini.hold = true
            send("hello")
            compose.waitForText("thinking…")
            until { app.server.threads.size == 1 }
            gemini.hold = false
            compose.waitForText("You said: hello")
            waitFor(hasText("thinking…"), present = false)
            val first = app.server.threads.single()
            until { first.entries.values.map { it["text"].toString() } == listOf("\"hello\"", "\"You said: hello\"") }
            until { first.usageInput > 0 && first.usageOutput > 0 }

            // Panel after one turn: details, exact context, all-time use as stored; LONG CONTEXT placeholders.
            panel()
            compose.waitForText("${tokenCount(first.usageInput)} in / ${tokenCount(first.usageOutput)} out")
            listOf("created", "last used", "entries", "2", "context now").forEach { compose.waitForText(it) }
            until { compose.onAllNodes(hasText("New thread") and !inDrawer).fetchSemanticsNodes().size == 2 }
            waitFor(hasText("~", substring = true), present = false)
            compose.onNodeWithText("LONG CONTEXT").performClick()
            listOf("No notes for every conversation.", "No active project.", "Nothing pinned in this thread.", "nothing compacted yet, 1 turn")
                .forEach { compose.waitForText(it) }
            compose.waitForText("Compact folds it", substring = true)
            closePanel()

            // Shift+Enter is a newline, Enter sends; the history goes to the model.
            field.performTextInput("a")
            field.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
            field.performTextInput("b")
            field.performKeyInput { pressKey(Key.Enter) }
            compose.waitForText("You said: a\nb")
            assertEquals(3, (app.gemini.textRequests.last()["contents"] as JsonArray).size)

            // A tool call: its row runs while the server answers, then opens to arguments and result; the title follows the rename.
            gemini.hold = true
            send("""call rename_thread {"name":"Garden plans"}""")
            compose.waitForText("thinking…")
            server.hold = true
            gemini.hold = false
            compose.waitForText("Tool rename_thread, running", contentDescription = true)
            server.hold = false
            compose.waitForText("rename_thread returned", substring = true)
            title("Garden plans")
            compose.onNodeWithContentDescription("Tool rename_thread").performClick()
            compose.waitForText("\"name\": \"Garden plans\"", substring = true)
            compose.waitForText("Result")

            // Memory made by tools, shown on LONG CONTEXT; COMPACT folds the thread.
            send(
                """call set_project {"project":"garden"} call memory_note {"text":"water daily"} """ +
                    """call memory_note {"text":"be brief","scope":"always"} call memory_note {"text":"raised beds","scope":"project"}""",
            )
            compose.waitForText("memory_note returned", substring = true)
            panel()
            compose.onNodeWithText("LONG CONTEXT").performClick()
            listOf("• be brief", "Project: garden", "raised beds", "• water daily").forEach { compose.waitForText(it) }
            compose.onNodeWithText("COMPACT").performClick()
            compose.waitForText("user: hello", substring = true)
            compose.waitForText("compacted just now, 0 turns since")
            closePanel()

            // switch_thread opens the new thread once the turn is over.
            send("""call switch_thread {"name":"Second"}""")
            title("Second")
            compose.waitForText("No messages yet")

            // Drawer: newest first with "last used" times; "+ New thread" opens an empty one with an estimate.
            drawer(true)
            waitFor(hasText("Second") and inDrawer)
            val rows = listOf("Second", "Garden plans").map { compose.onNode(hasText(it) and inDrawer).fetchSemanticsNode().boundsInRoot.top }
            assertTrue("newest first: $rows", rows[0] < rows[1])
            waitFor(hasText("just now") and inDrawer)
            compose.onNodeWithText("+ New thread").performClick()
            until { app.server.threads.size == 3 }
            title("New thread")
            panel()
            compose.waitForText("~", substring = true)
            closePanel()

            // Tapping a thread loads its entries, memory, pins and project notes; the project picker sets the project.
            drawer(true)
            compose.onNode(hasText("Garden plans") and inDrawer).performClick()
            compose.waitForText("switch_thread returned", substring = true)
            panel()
            compose.onNodeWithText("LONG CONTEXT").performClick()
            listOf("• be brief", "raised beds", "• water daily", "compacted just now, 1 turn since").forEach { compose.waitForText(it) }
            compose.waitForText("user: hello", substring = true)
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithContentDescription("Pick project").performClick()
            compose.onNodeWithText("taltosbot").performClick()
            until { first.project == "taltosbot" }
            closePanel()

            // The pencil renames inline; a blank name can't be saved.
            drawer(true)
            compose.onNodeWithContentDescription("Rename Garden plans").performClick()
            compose.onNode(hasSetTextAction() and inDrawer).performTextClearance()
            compose.onNodeWithContentDescription("Save name").assertIsNotEnabled()
            compose.onNode(hasSetTextAction() and inDrawer).performTextInput("Veg garden")
            compose.onNodeWithContentDescription("Save name").performClick()
            until { first.name == "Veg garden" }
            drawer(false)
            title("Veg garden")

            // A restarted app (a fresh controller on the same storage) opens the last thread again.
            val restarted = compose.runOnUiThread { AppController() }
            until { restarted.currentThread?.id == first.id }
            restarted.connection.stop()

            // Not connected: the note, and the draft stays.
            app.server.stop()
            waitFor(hasContentDescription("Connection: Connected. Open settings"), present = false)
            send("offline")
            compose.waitForText("Not sent: server not connected.")
            field.assert(hasText("offline"))

            // A server without a Gemini key: the note, and the draft stays.
            TaltosServerStub(geminiKey = "").start().let { bare ->
                compose.onNodeWithContentDescription("Connection", substring = true).performClick()
                compose.onNodeWithText("Unpair").performClick()
                field.performTextInput(bare.connectString)
                compose.onNodeWithText("Pair").performClick()
                compose.waitForText("Connection: Connected. Open settings", contentDescription = true)
                send("no key")
                compose.waitForText("Not sent: no Gemini key / text model from the server.")
                field.assert(hasText("no key"))
                bare.stop()
            }
        }
    }
}
