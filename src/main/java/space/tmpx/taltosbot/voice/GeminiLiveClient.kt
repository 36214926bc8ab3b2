package space.tmpx.taltosbot.voice

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import java.util.Base64
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import space.tmpx.taltosbot.connection.wsClientConfig
import space.tmpx.taltosbot.llm.GEMINI_BASE_URL
import space.tmpx.taltosbot.ui.EventLogger
import space.tmpx.taltosbot.ui.getStorage

/** Storage key of the Gemini Live base URL (`https://…` or `http://…`); blank or unset means [GEMINI_BASE_URL]. */
const val KEY_LIVE_BASE_URL = "gemini_live_base_url"

/** Path of the Live `BidiGenerateContent` WebSocket under the base URL. */
private const val LIVE_PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"

/** How long [GeminiLiveClient.connect] waits for `setupComplete`. */
private const val SETUP_TIMEOUT_MS = 15_000L

/** Microphone audio as the Live API takes it: 16 kHz mono PCM16. */
private const val MIC_MIME = "audio/pcm;rate=16000"

/** The base URL stored under [KEY_LIVE_BASE_URL], else [GEMINI_BASE_URL]. */
internal fun liveBaseUrl(): String =
    getStorage().getString(KEY_LIVE_BASE_URL)?.trim()?.takeIf { it.isNotEmpty() } ?: GEMINI_BASE_URL

/**
 * Gemini Live client: one `BidiGenerateContent` WebSocket (v1beta, JSON frames; the server may send
 * them as binary frames holding UTF-8 JSON). It owns the wire shapes; the session owns audio and
 * state. The API key goes in the URL, so every message that may carry the URL goes through [redact].
 */
class GeminiLiveClient(private val apiKey: String) {
    private val http = HttpClient(wsClientConfig)

    @Volatile
    private var ws: DefaultClientWebSocketSession? = null

    /**
     * Server messages after `setupComplete`, one JSON object each; completes when the socket
     * closes. Meant for one collector.
     */
    val incomingMessages: Flow<JsonObject> = flow {
        while (true) emit(receive() ?: break)
    }

    /**
     * Opens the socket to [baseUrl] (`https` becomes `wss`, `http` becomes `ws`), sends `setup`
     * and waits for `setupComplete`. Throws with the server's close reason, or on timeout; the
     * message is redacted.
     */
    suspend fun connect(
        model: String,
        systemInstruction: String,
        tools: JsonArray,
        baseUrl: String = liveBaseUrl(),
    ) {
        val wsBase = baseUrl.trimEnd('/').replaceFirst(Regex("^https://"), "wss://").replaceFirst(Regex("^http://"), "ws://")
        val session = try {
            http.webSocketSession("$wsBase$LIVE_PATH?key=$apiKey")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw IllegalStateException(redact("Gemini Live unreachable (${e.message ?: e})"))
        }
        ws = session
        send(
            buildJsonObject {
                putJsonObject("setup") {
                    put("model", if (model.startsWith("models/")) model else "models/$model")
                    putJsonObject("generationConfig") { putJsonArray("responseModalities") { add("AUDIO") } }
                    putJsonObject("systemInstruction") {
                        putJsonArray("parts") { addJsonObject { put("text", systemInstruction) } }
                    }
                    // One tool object carrying every declaration; none at all when there are no tools.
                    if (tools.isNotEmpty()) putJsonArray("tools") { addJsonObject { put("functionDeclarations", tools) } }
                    putJsonObject("inputAudioTranscription") {}
                    putJsonObject("outputAudioTranscription") {}
                }
            },
        )
        // Null on timeout, false when the socket closed first.
        val ready = withTimeoutOrNull(SETUP_TIMEOUT_MS) {
            var msg = receive()
            while (msg != null && "setupComplete" !in msg) msg = receive()
            msg != null
        }
        when (ready) {
            true -> return
            null -> throw IllegalStateException("Gemini Live setup timed out")
            false -> throw IllegalStateException(redact("Gemini Live refused the session (${closeReason() ?: "connection closed"})"))
        }
    }

    /** Sends [text] as a complete user turn. */
    suspend fun sendText(text: String) = send(
        buildJsonObject {
            putJsonObject("clientContent") {
                putJsonArray("turns") {
                    addJsonObject {
                        put("role", "user")
                        putJsonArray("parts") { addJsonObject { put("text", text) } }
                    }
                }
                put("turnComplete", true)
            }
        },
    )

    /** Sends microphone audio (16 kHz mono PCM16, little-endian) as realtime input. */
    suspend fun sendAudio(pcm: ByteArray) = send(
        buildJsonObject {
            putJsonObject("realtimeInput") {
                putJsonObject("audio") {
                    put("data", Base64.getEncoder().encodeToString(pcm))
                    put("mimeType", MIC_MIME)
                }
            }
        },
    )

    /** Answers the function call [id] (omitted when the call had none) named [name] with [response]. */
    suspend fun sendToolResponse(id: String?, name: String, response: JsonObject) = send(
        buildJsonObject {
            putJsonObject("toolResponse") {
                putJsonArray("functionResponses") {
                    addJsonObject {
                        id?.let { put("id", it) }
                        put("name", name)
                        put("response", response)
                    }
                }
            }
        },
    )

    /** The socket's close code and reason once it has closed, or null if none came within a second. */
    suspend fun closeReason(): String? =
        withTimeoutOrNull(1_000L) { ws?.closeReason?.await() }?.let { "${it.code} ${it.message}".trim() }

    /** Masks the API key; a blank key is left alone. */
    fun redact(text: String): String = if (apiKey.isBlank()) text else text.replace(apiKey, "***")

    /**
     * Closes the socket (close handshake for at most two seconds, in the background) and the HTTP
     * client. Safe to call more than once.
     */
    fun close() {
        val session = ws
        ws = null
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (session != null) withTimeoutOrNull(2_000L) { session.close() }
            } catch (_: Throwable) {
                // The socket may already be gone; there is nothing left to release but below.
            } finally {
                session?.cancel()
                http.close()
            }
        }
    }

    private suspend fun send(msg: JsonObject) {
        val session = ws ?: throw IllegalStateException("Gemini Live not connected")
        session.send(Frame.Text(msg.toString()))
    }

    /** The next JSON object from the server; null once the socket has closed. Unparseable frames are skipped. */
    private suspend fun receive(): JsonObject? {
        while (true) {
            val session = ws ?: return null
            val frame = session.incoming.receiveCatching().getOrNull() ?: return null
            val text = when (frame) {
                is Frame.Text -> frame.readText()
                is Frame.Binary -> frame.data.decodeToString()
                else -> continue
            }
            try {
                return Json.parseToJsonElement(text) as? JsonObject ?: continue
            } catch (e: Exception) {
                EventLogger.log("VoiceSession: unparseable Live frame skipped", isError = true)
            }
        }
    }
}
