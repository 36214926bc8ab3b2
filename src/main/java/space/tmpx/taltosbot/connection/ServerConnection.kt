package space.tmpx.taltosbot.connection

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import space.tmpx.taltosbot.ui.EventLogger
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Keeps the device's connection to the server alive and exposes it as state the
 * rest of the app can observe.
 *
 * On an unexpected close it reconnects with exponential backoff (1s, 2s, 4s … 30s),
 * re-probing every known server address before each dial. The retry loop only gives
 * up when the device token is rejected (a 401 on probe or an `auth.error`); then
 * [onUnauthorized] is invoked.
 *
 * RPCs travel over a single multiplexed WebSocket as `{event, id, ts, payload}` frames:
 * outgoing requests carry a fresh `c1`-style `id`; a reply carries that id back as
 * `ref_id` and is delivered to the matching [pending] waiter instead of a push handler.
 *
 * Threading: [pending] and [nextId] are only touched on the scope's dispatcher
 * ([confined]), so they need no lock.
 */
class ServerConnection(
    private val scope: CoroutineScope,
    private val api: ServerApi,
    private val onUnauthorized: () -> Unit,
) {
    /**
     * One client serves every reconnect. Sessions are closed per attempt, but the client itself is
     * never closed here.
     */
    private val wsClient = HttpClient { install(WebSockets) }
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow(ConnState.Disconnected)
    val state: StateFlow<ConnState> = _state

    private val _activeUrl = MutableStateFlow<String?>(null)
    val activeUrl: StateFlow<String?> = _activeUrl

    private val _config = MutableStateFlow<GeminiConfig?>(null)
    val config: StateFlow<GeminiConfig?> = _config

    private val _tools = MutableStateFlow(JsonArray(emptyList()))
    val tools: StateFlow<JsonArray> = _tools

    /**
     * Pushes are buffered up to 64. Beyond that, emit suspends the read loop until collectors
     * catch up, and the loop stops reading frames meanwhile. With no collector, emissions are
     * dropped.
     */
    private val _pushes = MutableSharedFlow<ServerPush>(extraBufferCapacity = 64)
    val pushes: SharedFlow<ServerPush> = _pushes

    private var loopJob: Job? = null
    private var ws: DefaultClientWebSocketSession? = null
    private val pending = mutableMapOf<String, CompletableDeferred<JsonObject>>()
    private var nextId = 0

    /**
     * Dispatcher every RPC is confined to, because [pending] is a plain mutable map
     * and [nextId] has no synchronization of its own: the scope's own interceptor,
     * or Dispatchers.Main when the scope has none.
     */
    private val confined = scope.coroutineContext[ContinuationInterceptor] ?: Dispatchers.Main

    /**
     * Start (or restart) supervising [pairing]. Any earlier loop is cancelled and
     * awaited before the new loop runs, so two loops never overlap.
     */
    fun start(pairing: Pairing) {
        val old = loopJob
        // The new loop cancels and joins the old one from inside its own coroutine. start
        // therefore never suspends, yet runLoop still starts only after the previous socket's
        // finally block has run.
        loopJob = scope.launch {
            old?.cancel()
            // Without the join, the old finally could null ws and fail pending waiters after the
            // new session had already set them.
            old?.join() // let the cancelled loop finish tearing its socket down first
            runLoop(pairing)
        }
    }

    /** Cancel the supervision loop and reset every exposed flow. */
    fun stop() {
        loopJob?.cancel()
        loopJob = null
        // Resetting right after cancel is a best effort. The cancelled loop's own finally can
        // still run afterwards.
        _state.value = ConnState.Disconnected
        _activeUrl.value = null
        _config.value = null
        _tools.value = JsonArray(emptyList())
    }

    // --- supervision ----------------------------------------------------------

    /**
     * Probe → connect → hold the socket until it drops → repeat with exponential
     * backoff (1s doubling to a 30s cap; the attempt after an authenticated session
     * waits 1s since that session reset the schedule). Returns only on cancellation
     * or after the device token was rejected and [onUnauthorized] was invoked.
     */
    private suspend fun runLoop(pairing: Pairing) {
        var backoff = BACKOFF_MIN_MS
        try {
            while (true) {
                _state.value = ConnState.Connecting
                val url = probe(pairing)
                // A null url means no address answered. runSocket is skipped, and that attempt
                // counts as abnormal for the backoff.
                val endedNormally = url != null && runSocket(url, pairing.token)
                // The schedule resets only after a session that authenticated. A failed probe or
                // dial keeps doubling: 1s, 2s, 4s, 8s, 16s, 30s, 30s.
                backoff = if (endedNormally) BACKOFF_MIN_MS else backoff
                _state.value = ConnState.Disconnected
                _activeUrl.value = null
                EventLogger.log("Server: reconnecting in ${backoff / 1000}s")
                delay(backoff)
                // Doubling happens after the delay, so the value just waited is the one logged.
                // The cap keeps it at 30_000 ms: 16_000 * 2 = 32_000 is clamped to 30_000.
                backoff = (backoff * 2).coerceAtMost(BACKOFF_MAX_MS)
            }
        } catch (e: UnauthorizedException) {
            EventLogger.log("Server: device token rejected, pairing cleared", isError = true)
            _state.value = ConnState.Disconnected
            _activeUrl.value = null
            onUnauthorized()
            // Supervision ends here.
        }
    }

    /** First reachable server address, or null when none answered. */
    private suspend fun probe(pairing: Pairing): String? {
        for (url in pairing.serverUrls) {
            try {
                api.me(url, pairing.token, 5_000L)
                return url
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpStatusException) {
                // Only a 401 ends supervision. Every other failure moves on to the next address.
                if (e.status == 401) throw UnauthorizedException()
                // Other status codes (404, 500, …) just mean "not me" — try next.
                EventLogger.log("Server: $url answered ${e.status}", isError = true)
            } catch (e: Throwable) {
                EventLogger.log("Server: $url unreachable (${e.message ?: e})", isError = true)
            }
        }
        return null
    }

    /**
     * One socket session against [url]. Returns whether the session got
     * authenticated; false on dial or auth failure. Throws [UnauthorizedException]
     * on `auth.error` so [runLoop] stops.
     */
    private suspend fun runSocket(url: String, token: String): Boolean {
        val wsUrl = url.replaceFirst("http", "ws") + "/api/v1/ws"
        val session = try {
            wsClient.webSocketSession(wsUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            EventLogger.log("Server: WebSocket connect failed (${e.message ?: e})", isError = true)
            return false
        }
        var authenticated = false
        try {
            session.send(
                Frame.Text(
                    buildJsonObject {
                        put("event", "auth")
                        put("payload", buildJsonObject { put("token", token) })
                    }.toString(),
                ),
            )
            // The server must answer the auth frame first. Silence for AUTH_TIMEOUT_MS, a closed
            // socket or any other event counts as a failed attempt but not as a token rejection.
            val first = withTimeoutOrNull(AUTH_TIMEOUT_MS) { session.nextJson() }
            when (first?.str("event")) {
                "auth.ok" -> authenticated = true
                "auth.error" -> throw UnauthorizedException()
                else -> {
                    EventLogger.log("Server: no auth.ok (got ${first?.str("event")})", isError = true)
                    return false
                }
            }
            ws = session
            _activeUrl.value = url
            _state.value = ConnState.Connected
            EventLogger.log("Server: connected to $url")

            // Hold the socket and route frames. Returns when the socket closes.
            coroutineScope {
                // Hydration runs alongside: its requests need this loop to route their replies.
                val hydrate = launch { afterConnect(url, token) }
                while (true) {
                    val msg = session.nextJson() ?: break
                    dispatch(msg)
                }
                // When the socket closes, hydration is cancelled here. Otherwise coroutineScope
                // would wait for it to finish before runSocket could return.
                hydrate.cancel()
            }
            EventLogger.log("Server: socket closed")
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: UnauthorizedException) {
            throw e
        } catch (e: Throwable) {
            EventLogger.log("Server: socket error (${e.message ?: e})", isError = true)
            // An error after auth.ok still reports true, so the next attempt starts again from the
            // minimum backoff.
            return authenticated
        } finally {
            ws = null
            // Snapshot the waiters and clear the map before failing them, so nothing completed
            // here is still reachable through pending. Each waiting request then throws "server
            // not connected" at once instead of sitting out its timeout.
            val waiting = pending.values.toList()
            pending.clear()
            waiting.forEach { it.completeExceptionally(ServerErrorException("server not connected")) }
            // The close handshake runs under NonCancellable because this finally block is often
            // reached through cancellation. Without it, close() would suspend in a cancelled
            // coroutine and return immediately without sending.
            withContext(NonCancellable) { session.close() }
            // Cancelling the session after close releases its reader and writer coroutines even if
            // the peer never finishes the close handshake.
            session.cancel()
        }
    }

    /** Non-text frames are skipped defensively; a null return means the socket closed. */
    private suspend fun DefaultClientWebSocketSession.nextJson(): JsonObject? {
        while (true) {
            // A closed or failed channel both read as null, which ends the session loop the same
            // way.
            val frame = incoming.receiveCatching().getOrNull() ?: return null
            if (frame is Frame.Text) {
                try {
                    // A frame that is valid JSON but not an object makes jsonObject throw. It is
                    // skipped like malformed text.
                    return json.parseToJsonElement(frame.readText()).jsonObject
                } catch (e: Exception) {
                    EventLogger.log("Server: unparseable frame skipped", isError = true)
                }
            }
        }
    }

    /**
     * Hydration after auth: fetch the config into [config] and register the
     * server-advertised tool declarations. A failed config is tolerated (logged);
     * a 401 on the config closes the socket and skips the tool registration.
     */
    private suspend fun afterConnect(url: String, token: String) {
        try {
            val cfg = api.config(url, token)
            _config.value = cfg
            EventLogger.log("Server: config received (model ${cfg.model.ifBlank { "<none>" }}, key ${if (cfg.apiKey.isBlank()) "missing" else "present"})")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpStatusException) {
            if (e.status == 401) {
                EventLogger.log("Server: config returned 401", isError = true)
                // Closing the socket ends this session; the next probe surfaces the rejection.
                runCatching { ws?.close() }
                return
            }
            EventLogger.log("Server: config failed (${e.message})", isError = true)
        } catch (e: Throwable) {
            EventLogger.log("Server: config failed (${e.message ?: e})", isError = true)
        }
        try {
            val toolsPayload = request("tools.list", buildJsonObject {})
            // A missing or non-array tools field registers an empty list instead of failing.
            val toolArray = toolsPayload["tools"] as? JsonArray ?: JsonArray(emptyList())
            _tools.value = toFunctionDeclarations(toolArray)
            EventLogger.log("Server: ${_tools.value.size} tools registered")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            EventLogger.log("Server: tools.list failed (${e.message ?: e})", isError = true)
        }
    }

    /**
     * Server tool declarations → function declarations, keeping `parameters` only
     * when its `properties` object is non-empty.
     */
    private fun toFunctionDeclarations(tools: JsonArray): JsonArray = buildJsonArray {
        for (raw in tools) {
            val tool = raw as? JsonObject ?: continue
            val name = tool.str("name") ?: continue
            add(
                buildJsonObject {
                    put("name", name)
                    put("description", tool.str("description") ?: "")
                    val params = tool["parameters"] as? JsonObject
                    // A parameters object is dropped when properties is absent, not an object, or
                    // empty. Such a declaration is sent with name and description only.
                    if (params != null && (params["properties"] as? JsonObject)?.isNotEmpty() == true) {
                        put("parameters", params)
                    }
                },
            )
        }
    }

    /** Correlate an RPC reply by `ref_id`, or hand a push to [pushes]. */
    private suspend fun dispatch(msg: JsonObject) {
        // An RPC reply echoes the request's id as ref_id and completes its waiter.
        val refId = msg.str("ref_id")
        if (refId != null) {
            // A reply whose ref_id has no waiter, because it timed out or was cancelled, is
            // dropped here and never reaches pushes.
            pending.remove(refId)?.complete(msg)
            return
        }
        // A push with no payload object is parsed against an empty object, so each field falls
        // back to its default.
        val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (msg.str("event")) {
            "agent.say" -> _pushes.emit(
                ServerPush.AgentSay(payload.str("project") ?: "?", payload.str("text") ?: "", msg.str("id")),
            )
            "agent.event" -> _pushes.emit(
                ServerPush.AgentEvent(payload.str("project") ?: "?", payload.str("kind") ?: "?", payload["detail"].asText()),
            )
            "threads.changed" -> parseThread(payload["thread"] as? JsonObject)?.let { _pushes.emit(ServerPush.ThreadChanged(it)) }
            "threads.memory" -> payload.str("thread_id")?.let {
                _pushes.emit(
                    ServerPush.ThreadMemoryChanged(
                        it,
                        parseMemory(payload["memory"] as? JsonObject),
                        parseUsage(payload["usage"] as? JsonObject),
                        parsePins(payload["pins"] as? JsonObject),
                    ),
                )
            }
            "memory.always" -> _pushes.emit(ServerPush.AlwaysChanged(parsePins(payload)))
            "memory.project" -> parseProjectMemory(payload)?.let { _pushes.emit(ServerPush.ProjectMemoryChanged(it)) }
            "tasks.changed" -> parseTask(payload["task"] as? JsonObject)?.let { _pushes.emit(ServerPush.TaskChanged(it)) }
            else -> EventLogger.log("Server: unhandled event ${msg.str("event")}")
        }
    }

    /** Text of a JSON element: a primitive's content (quotes unwrapped), anything else as JSON. */
    private fun JsonElement?.asText(): String = when (this) {
        null -> ""
        is JsonPrimitive -> contentOrNull ?: ""
        else -> toString()
    }

    // --- RPC --------------------------------------------------------------------

    /**
     * One request/response round trip. The frame's `id` becomes the waiter key; the
     * server sends it back on its reply as `ref_id`.
     * @throws ServerErrorException when not connected, on an `error` reply, or on timeout.
     */
    suspend fun request(event: String, payload: JsonObject, timeoutMs: Long = REQUEST_TIMEOUT_MS): JsonObject {
        // Confine to [confined] so the pending map and id counter are touched
        // race-free from any caller.
        return withContext(confined) { requestConfined(event, payload, timeoutMs) }
    }

    private suspend fun requestConfined(event: String, payload: JsonObject, timeoutMs: Long): JsonObject {
        val session = ws ?: throw ServerErrorException("server not connected")
        // The id is a per-connection counter plus wall-clock millis, for example
        // "c7-1700000000000". The counter keeps ids unique within this instance, because nextId is
        // only mutated on confined.
        val id = "c${++nextId}-${Clock.System.now().toEpochMilliseconds()}"
        val waiter = CompletableDeferred<JsonObject>()
        // Register the waiter before sending. A reply that arrives before send returns must
        // already find its entry, or dispatch would drop it.
        pending[id] = waiter
        try {
            session.send(
                Frame.Text(
                    buildJsonObject {
                        put("event", event)
                        put("id", id)
                        put("ts", Clock.System.now().toEpochMilliseconds())
                        put("payload", payload)
                    }.toString(),
                ),
            )
            // A timeout and a reply are told apart by null. waiter.await() never yields null,
            // since the deferred is non-nullable.
            val reply = withTimeoutOrNull(timeoutMs) { waiter.await() }
                ?: throw ServerErrorException("$event timed out")
            val replyPayload = reply["payload"] as? JsonObject ?: JsonObject(emptyMap())
            if (reply.str("event") == "error") {
                throw ServerErrorException(replyPayload.str("error") ?: "server error")
            }
            return replyPayload
        } finally {
            // Remove the waiter on every exit path: reply, timeout, send failure or cancellation.
            // This keeps pending from growing with abandoned ids. The remove is a no-op when
            // dispatch already took the entry.
            pending.remove(id)
        }
    }

    /**
     * Execute a function call on the server. Never throws for tool failures:
     * errors come back as `{ "error": "…" }`. [threadId], when given, is sent as
     * `thread_id`.
     */
    suspend fun callTool(name: String, args: JsonObject, threadId: String? = null): JsonObject {
        // This early check returns an error object instead of going through request, which would
        // throw. A disconnect between the check and the send is still caught below.
        if (ws == null) return errorResult("server not connected")
        return try {
            val reply = request(
                "tool.call",
                buildJsonObject {
                    put("name", name)
                    put("args", args)
                    if (threadId != null) put("thread_id", threadId)
                },
            )
            when (val result = reply["result"]) {
                is JsonObject -> result
                // A reply without a result field is returned whole, so the caller sees the full
                // payload.
                null -> reply
                // Non-object result: wrap so the caller still gets an object.
                else -> buildJsonObject { put("result", result) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Timeouts, error replies and disconnects all become {"error": message}. Only
            // cancellation propagates.
            errorResult(e.message ?: "tool call failed")
        }
    }

    // --- sessions / tasks -------------------------------------------------------

    /** Sessions known to the server; a blank URL is reported as null. */
    suspend fun listSessions(): List<SessionInfo> {
        val payload = request("sessions.list", buildJsonObject {})
        val sessions = payload["sessions"] as? JsonArray ?: emptyList<JsonElement>()
        return sessions.mapNotNull { it as? JsonObject }.map {
            SessionInfo(
                project = it.str("project") ?: "?",
                status = it.str("status") ?: "?",
                tmux = it.str("tmux") ?: "",
                url = it.str("url")?.takeIf(String::isNotBlank),
            )
        }
    }

    suspend fun listTasks(): List<TaskInfo> {
        val payload = request("tasks.list", buildJsonObject {})
        val tasks = payload["tasks"] as? JsonArray ?: emptyList<JsonElement>()
        return tasks.mapNotNull { parseTask(it as? JsonObject) }
    }

    // --- threads (saved chats) ----------------------------------------------------

    /** Saved chats (metadata only; transcripts are loaded on demand). */
    suspend fun listThreads(): List<ThreadInfo> {
        val payload = request("threads.list", buildJsonObject {})
        val threads = payload["threads"] as? JsonArray ?: emptyList<JsonElement>()
        return threads.mapNotNull { parseThread(it as? JsonObject) }
    }

    /** Create a saved chat; the reply may also carry the `always` pins. */
    suspend fun createThread(name: String? = null): CreatedThread {
        val payload = request("threads.create", buildJsonObject { if (name != null) put("name", name) })
        val info = parseThread(payload["thread"] as? JsonObject)
            ?: throw ServerErrorException("threads.create: no thread in reply")
        return CreatedThread(info, (payload["always"] as? JsonObject)?.let { parsePins(it) })
    }

    /** Load a saved chat with its entries, memory, usage, and pins. */
    suspend fun getThread(id: String): LoadedThread {
        val payload = request("threads.get", buildJsonObject { put("id", id) })
        val info = parseThread(payload["thread"] as? JsonObject)
            ?: throw ServerErrorException("threads.get: no thread in reply")
        val entries = payload["entries"] as? JsonArray ?: emptyList<JsonElement>()
        return LoadedThread(
            thread = info,
            entries = entries.mapNotNull { (it as? JsonObject)?.let { obj -> parseEntry(obj) } },
            memory = parseMemory(payload["memory"] as? JsonObject),
            usage = parseUsage(payload["usage"] as? JsonObject),
            pins = parsePins(payload["pins"] as? JsonObject),
            always = parsePins(payload["always"] as? JsonObject),
            projectMemory = parseProjectMemory(payload["project_memory"] as? JsonObject),
        )
    }

    /** Compact a thread's memory; the reply carries the fresh memory, usage, and pins. */
    suspend fun compactThread(id: String): Compacted {
        // Compaction gets a 100 s timeout instead of the default 30 s.
        val payload = request("threads.compact", buildJsonObject { put("id", id) }, timeoutMs = COMPACT_TIMEOUT_MS)
        return Compacted(
            parseMemory(payload["memory"] as? JsonObject),
            parseUsage(payload["usage"] as? JsonObject),
            parsePins(payload["pins"] as? JsonObject),
        )
    }

    /** Reassign a saved chat to another project. */
    suspend fun setThreadProject(id: String, project: String): ThreadInfo {
        val payload = request(
            "threads.set_project",
            buildJsonObject { put("id", id); put("project", project) },
        )
        return parseThread(payload["thread"] as? JsonObject)
            ?: throw ServerErrorException("threads.set_project: no thread in reply")
    }

    /** Report a live exchange's token deltas back to the server; returns the new usage. */
    suspend fun reportUsage(id: String, input: Long, output: Long): TokenUse {
        val payload = request(
            "threads.usage",
            buildJsonObject { put("id", id); put("input", input); put("output", output) },
        )
        return parseUsage(payload["usage"] as? JsonObject)
    }

    suspend fun renameThread(id: String, name: String): ThreadInfo {
        val payload = request("threads.rename", buildJsonObject { put("id", id); put("name", name) })
        return parseThread(payload["thread"] as? JsonObject)
            ?: throw ServerErrorException("threads.rename: no thread in reply")
    }

    suspend fun appendEntries(id: String, entries: List<Entry>) {
        request(
            "threads.append",
            buildJsonObject {
                put("id", id)
                put("entries", buildJsonArray { entries.forEach { add(it.toJson()) } })
            },
        )
    }

    /** The `{error}` object shape a tool call returns on failure (never thrown). */
    private fun errorResult(message: String): JsonObject = buildJsonObject { put("error", message) }

    private companion object {
        const val BACKOFF_MIN_MS = 1_000L
        const val BACKOFF_MAX_MS = 30_000L
        const val AUTH_TIMEOUT_MS = 10_000L
        const val REQUEST_TIMEOUT_MS = 30_000L
        const val COMPACT_TIMEOUT_MS = 100_000L
    }
}
