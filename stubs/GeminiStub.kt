// Stand-in for Google's Gemini API (no model can run here): a plain stand-in, not Gemini. One Ktor
// server on 127.0.0.1 serves both the REST `POST /v1beta/models/{model}:generateContent` turn and the
// Gemini Live `BidiGenerateContent` WebSocket, with the request and error shapes the app uses, and
// answers by a fixed, documented rule applied to the request:
//   - the last user text contains `call <functionName>` (optionally followed by a JSON object of
//     arguments, e.g. `call rename_thread {"name":"Trip"}`) and that function is declared in the
//     request's tools -> the answer asks for that function call (several `call …` -> several calls);
//   - the last content is a function response -> the answer is text "<name> returned: <json>";
//   - otherwise -> the answer is text "You said: <text>".
// Token counts in `usageMetadata` are sizes / 4 (request chars for the prompt, reply chars for the answer).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin

class GeminiStub(
    /** The only key accepted (`x-goog-api-key` header, or `?key=` on the Live socket). */
    val apiKey: String = "stub-gemini-key",
    /** The only model `generateContent` accepts (bare id; the path carries `models/<id>`). */
    val textModel: String = "stub-text-model",
    /** The only model the Live `setup` accepts (as `models/<id>`). */
    val voiceModel: String = "stub-live-model",
    /** Live server messages go out as binary frames (as Gemini Live sends them) when true, else as text frames. */
    val binaryFrames: Boolean = true,
) {
    private var server: EmbeddedServer<*, *>? = null
    private val lock = Any()
    private val texts = mutableListOf<JsonObject>()
    private val live = mutableListOf<JsonObject>()
    private val asked = mutableListOf<String>()
    private val ids = AtomicInteger()
    private val audioBytes = AtomicLong()
    private val audioChunks = AtomicInteger()
    private val sessions = AtomicInteger()
    private val rejected = AtomicInteger()

    var port: Int = 0; private set
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** Live socket URL without the key (the app appends `?key=…`). */
    val liveUrl: String get() = "ws://127.0.0.1:$port$LIVE_PATH"

    /** Accepted `generateContent` request bodies, in order. */
    val textRequests: List<JsonObject> get() = synchronized(lock) { texts.toList() }
    /** Live client messages other than audio input, in order, over all sessions. */
    val liveMessages: List<JsonObject> get() = synchronized(lock) { live.toList() }
    /** Names of the function calls the stand-in asked for (text and Live). */
    val functionCallsAsked: List<String> get() = synchronized(lock) { asked.toList() }
    /** Decoded PCM bytes received as Live `realtimeInput` audio. */
    val audioBytesReceived: Long get() = audioBytes.get()
    val audioChunksReceived: Int get() = audioChunks.get()
    /** Live sockets opened (with or without a valid key). */
    val liveSessionsOpened: Int get() = sessions.get()
    /** Requests and sockets refused for a wrong key, model or body. */
    val rejectedRequests: Int get() = rejected.get()

    fun start(): GeminiStub {
        val (s, p) = startLocal {
            install(WebSockets)
            routing {
                post("/v1beta/models/{spec}") { generate(call, call.parameters["spec"] ?: "") }
                webSocket(LIVE_PATH) { live() }
            }
        }
        server = s
        port = p
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    // --- REST generateContent -------------------------------------------------------------------

    private suspend fun ApplicationCall.fail(code: Int, status: String, message: String) {
        rejected.incrementAndGet()
        respondText(
            buildJsonObject {
                putJsonObject("error") { put("code", code); put("message", message); put("status", status) }
            }.toString(),
            ContentType.Application.Json, HttpStatusCode.fromValue(code),
        )
    }

    private suspend fun generate(call: ApplicationCall, spec: String) {
        val model = spec.substringBefore(':')
        if (spec.substringAfter(':', "") != "generateContent") return call.fail(404, "NOT_FOUND", "Method not found: $spec")
        val key = call.request.headers["x-goog-api-key"] ?: call.request.queryParameters["key"]
        if (key != apiKey) return call.fail(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.")
        if (model != textModel) {
            return call.fail(404, "NOT_FOUND", "models/$model is not found for API version v1beta, or is not supported for generateContent.")
        }
        val raw = call.receiveText()
        val body = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
        val contents = body?.get("contents") as? JsonArray
        if (body == null || contents.isNullOrEmpty()) return call.fail(400, "INVALID_ARGUMENT", "Invalid JSON payload received: contents is required.")
        synchronized(lock) { texts += body }
        val declared = declaredNames(body["tools"])
        val last = contents.last() as? JsonObject ?: JsonObject(emptyMap())
        val responses = partsOf(last).mapNotNull { it["functionResponse"] as? JsonObject }
        val parts = buildJsonArray {
            if (responses.isNotEmpty()) {
                add(buildJsonObject { put("text", reportOf(responses)) })
            } else {
                val text = textOf(last)
                val calls = callsIn(text, declared)
                if (calls.isEmpty()) add(buildJsonObject { put("text", sayOf(text)) })
                calls.forEach { (name, args) ->
                    synchronized(lock) { asked += name }
                    add(buildJsonObject { putJsonObject("functionCall") { put("name", name); put("args", args) } })
                }
            }
        }
        // Gemini counts tokens with its tokenizer; this stub uses characters / 4 with a floor of
        // 1, so a 3-character body still reports 1.
        val prompt = maxOf(1, raw.length / 4)
        val answer = maxOf(1, parts.toString().length / 4)
        call.respondText(
            buildJsonObject {
                putJsonArray("candidates") {
                    add(buildJsonObject {
                        putJsonObject("content") { put("role", "model"); put("parts", parts) }
                        put("finishReason", "STOP"); put("index", 0)
                    })
                }
                putJsonObject("usageMetadata") {
                    put("promptTokenCount", prompt); put("candidatesTokenCount", answer); put("totalTokenCount", prompt + answer)
                }
                put("modelVersion", textModel)
            }.toString(),
            ContentType.Application.Json,
        )
    }

    // --- Gemini Live ----------------------------------------------------------------------------

    private suspend fun DefaultWebSocketServerSession.out(msg: JsonObject) {
        val text = msg.toString()
        send(if (binaryFrames) Frame.Binary(true, text.encodeToByteArray()) else Frame.Text(text))
    }

    private suspend fun DefaultWebSocketServerSession.refuse(reason: String) {
        rejected.incrementAndGet()
        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, reason))
    }

    private suspend fun DefaultWebSocketServerSession.live() {
        sessions.incrementAndGet()
        val key = call.request.queryParameters["key"] ?: call.request.headers["x-goog-api-key"]
        if (key != apiKey) return refuse("API key not valid. Please pass a valid API key.")
        var declared: Set<String>? = null
        var contextChars = 0L
        var heard = 0L
        for (frame in incoming) {
            val text = frame.textOrNull() ?: continue
            val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
            val input = msg["realtimeInput"] as? JsonObject
            val blobs = listOfNotNull(input?.get("audio") as? JsonObject) +
                (input?.get("mediaChunks") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            if (blobs.isEmpty()) synchronized(lock) { live += msg }
            val setup = msg["setup"] as? JsonObject
            if (setup != null) {
                val model = setup.s("model")
                if (model != "models/$voiceModel" && model != voiceModel) {
                    return refuse("$model is not found for API version v1beta, or is not supported for bidiGenerateContent.")
                }
                declared = declaredNames(setup["tools"])
                contextChars += setup.toString().length
                out(buildJsonObject { putJsonObject("setupComplete") {} })
                continue
            }
            val names = declared ?: return refuse("setup must be the first message")
            val content = msg["clientContent"] as? JsonObject
            val toolResponse = msg["toolResponse"] as? JsonObject
            when {
                content != null -> {
                    val turns = (content["turns"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                    contextChars += turns.sumOf { textOf(it).length }
                    val last = turns.lastOrNull { it.s("role") != "model" }
                    if ((content["turnComplete"] as? JsonPrimitive)?.contentOrNull == "true" && last != null) {
                        contextChars = turn(textOf(last), names, contextChars)
                    }
                }
                toolResponse != null -> {
                    val responses = (toolResponse["functionResponses"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                    val report = reportOf(responses)
                    contextChars += report.length
                    contextChars = speak(report, contextChars)
                }
                input?.s("text") != null -> contextChars = turn(input.s("text")!!, names, contextChars)
                blobs.isNotEmpty() -> for (blob in blobs) {
                    val bytes = runCatching { Base64.getDecoder().decode(blob.s("data") ?: "") }.getOrDefault(ByteArray(0))
                    audioBytes.addAndGet(bytes.size.toLong())
                    audioChunks.incrementAndGet()
                    val rate = blob.s("mimeType")?.substringAfter("rate=", "")?.toIntOrNull() ?: 16000
                    val before = heard / (rate * 2)
                    heard += bytes.size
                    val seconds = heard / (rate * 2)
                    if (seconds > before) {
                        out(buildJsonObject { putJsonObject("serverContent") { putJsonObject("inputTranscription") { put("text", (if (before > 0) " " else "") + "[heard $seconds s of audio]") } } })
                    }
                }
            }
        }
    }

    /** One user turn: a tool call when the text names a declared function, else a spoken answer. Returns the new context size. */
    private suspend fun DefaultWebSocketServerSession.turn(text: String, declared: Set<String>, context: Long): Long {
        val calls = callsIn(text, declared)
        if (calls.isEmpty()) return speak(sayOf(text), context + text.length)
        out(buildJsonObject {
            putJsonObject("toolCall") {
                putJsonArray("functionCalls") {
                    calls.forEach { (name, args) ->
                        synchronized(lock) { asked += name }
                        add(buildJsonObject { put("id", "fc-${ids.incrementAndGet()}"); put("name", name); put("args", args) })
                    }
                }
            }
        })
        return context + text.length
    }

    /** Transcription chunks, a short PCM part, usage and turnComplete for [reply]. Returns the new context size. */
    private suspend fun DefaultWebSocketServerSession.speak(reply: String, context: Long): Long {
        val cuts = reply.indices.filter { it > 0 && reply[it] == ' ' }
        val marks = listOf(0) + listOfNotNull(cuts.getOrNull(cuts.size / 3), cuts.getOrNull(2 * cuts.size / 3)).distinct() + reply.length
        marks.zipWithNext().forEach { (a, b) ->
            out(buildJsonObject { putJsonObject("serverContent") { putJsonObject("outputTranscription") { put("text", reply.substring(a, b)) } } })
        }
        out(buildJsonObject {
            putJsonObject("serverContent") {
                putJsonObject("modelTurn") {
                    putJsonArray("parts") {
                        add(buildJsonObject {
                            putJsonObject("inlineData") { put("mimeType", "audio/pcm;rate=24000"); put("data", tone(reply)) }
                        })
                    }
                }
            }
        })
        val prompt = maxOf(1L, context / 4)
        val answer = maxOf(1L, reply.length / 4L)
        out(buildJsonObject {
            putJsonObject("usageMetadata") {
                put("promptTokenCount", prompt); put("responseTokenCount", answer); put("totalTokenCount", prompt + answer)
            }
        })
        out(buildJsonObject { putJsonObject("serverContent") { put("turnComplete", true) } })
        return context + reply.length
    }

    /** base64 of a quiet 440 Hz PCM16 mono 24 kHz tone, 30 ms per word (at most 1 s). */
    private fun tone(reply: String): String {
        // Gemini Live returns the spoken reply; this stub sends only a sine tone sized by word
        // count. For example, "You said: hi" has 3 words, plus 1 gives 120 ms, which is 2880
        // samples.
        val samples = 24_000 * minOf(1000, 30 * (reply.split(' ').size + 1)) / 1000
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val v = (sin(2 * PI * 440 * i / 24_000) * 3000).toInt()
            pcm[2 * i] = (v and 0xFF).toByte(); pcm[2 * i + 1] = ((v shr 8) and 0xFF).toByte()
        }
        return Base64.getEncoder().encodeToString(pcm)
    }

    private companion object {
        const val LIVE_PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
        val CALL = Regex("""\b(?i:call)\s+([A-Za-z_][A-Za-z0-9_]*)""")

        fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        fun partsOf(content: JsonObject) = (content["parts"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

        fun textOf(content: JsonObject) = partsOf(content).mapNotNull { it.s("text") }.joinToString("").trim()

        fun sayOf(text: String) = if (text.isBlank()) "You said nothing." else "You said: $text"

        fun reportOf(responses: List<JsonObject>) =
            responses.joinToString("\n") { "${it.s("name") ?: "?"} returned: ${it["response"] ?: "{}"}" }

        /** Function names declared in a `tools` array (`[{functionDeclarations:[{name,…}]}]`). */
        fun declaredNames(tools: Any?): Set<String> = (tools as? JsonArray).orEmpty()
            .flatMap { ((it as? JsonObject)?.get("functionDeclarations") as? JsonArray).orEmpty() }
            .mapNotNull { (it as? JsonObject)?.s("name") }.toSet()

        /** Each `call <name> [{json args}]` in [text] whose name is declared, with its args ({} when none or unparsable). */
        fun callsIn(text: String, declared: Set<String>): List<Pair<String, JsonObject>> {
            val found = CALL.findAll(text).toList()
            return found.mapIndexedNotNull { i, m ->
                val name = m.groupValues[1]
                if (name !in declared) return@mapIndexedNotNull null
                val rest = text.substring(m.range.last + 1, found.getOrNull(i + 1)?.range?.first ?: text.length).trim()
                name to argsOf(rest)
            }
        }

        fun argsOf(rest: String): JsonObject {
            if (!rest.startsWith("{")) return JsonObject(emptyMap())
            var end = rest.lastIndexOf('}')
            while (end > 0) {
                runCatching { return Json.parseToJsonElement(rest.substring(0, end + 1)).jsonObject }
                end = rest.lastIndexOf('}', end - 1)
            }
            return JsonObject(emptyMap())
        }
    }
}
