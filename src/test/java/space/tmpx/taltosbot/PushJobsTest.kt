package space.tmpx.taltosbot

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import space.tmpx.taltosbot.ui.TASK_LINGER_MS

/** Issue 7: server pushes, the tasks strip and the Sessions screen, from MainActivity with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class PushJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun json(s: String) = Json.parseToJsonElement(s).jsonObject
    /**
     * The unmerged tree finds texts that sit inside merged rows.
     */
    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().size
    private fun waitCount(text: String, n: Int) = compose.waitUntil(20_000) { count(text) == n }

    /** The top bar's menu (0) and thread panel (1) buttons: the buttons with neither label nor text. */
    private fun iconButton(n: Int) = compose.onAllNodes(unlabeledButton)[n]

    /** The elapsed time a task row shows (its last text). */
    private fun clockOf(row: String) = compose.onNodeWithContentDescription(row, useUnmergedTree = true)
        .fetchSemanticsNode().children.last().config[SemanticsProperties.Text].joinToString()

    /** Waits for a condition on the stand-in, letting the app's main looper run meanwhile. */
    private fun seen(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    private fun goTo(screen: String) {
        iconButton(0).performClick()
        compose.onNodeWithText(screen).performClick()
        compose.waitForIdle()
    }

    private fun task(id: String, state: String, created: Long, updated: Long = created, activity: String = "") = json(
        """{"task":{"id":"$id","project":"garden","prompt":"p $id","state":"$state","created_at":$created,"updated_at":$updated,""" +
            """"last_activity":"$activity"}}""",
    )

    @Test
    fun pushesTasksAndSessions() {
        TestApp().use { app ->
            val server = app.server
            // The "taltosbot" session gets no URL, so its Open button is disabled below.
            server.sessionsWithoutUrl = setOf("taltosbot")
            app.launch().pair(compose)
            // Two delegations in different projects give two tasks, one per project.
            compose.onNode(hasSetTextAction()).performTextInput(
                """call set_project {"project":"garden"} call delegate {"project":"garden","prompt":"water the beds"} """ +
                    """call delegate {"project":"taltosbot","prompt":"fix the build"}""",
            )
            compose.onNodeWithContentDescription("Send").performClick()

            // agent.say: one "Agent: <project>" message per task; the same push id again replaces it.
            compose.waitForText("Agent: garden")
            compose.waitForText("Agent: taltosbot")
            compose.waitForText("Task garden, done", contentDescription = true)
            // toString of a kotlinx JsonPrimitive keeps the quotes, hence the quoted comparison
            // and the trim.
            val gardenTask = server.tasks.first { it["project"].toString() == "\"garden\"" }["id"].toString().trim('"')
            // The id is built from the task id, so this push targets the message that task already
            // produced.
            server.push("agent.say", json("""{"project":"garden","text":"Beds watered twice"}"""), id = "say-$gardenTask")
            compose.waitForText("Beds watered twice")
            assertEquals(1, count("Agent: garden"))

            // threads.changed: the title and the drawer follow.
            val thread = server.threads.single()
            server.push("threads.changed", json(
                """{"thread":{"id":"${thread.id}","name":"Beds and hoses","created_at":${thread.createdAt},"project":"garden"}}""",
            ))
            // Two nodes: the top bar title and the drawer entry.
            waitCount("Beds and hoses", 2)

            // Tasks strip: tap expands prompt, answer and times.
            compose.onNodeWithContentDescription("Task garden, done").performClick()
            compose.waitForText("ended", substring = true)
            compose.waitForText("water the beds")
            compose.waitForText("Answer")

            // A running task shows its plain state, latest activity and a running clock.
            val now = System.currentTimeMillis()
            // Created 65 s ago, so the clock starts at "1:05"; matching "1:0" allows a few seconds
            // of delay.
            server.push("tasks.changed", task("t-wait", "waiting", now - 65_000, now, activity = "asks which bed"))
            compose.waitForText("Task garden, needs you", contentDescription = true)
            compose.waitForText("asks which bed")
            val clock = clockOf("Task garden, needs you")
            assertTrue(clock, clock.startsWith("1:0"))
            // The clock must tick on its own, with no new push.
            compose.waitUntil(20_000) { clockOf("Task garden, needs you") != clock }

            // More than four visible tasks collapse; a finished task drops off after five minutes.
            (1..3).forEach { server.push("tasks.changed", task("t-q$it", "queued", now - it)) }
            val old = System.currentTimeMillis() - TASK_LINGER_MS
            // Updated 8 s short of TASK_LINGER_MS, so t-old shows first and drops about 8 s later,
            // inside the 20 s wait. That takes the count from seven tasks with four shown ("+3
            // more") to six ("+2 more").
            server.push("tasks.changed", task("t-old", "done", old - 1_000, old + 8_000))
            compose.waitForText("+3 more tasks")
            compose.waitForText("+2 more tasks")

            // LONG CONTEXT follows threads.memory, memory.always and memory.project.
            iconButton(1).performClick()
            compose.onNodeWithText("LONG CONTEXT").performClick()
            // Opening the panel shows as a "projects" tool call in the audit; the memory pushes
            // wait for it.
            seen { server.audit.any { it.what == "tool.call" && it.payload["name"].toString() == "\"projects\"" } }
            compose.waitForIdle()
            server.push("memory.always", json("""{"pins":[{"text":"Water before nine","at":1}],"limit":1500}"""))
            server.push("threads.memory", json(
                """{"thread_id":"${thread.id}","memory":{"text":"Beds were watered","upto_id":"x","at":1},""" +
                    """"usage":{"input":5,"output":6},"pins":{"pins":[{"text":"Hose leaks","at":1}],"limit":1500}}""",
            ))
            server.push("memory.project", json("""{"project":"garden","text":"Tomatoes after frost","limit":3000}"""))
            // Pins are shown with a bullet prefix.
            compose.waitForText("• Water before nine")
            compose.waitForText("• Hose leaks")
            compose.waitForText("Beds were watered")
            compose.waitForText("Tomatoes after frost")
            compose.onNodeWithContentDescription("Close").performClick()

            // agent.event: into the log, and the sessions are asked again.
            val asked = server.audit.count { it.what == "sessions.list" }
            server.push("agent.event", json("""{"project":"garden","kind":"done","detail":"hose fixed"}"""))
            seen { server.audit.count { it.what == "sessions.list" } > asked }
            goTo("Logs")
            compose.waitForText("agent[garden] done: hose fixed")

            // Sessions: status, Open with a URL, disabled without, Refresh asks again.
            goTo("Sessions")
            compose.waitForText("taltosbot")
            waitCount("idle", 2)
            // The garden row comes first and has a URL; the taltosbot row has none.
            val open = compose.onAllNodes(hasText("Open"))
            open[1].assertIsNotEnabled()
            open[0].performClick()
            // Open starts an activity from the application context, so the intent is read from its
            // shadow.
            val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("${server.url}/sessions/garden", intent.dataString)
            val before = server.audit.count { it.what == "sessions.list" }
            compose.waitForText("Refresh")
            compose.onNodeWithText("Refresh").performClick()
            seen { server.audit.count { it.what == "sessions.list" } > before }

            // tasks.list at connect: after pairing again, the server's tasks come back.
            server.revokeAll()
            // The reconnect backoff runs on the main looper's clock, which Robolectric moves only when told.
            compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); count("Pair with Taltosbot server") > 0 }
            app.pair(compose)
            compose.waitForText("Task garden, done", contentDescription = true)
            // The pushed "waiting" task is not among the tasks sent back after connecting, so
            // nothing says "needs you".
            assertEquals(0, count("needs you"))

            // Disconnected: the Sessions screen says so.
            goTo("Sessions")
            // The server is stopped while Sessions is open; the screen must notice on its own.
            server.stop()
            compose.waitForText("Server not connected")
        }
    }
}
