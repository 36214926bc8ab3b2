package space.tmpx.taltosbot

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import space.tmpx.taltosbot.voice.TaltosVoiceService
import space.tmpx.taltosbot.voice.VoiceCue
import space.tmpx.taltosbot.voice.cuePcm
import stubs.GeminiStub

@RunWith(RobolectricTestRunner::class)
class VoiceJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Collects every PCM buffer written to AudioTrack, so that the search cue can be found in it;
     * both the listener and the check synchronize on this stream.
     */
    private val played = ByteArrayOutputStream()

    /**
     * Counts over the unmerged tree, so text inside merged buttons is still found; substring=false
     * demands an exact match, so Talk and Stop match only whole labels.
     */
    private fun count(text: String, substring: Boolean = true) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().size

    /**
     * Waits at most 20 s; on timeout it prints the unmerged semantics tree, then fails with what
     * was awaited.
     */
    private fun ComposeTestRule.waitFor(what: String, check: () -> Boolean) = try {
        waitUntil(20_000) { check() }
    } catch (e: Throwable) {
        println(onRoot(useUnmergedTree = true).printToString())
        throw AssertionError("not seen: $what", e)
    }

    /**
     * commit() writes synchronously, so the new address is stored before the next tap.
     */
    private fun live(url: String) =
        app.getSharedPreferences("taltosbot", Context.MODE_PRIVATE).edit().putString("gemini_live_base_url", url).commit()

    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun say(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        tap("Send")
    }

    /** Plays the system's part: runs the service the app started, or delivers its STOP. */
    private fun deliverServiceIntents(service: ServiceController<TaltosVoiceService>?) =
        shadowOf(app).nextStartedService?.let { intent ->
            assertEquals(TaltosVoiceService::class.java.name, intent.component?.className)
            (service ?: Robolectric.buildService(TaltosVoiceService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
                .also { if (shadowOf(it.get()).isStoppedBySelf) it.destroy() }
        }

    /**
     * Read fresh on each access, as the number of notifications the shadow NotificationManager
     * holds at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

    @Test
    fun talkTypeToolRelayStopFailAndEndByTheModel() {
        // Both permissions are granted before launch, so the voice start does not lack them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        TestApp().use { t ->
            t.launch().pair(compose)
            // A Live address that takes the connection and never answers holds the pill at its spinner.
            ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { hold ->
                live("http://127.0.0.1:${hold.localPort}")
                tap("Start voice")
                compose.waitFor("spinner") {
                    // The spinner is a Stop voice node holding an indeterminate progress bar, and
                    // exactly one must exist.
                    val spinner = hasContentDescription("Stop voice") and hasAnyDescendant(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                    compose.onAllNodes(spinner, true).fetchSemanticsNodes().size == 1
                }
                tap("Stop voice")
                compose.waitFor("Talk after stop while connecting") { count("Talk", false) == 1 }
            }
            // Drops any service start left from the aborted attempt, so that deliverServiceIntents
            // sees only the next one.
            shadowOf(app).clearStartedServices()
            live(t.gemini.baseUrl)
            tap("Start voice")
            compose.waitFor("Stop") { count("Stop", false) == 1 }
            compose.waitFor("voice started") { count("voice started") == 1 }
            // Null makes the helper build and create the service; the returned controller is kept
            // so that the later STOP reaches the same instance.
            val service = deliverServiceIntents(null)
            // Exactly one notification is expected while the service runs.
            assertEquals(1, notifications)
            compose.waitFor("microphone audio") { t.gemini.audioBytesReceived > 0 }

            say("hello there my dear voice friend")
            compose.waitFor("merged reply") { count("You said: hello there my dear voice friend") == 1 }
            assertEquals(1, count("You said"))

            say("call search_regexp {\"pattern\":\"voice\"}")
            compose.waitFor("tool row") { compose.onAllNodes(hasContentDescription("Tool search_regexp"), true).fetchSemanticsNodes().size == 1 }
            compose.waitFor("tool answer") { count("search_regexp returned:") == 1 }
            val cue = cuePcm(VoiceCue.SEARCH)
            compose.waitFor("search cue") {
                val p = synchronized(played) { played.toByteArray() }
                (0..p.size - cue.size).any { i -> p[i] == cue[0] && p.copyOfRange(i, i + cue.size).contentEquals(cue) }
            }
            assertTrue(t.server.audit.any { it.what == "tool.call" && it.payload.toString().contains("search_regexp") })

            // A server push of agent.say must reach the chat with a line saying it is not the user
            // speaking.
            t.server.push("agent.say", buildJsonObject { put("project", "garden"); put("text", "Roses watered") })
            compose.waitFor("relayed agent message") { count("This is not the user speaking") == 1 }

            tap("Stop voice")
            compose.waitFor("voice ended") { count("Talk", false) == 1 && count("voice ended") == 1 }
            // Passing the same controller delivers the STOP intent; the helper destroys the
            // service once it has stopped itself, and no notification should remain.
            deliverServiceIntents(service)
            assertEquals(0, notifications)
            // Token usage must reach the server's single thread record.
            compose.waitFor("usage reported") { t.server.threads.single().usageInput > 0 }

            // A Live server that refuses the key: the start fails and says so, the key masked.
            val other = GeminiStub(apiKey = "other-key").start()
            try {
                live(other.baseUrl)
                tap("Start voice")
                compose.waitFor("failure note") { count("Voice session failed: ") == 1 && count("Talk", false) == 1 }
                // The failure text must not show the harness's own key anywhere on screen.
                assertEquals(0, count("stub-gemini-key"))
            } finally {
                other.stop()
            }

            // The model ends the conversation itself.
            live(t.gemini.baseUrl)
            tap("Start voice")
            compose.waitFor("Stop again") { count("Stop", false) == 1 }
            say("call end_conversation")
            compose.waitFor("ended by the model") { count("Talk", false) == 1 && count("voice ended") == 2 }

            // Left running, the session ends at the nine-minute limit and says why.
            tap("Start voice")
            compose.waitFor("Stop for the limit") { count("Stop", false) == 1 }
            // Advancing the main looper's clock past nine minutes fires the time limit without any
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9).plusSeconds(1))
            compose.waitFor("limit note") { count("Talk", false) == 1 && count("Voice off: 9 min limit. Tap the mic to go on.") == 1 }
        }
    }
}
