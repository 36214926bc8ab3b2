/*
 * Checks the voice rules without a UI. The first test covers how transcript pieces merge into the
 * last chat entry. The second covers how a VoiceSession turns raw Live messages into transcripts,
 * usage totals, a quiet wait and a single end callback. The third covers how tool calls react to
 * cancellation by the server and by the caller. Messages go straight to handleIncomingMessage, so
 * no socket is involved.
 */
package space.tmpx.taltosbot

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import space.tmpx.taltosbot.connection.Entry
import space.tmpx.taltosbot.ui.mergeVoiceTranscript
import space.tmpx.taltosbot.voice.VoiceSession
import space.tmpx.taltosbot.voice.VoiceTranscript
import space.tmpx.taltosbot.voice.runCancellableBody

class VoiceRulesTest {
    /**
     * A session with a placeholder key and model and no tools, whose tool runner returns an empty
     * object; only onEnd varies.
     */
    private fun session(onEnd: (String) -> Unit = {}) =
        VoiceSession("key", "m", "", JsonArray(emptyList()), emptyMap(), { _, _ -> JsonObject(emptyMap()) }, onEnd)

    private suspend fun VoiceSession.receive(vararg messages: String) =
        messages.forEach { handleIncomingMessage(Json.parseToJsonElement(it).jsonObject) }

    @Test
    fun transcriptsMergeIntoOneVoiceEntryPerSide() {
        // Merges with the fixed id "new" and time 9, so a freshly created entry is easy to
        // recognise.
        fun merge(last: Entry?, text: String, partial: Boolean = false, role: String = "model") =
            mergeVoiceTranscript(last, VoiceTranscript(role, text, partial), "new", 9)
        val partial = Entry("v", 5, "model", "You said", voice = true, partial = true)
        val final = partial.copy(partial = false)
        // A blank piece gives null.
        assertNull(merge(partial, "  ", true))
        // A partial piece replaces the partial entry's text, trimmed.
        assertEquals(partial.copy(text = "You said: hi"), merge(partial, "You said: hi ", true))
        // A final piece replaces the partial text outright and clears the partial flag.
        assertEquals(final.copy(text = "Other"), merge(partial, "Other"))
        // Against a final entry, text that extends it replaces it, text it already starts with
        // gives null, and other text is appended after a space: "You said" plus "again" gives "You
        // said again".
        assertEquals(final.copy(text = "You said: hi"), merge(final, "You said: hi"))
        assertNull(merge(final, "You"))
        assertEquals(final.copy(text = "You said again"), merge(final, "again"))
        assertNull(merge(final, "You said"))
        // Another role, a last entry that is not voice, or no entry at all starts a new entry.
        assertEquals(Entry("new", 9, "user", "hm", voice = true, partial = true), merge(final, "hm", true, "user"))
        assertEquals(Entry("new", 9, "model", "hi", voice = true), merge(final.copy(voice = false), "hi"))
        assertEquals(Entry("new", 9, "model", "hi", voice = true), merge(null, "hi"))
    }

    @Test
    fun sessionEmitsGrowingPartialsThenFinalsSumsUsageWaitsForQuietAndEndsOnce() = runBlocking {
        val ends = mutableListOf<String>()
        val s = session { ends += it }
        // Collects the first five transcripts concurrently; take(5) ends the collection.
        val seen = async { s.transcripts.take(5).toList() }
        // Once speech is owed, awaitQuiet keeps waiting until the turn completes.
        s.modelOwesSpeech()
        val quiet = launch { s.awaitQuiet() }
        s.receive(
            """{"serverContent":{"outputTranscription":{"text":"You "}}}""",
            """{"serverContent":{"outputTranscription":{"text":"said"}}}""",
            """{"serverContent":{"inputTranscription":{"text":"hm"}}}""",
        )
        // Lets the quiet waiter run; it must still be waiting after transcription pieces alone.
        yield()
        assertFalse(quiet.isCompleted)
        // turnComplete turns the pending partials into finals and releases the waiter; two goAway
        // messages check that onEnd fires once.
        s.receive(
            """{"serverContent":{"turnComplete":true}}""",
            """{"usageMetadata":{"promptTokenCount":10,"responseTokenCount":3}}""",
            """{"usageMetadata":{"promptTokenCount":20,"candidatesTokenCount":4}}""",
            """{"goAway":{}}""", """{"goAway":{}}""",
        )
        quiet.join()
        assertEquals(
            listOf(
                VoiceTranscript("model", "You ", true), VoiceTranscript("model", "You said", true),
                VoiceTranscript("model", "You said"), VoiceTranscript("user", "hm", true), VoiceTranscript("user", "hm"),
            ),
            seen.await(),
        )
        // Input adds up to 10+20=30, output to 3+4=7 under either field name, and the context is
        // the latest prompt count, 20.
        assertEquals(listOf(30L, 7L, 20L), listOf(s.tokensIn, s.tokensOut, s.contextTokens))
        assertEquals(1, ends.size)
        s.stop()
    }

    @Test
    fun cancelledToolCallsGiveNoResultButTheCallersCancellationGoesOn() = runBlocking {
        val s = session()
        var ran = false
        // A cancellation that arrives before the call starts means the body never runs, null comes
        // back, and the id is used up.
        s.receive("""{"toolCallCancellation":{"ids":["c1"]}}""")
        assertNull(s.runCancellableBody("c1") { ran = true; JsonObject(emptyMap()) })
        assertFalse(ran)
        assertTrue(s.cancelledCalls.isEmpty())

        val started = CompletableDeferred<Unit>()
        // A server cancellation while the body runs also gives null.
        val byServer = async { s.runCancellableBody("c2") { started.complete(Unit); awaitCancellation() } }
        started.await()
        s.receive("""{"toolCallCancellation":{"ids":["c2"]}}""")
        assertNull(byServer.await())

        var returned = false
        val running = CompletableDeferred<Unit>()
        // Cancelling the caller's own job must propagate instead of becoming null, so returned
        // stays false and no call is left registered.
        val caller = launch { s.runCancellableBody("c3") { running.complete(Unit); awaitCancellation() }; returned = true }
        running.await()
        caller.cancel()
        caller.join()
        assertFalse(returned)
        assertTrue(s.runningCalls.isEmpty())
        s.stop()
    }
}
