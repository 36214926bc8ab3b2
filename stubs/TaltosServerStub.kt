// Stand-in for the Taltosbot server (the real one runs coding agents on other machines and serves a
// notes vault). This is a plain stand-in, not the real server: an in-memory Ktor server on
// 127.0.0.1 that speaks the app's wire format (pairing, /api/v1/me, /api/v1/config, the /api/v1/ws
// socket with its requests, tools and pushes) and answers from the request and its own state.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

/** One memory note (a pin): its text and when it was written (epoch ms). */
data class StubNote(val text: String, val at: Long)

/** A thread as the stand-in keeps it; read it in tests through [TaltosServerStub.threads]. */
class StubThread(val id: String, var name: String, val createdAt: Long) {
    var lastAccessedAt: Long = createdAt
    var project: String? = null
    /** Entries as the app uploaded them (`threads.append`), by entry id, in first-seen order. */
    val entries = LinkedHashMap<String, JsonObject>()
    /** Compaction memory `{text, upto_id, at}`, null until compacted. */
    var memory: JsonObject? = null
    val pins = mutableListOf<StubNote>()
    var usageInput = 0L
    var usageOutput = 0L
}

/** A request the stand-in saw: an HTTP route ("POST /api/v1/pair") or a socket event ("tool.call"). */
data class StubSeen(val what: String, val payload: JsonObject)

class TaltosServerStub(
    /** Gemini key handed out by `/api/v1/config` (give the same one to [GeminiStub]). */
    val geminiKey: String = "stub-gemini-key",
    /** Voice (Live) model id handed out as `gemini_model`. */
    val voiceModel: String = "stub-live-model",
    /** Text model id handed out as `gemini_text_model`. */
    val textModel: String = "stub-text-model",
    /** Project names the `projects` tool lists and `delegate`/`set_project` accept. */
    projects: List<String> = listOf("taltosbot", "garden"),
    /** Notes folder `search_regexp` searches; default stubs/notes found from the working dir. */
    notesDir: File? = null,
    /** Delay between a delegated task's states (queued → working → done). */
    val taskStepMs: Long = 300,
) {
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var server: EmbeddedServer<*, *>? = null
    private val ids = AtomicInteger()
    private val projectNames = projects.toList()
    val notesDir: File = notesDir
        ?: listOf("stubs/notes", "../stubs/notes", "../main/stubs/notes").map(::File).firstOrNull { it.isDirectory }
        ?: File("stubs/notes")

    private class Device(val id: String, val name: String)
    private val devices = LinkedHashMap<String, Device>()
    private val sockets = LinkedHashMap<DefaultWebSocketServerSession, String>()
    private val threadMap = LinkedHashMap<String, StubThread>()
    private val always = mutableListOf<StubNote>()
    private val projectMap = LinkedHashMap<String, MutableList<StubNote>>()
    private val taskMap = LinkedHashMap<String, JsonObject>()
    private val seen = mutableListOf<StubSeen>()

    /** Port bound on 127.0.0.1 (0 before [start]). */
    var port: Int = 0; private set
    /** The pairing code made by [start] (upper case, as the app's parser makes it). */
    var code: String = ""; private set
    val url: String get() = "http://127.0.0.1:$port"
    /** base64url (no padding) of `{"code":…,"urls":["http://127.0.0.1:<port>"]}`, as a QR code would carry it. */
    val connectString: String
        get() = Base64.getUrlEncoder().withoutPadding().encodeToString(
            buildJsonObject { put("code", code); putJsonArray("urls") { add(url) } }.toString().toByteArray(),
        )

    val threads: List<StubThread> get() = synchronized(lock) { threadMap.values.toList() }
    fun thread(id: String): StubThread? = synchronized(lock) { threadMap[id] }
    val alwaysNotes: List<StubNote> get() = synchronized(lock) { always.toList() }
    fun projectNotes(project: String): List<StubNote> = synchronized(lock) { projectMap[project].orEmpty().toList() }
    val tasks: List<JsonObject> get() = synchronized(lock) { taskMap.values.toList() }
    /** Device tokens currently paired (token → device id). */
    val tokens: Map<String, String> get() = synchronized(lock) { devices.mapValues { it.value.id } }
    /** Authenticated sockets open right now. */
    val openSockets: Int get() = synchronized(lock) { sockets.size }
    val audit: List<StubSeen> get() = synchronized(lock) { seen.toList() }
    /** Projects whose agent session `sessions.list` reports without a URL. */
    @Volatile var sessionsWithoutUrl: Set<String> = emptySet()

    fun start(): TaltosServerStub {
        code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val (s, p) = startLocal {
            install(WebSockets)
            routing {
                post("/api/v1/pair") { pair(call) }
                get("/api/v1/me") {
                    val d = device(call) ?: return@get call.json(HttpStatusCode.Unauthorized, err("device not paired"))
                    call.json(HttpStatusCode.OK, buildJsonObject {
                        put("device_id", d.id); put("name", d.name); put("server", "taltosbot stand-in")
                    })
                }
                get("/api/v1/config") {
                    device(call) ?: return@get call.json(HttpStatusCode.Unauthorized, err("device not paired"))
                    call.json(HttpStatusCode.OK, buildJsonObject {
                        put("gemini_api_key", geminiKey); put("gemini_model", voiceModel); put("gemini_text_model", textModel)
                    })
                }
                webSocket("/api/v1/ws") { serve() }
            }
        }
        server = s
        port = p
        return this
    }

    fun stop() {
        scope.cancel()
        server?.stop(100, 1000)
        server = null
    }

    /** Makes [token] invalid: `/api/v1/me` and `/api/v1/config` answer 401, `auth` gets `auth.error`, its open sockets are closed. */
    fun revoke(token: String) {
        val open = synchronized(lock) {
            devices.remove(token)
            sockets.filterValues { it == token }.keys.toList()
        }
        runBlocking { open.forEach { runCatching { it.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "device token revoked")) } } }
    }

    fun revokeAll() = tokens.keys.forEach(::revoke)

    /** Sends a push `{event, ts, payload}` (with `id` when given) to every authenticated socket. */
    fun push(event: String, payload: JsonObject, id: String? = null) = runBlocking { pushNow(event, payload, id) }

    // --- HTTP -----------------------------------------------------------------------------------

    private fun record(what: String, payload: JsonObject) = synchronized(lock) { seen += StubSeen(what, payload) }

    private suspend fun ApplicationCall.json(status: HttpStatusCode, body: JsonObject) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private fun device(call: ApplicationCall): Device? {
        record("${call.request.httpMethod.value} ${call.request.uri}", JsonObject(emptyMap()))
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: return null
        return synchronized(lock) { devices[token] }
    }

    private suspend fun pair(call: ApplicationCall) {
        val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
        record("POST /api/v1/pair", body ?: JsonObject(emptyMap()))
        val given = body?.s("code")?.trim()?.uppercase()
            ?: return call.json(HttpStatusCode.BadRequest, err("pairing code missing"))
        if (given != code) return call.json(HttpStatusCode.Forbidden, err("invalid pairing code"))
        val token = "tok-" + List(32) { "0123456789abcdef".random() }.joinToString("")
        val id = "dev-${ids.incrementAndGet()}"
        synchronized(lock) { devices[token] = Device(id, body?.s("name") ?: "device") }
        call.json(HttpStatusCode.OK, buildJsonObject {
            put("device_token", token); put("device_id", id); putJsonArray("server_urls") { add(url) }
        })
    }

    // --- WebSocket ------------------------------------------------------------------------------

    private suspend fun DefaultWebSocketServerSession.serve() {
        var token: String? = null
        try {
            for (frame in incoming) {
                val text = frame.textOrNull() ?: continue
                val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
                val event = msg.s("event") ?: continue
                val id = msg.s("id")
                val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
                record(event, if (event == "auth") JsonObject(emptyMap()) else payload)
                if (event == "auth") {
                    val t = payload.s("token")
                    val d = synchronized(lock) { t?.let { devices[it] }?.also { sockets[this] = t!! } }
                    if (d == null) {
                        send(Frame.Text(msgOf("auth.error", null, err("device not paired")).toString()))
                        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "device not paired"))
                        return
                    }
                    token = t
                    send(Frame.Text(msgOf("auth.ok", null, buildJsonObject { put("device_id", d.id) }).toString()))
                    continue
                }
                val reply = if (token == null) msgOf("error", id, err("not authenticated")) else try {
                    msgOf(event, id, handle(event, payload))
                } catch (e: Exception) {
                    msgOf("error", id, err(e.message ?: e.toString()))
                }
                send(Frame.Text(reply.toString()))
            }
        } finally {
            synchronized(lock) { sockets.remove(this) }
        }
    }

    private fun msgOf(event: String, refId: String?, payload: JsonObject, pushId: String? = null) = buildJsonObject {
        put("event", event)
        if (refId != null) put("ref_id", refId)
        if (pushId != null) put("id", pushId)
        put("ts", now())
        put("payload", payload)
    }

    private suspend fun pushNow(event: String, payload: JsonObject, pushId: String? = null) {
        val text = msgOf(event, null, payload, pushId).toString()
        val open = synchronized(lock) { sockets.keys.toList() }
        open.forEach { runCatching { it.send(Frame.Text(text)) } }
    }

    /** Answers one socket request; a thrown exception becomes an `error` reply. */
    private suspend fun handle(event: String, p: JsonObject): JsonObject = when (event) {
        "tools.list" -> buildJsonObject { put("tools", TOOLS) }
        "tool.call" -> buildJsonObject {
            val name = p.s("name") ?: error("tool name missing")
            val args = p["args"] as? JsonObject ?: JsonObject(emptyMap())
            put("result", callTool(name, args, p.s("thread_id")))
        }
        "sessions.list" -> buildJsonObject { put("sessions", sessionsJson()) }
        "tasks.list" -> buildJsonObject { put("tasks", JsonArray(tasks)) }
        "threads.list" -> buildJsonObject { put("threads", JsonArray(threads.sortedByDescending { it.lastAccessedAt }.map(::threadJson))) }
        "threads.create" -> {
            val t = newThread(p.s("name"))
            pushNow("threads.changed", buildJsonObject { put("thread", threadJson(t)) })
            buildJsonObject { put("thread", threadJson(t)); put("always", alwaysJson()) }
        }
        "threads.get" -> {
            val t = need(p.s("id"))
            synchronized(lock) { t.lastAccessedAt = now() }
            loadedJson(t)
        }
        "threads.compact" -> {
            val t = need(p.s("id"))
            val changed = synchronized(lock) { compact(t) }
            if (changed) pushMemory(t)
            buildJsonObject {
                t.memory?.let { put("memory", it) }
                put("usage", usageJson(t)); put("pins", pinsJson(t.pins, THREAD_LIMIT))
            }
        }
        "threads.set_project" -> buildJsonObject { put("thread", setProject(need(p.s("id")), p.s("project") ?: "")) }
        "threads.rename" -> buildJsonObject { put("thread", rename(need(p.s("id")), p.s("name") ?: "")) }
        "threads.usage" -> {
            val t = need(p.s("id"))
            synchronized(lock) {
                t.usageInput += (p["input"] as? JsonPrimitive)?.longOrNull ?: 0
                t.usageOutput += (p["output"] as? JsonPrimitive)?.longOrNull ?: 0
            }
            buildJsonObject { put("usage", usageJson(t)) }
        }
        "threads.append" -> {
            val t = need(p.s("id"))
            val list = (p["entries"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            synchronized(lock) {
                list.forEach { e -> e.s("id")?.let { t.entries[it] = e } }
                t.lastAccessedAt = now()
            }
            buildJsonObject { put("appended", list.size); put("entries", t.entries.size) }
        }
        else -> error("unknown request $event")
    }

    // --- threads and memory ---------------------------------------------------------------------

    private fun now() = System.currentTimeMillis()

    private fun need(id: String?): StubThread = synchronized(lock) { threadMap[id ?: ""] } ?: error("no thread ${id ?: "(no id)"}")

    private fun newThread(name: String?): StubThread = synchronized(lock) {
        val t = StubThread("th-${ids.incrementAndGet()}", name?.takeIf { it.isNotBlank() } ?: "New thread", now())
        threadMap[t.id] = t
        t
    }

    private fun threadJson(t: StubThread) = synchronized(lock) {
        buildJsonObject {
            put("id", t.id); put("name", t.name); put("created_at", t.createdAt)
            put("last_accessed_at", t.lastAccessedAt); t.project?.let { put("project", it) }
        }
    }

    private fun usageJson(t: StubThread) = synchronized(lock) {
        buildJsonObject { put("input", t.usageInput); put("output", t.usageOutput) }
    }

    private fun pinsJson(notes: List<StubNote>, limit: Int) = synchronized(lock) {
        buildJsonObject {
            putJsonArray("pins") { notes.forEach { n -> add(buildJsonObject { put("text", n.text); put("at", n.at) }) } }
            put("size", size(notes)); put("limit", limit)
        }
    }

    private fun alwaysJson() = pinsJson(always, ALWAYS_LIMIT)

    private fun projectJson(project: String) = synchronized(lock) {
        val notes = projectMap[project].orEmpty()
        buildJsonObject {
            put("project", project); put("text", notes.joinToString("\n") { it.text })
            put("size", size(notes)); put("limit", PROJECT_LIMIT)
        }
    }

    private fun size(notes: List<StubNote>) = notes.sumOf { it.text.length + 1 }

    private fun loadedJson(t: StubThread) = buildJsonObject {
        put("thread", threadJson(t))
        put("entries", synchronized(lock) { JsonArray(t.entries.values.toList()) })
        synchronized(lock) { t.memory }?.let { put("memory", it) }
        put("usage", usageJson(t))
        put("pins", pinsJson(t.pins, THREAD_LIMIT))
        put("always", alwaysJson())
        t.project?.let { put("project_memory", projectJson(it)) }
    }

    /** Folds the entries after the last compaction into the memory text; false when nothing was new. */
    private fun compact(t: StubThread): Boolean {
        val all = t.entries.values.toList()
        val upto = t.memory?.s("upto_id")
        val fresh = all.drop(all.indexOfFirst { it.s("id") == upto } + 1)
            .filter { it.s("kind") in setOf("user", "model", "agent") && !it.s("text").isNullOrBlank() }
        if (fresh.isEmpty()) return false
        val lines = fresh.map { "${it.s("kind")}: ${it.s("text")!!.take(120)}" }
        val text = listOfNotNull(t.memory?.s("text"), lines.joinToString("\n")).joinToString("\n")
        t.memory = buildJsonObject { put("text", text); put("upto_id", all.last().s("id")); put("at", now()) }
        return true
    }

    private suspend fun pushMemory(t: StubThread) = pushNow("threads.memory", buildJsonObject {
        put("thread_id", t.id)
        synchronized(lock) { t.memory }?.let { put("memory", it) }
        put("usage", usageJson(t)); put("pins", pinsJson(t.pins, THREAD_LIMIT))
    })

    private suspend fun rename(t: StubThread, name: String): JsonObject {
        require(name.isNotBlank()) { "name is empty" }
        synchronized(lock) { t.name = name.trim() }
        return threadJson(t).also { pushNow("threads.changed", buildJsonObject { put("thread", it) }) }
    }

    private suspend fun setProject(t: StubThread, project: String): JsonObject {
        require(project.isEmpty() || project in projectNames) { "unknown project '$project' (known: ${projectNames.joinToString()})" }
        synchronized(lock) { t.project = project.ifEmpty { null } }
        return threadJson(t).also { pushNow("threads.changed", buildJsonObject { put("thread", it) }) }
    }

    /** The notes list of [scope] for thread [t], with its limit and name. */
    private fun scopeNotes(scope: String, t: StubThread?): Triple<MutableList<StubNote>, Int, String> = when (scope) {
        "thread" -> Triple((t ?: error("no thread for scope thread")).pins, THREAD_LIMIT, "thread")
        "always" -> Triple(always, ALWAYS_LIMIT, "always")
        "project" -> {
            val p = t?.project ?: error("this thread has no project; set_project first")
            Triple(projectMap.getOrPut(p) { mutableListOf() }, PROJECT_LIMIT, "project $p")
        }
        else -> error("scope must be thread, always or project")
    }

    private suspend fun pushScope(scope: String, t: StubThread?) = when (scope) {
        "thread" -> pushMemory(t!!)
        "always" -> pushNow("memory.always", alwaysJson())
        else -> pushNow("memory.project", projectJson(t!!.project!!))
    }

    // --- tools ----------------------------------------------------------------------------------

    private suspend fun callTool(name: String, a: JsonObject, threadId: String?): JsonObject {
        val t = threadId?.let { synchronized(lock) { threadMap[it] } }
        fun thread() = t ?: error("no thread_id given or unknown thread")
        return try {
            when (name) {
                "projects" -> buildJsonObject {
                    putJsonArray("projects") {
                        projectNames.forEach { p ->
                            add(buildJsonObject {
                                put("name", p)
                                put("threads", threads.count { it.project == p })
                                put("tasks", tasks.count { it.s("project") == p })
                            })
                        }
                    }
                }
                "set_project" -> buildJsonObject { put("thread", setProject(thread(), a.s("project") ?: "")) }
                "rename_thread" -> buildJsonObject { put("thread", rename(thread(), a.s("name") ?: "")) }
                "switch_thread" -> switchThread(a, t)
                "memory_note" -> memoryNote(a, t)
                "memory_forget" -> memoryForget(a, t)
                "memory_read" -> memoryRead(a)
                "delegate" -> delegate(a, t)
                "search_regexp" -> searchRegexp(a)
                "web_search" -> buildJsonObject {
                    put("query", a.s("query") ?: "")
                    putJsonArray("results") {}
                    put("note", "No web access here: this stand-in server has no internet connection.")
                }
                "end_conversation" -> buildJsonObject { put("ok", true); put("ended", true) }
                else -> error("unknown tool $name")
            }
        } catch (e: IllegalStateException) {
            err(e.message ?: "failed")
        } catch (e: IllegalArgumentException) {
            err(e.message ?: "failed")
        }
    }

    private fun findThread(ref: String): StubThread? = synchronized(lock) {
        threadMap[ref] ?: threadMap.values.firstOrNull { it.name.equals(ref, true) }
            ?: threadMap.values.firstOrNull { it.name.contains(ref, true) }
    }

    private suspend fun switchThread(a: JsonObject, current: StubThread?): JsonObject {
        val ref = a.s("thread")?.takeIf { it.isNotBlank() }
        val target = if (ref != null) {
            findThread(ref) ?: return buildJsonObject {
                put("error", "no thread matches '$ref'")
                putJsonArray("threads") { threads.forEach { add(it.name) } }
            }
        } else newThread(a.s("name")).also { t ->
            current?.project?.let { synchronized(lock) { t.project = it } }
            pushNow("threads.changed", buildJsonObject { put("thread", threadJson(t)) })
        }
        synchronized(lock) { target.lastAccessedAt = now() }
        return buildJsonObject {
            put("thread", threadJson(target)); put("created", ref == null)
            put("entries", synchronized(lock) { target.entries.size })
        }
    }

    private suspend fun memoryNote(a: JsonObject, t: StubThread?): JsonObject {
        val text = a.s("text")?.trim()?.takeIf { it.isNotEmpty() } ?: error("text is empty")
        val scope = a.s("scope") ?: "thread"
        val replaces = a.s("replaces")?.takeIf { it.isNotBlank() }
        val result = synchronized(lock) {
            val (notes, limit, label) = scopeNotes(scope, t)
            val old = replaces?.let { r -> notes.indexOfFirst { it.text.contains(r, true) }.takeIf { it >= 0 } ?: error("no $label note contains '$r'") }
            val grown = size(notes) + text.length + 1 - (old?.let { notes[it].text.length + 1 } ?: 0)
            if (grown > limit) error("$label memory is full ($grown/$limit chars); forget something first")
            if (old != null) notes[old] = StubNote(text, now()) else notes += StubNote(text, now())
            buildJsonObject {
                put("ok", true); put("scope", label); put("size", grown); put("limit", limit)
                if (replaces != null) put("replaced", replaces)
                if (grown * 10 > limit * 8) put("warning", "$label memory is ${grown * 100 / limit}% full")
            }
        }
        pushScope(scope, t)
        return result
    }

    private suspend fun memoryForget(a: JsonObject, t: StubThread?): JsonObject {
        val text = a.s("text")?.takeIf { it.isNotBlank() } ?: error("text is empty")
        val scopes = a.s("scope")?.let { listOf(it) } ?: listOfNotNull("thread".takeIf { t != null }, "always", "project".takeIf { t?.project != null })
        val removed = mutableListOf<String>()
        val touched = mutableListOf<String>()
        synchronized(lock) {
            for (scope in scopes) {
                val notes = scopeNotes(scope, t).first
                val gone = notes.filter { it.text.contains(text, true) }
                if (gone.isNotEmpty()) { notes.removeAll(gone); removed += gone.map { it.text }; touched += scope }
            }
        }
        touched.forEach { pushScope(it, t) }
        return buildJsonObject {
            putJsonArray("removed") { removed.forEach { add(it) } }
            if (removed.isEmpty()) put("note", "no note contains '$text'")
        }
    }

    private fun memoryRead(a: JsonObject): JsonObject {
        val ref = a.s("thread")?.takeIf { it.isNotBlank() }
        val project = a.s("project")?.takeIf { it.isNotBlank() }
        require(ref != null || project != null) { "give thread or project" }
        return buildJsonObject {
            if (ref != null) {
                val t = findThread(ref) ?: error("no thread matches '$ref'")
                put("thread", threadJson(t))
                synchronized(lock) {
                    t.memory?.s("text")?.let { put("memory", it) }
                    putJsonArray("pins") { t.pins.forEach { add(it.text) } }
                    putJsonArray("recent") {
                        t.entries.values.filter { !it.s("text").isNullOrBlank() && it.s("kind") != "marker" }
                            .takeLast(10).forEach { add("${it.s("kind")}: ${it.s("text")}") }
                    }
                }
            }
            if (project != null) {
                require(project in projectNames) { "unknown project '$project'" }
                putJsonObject("project") {
                    put("name", project)
                    putJsonArray("notes") { projectNotes(project).forEach { add(it.text) } }
                    putJsonArray("threads") { threads.filter { it.project == project }.forEach { add(it.name) } }
                }
            }
        }
    }

    private fun searchRegexp(a: JsonObject): JsonObject {
        val pattern = a.s("pattern")?.takeIf { it.isNotEmpty() } ?: error("pattern is empty")
        val regex = try {
            Regex(pattern, if ((a["ignore_case"] as? JsonPrimitive)?.contentOrNull == "true") setOf(RegexOption.IGNORE_CASE) else emptySet())
        } catch (e: Exception) {
            error("bad pattern: ${e.message}")
        }
        val under = a.s("path")?.trim('/')?.takeIf { it.isNotEmpty() }
        val files = notesDir.walkTopDown().filter { it.isFile }.map { it to it.relativeTo(notesDir).path }
            .filter { under == null || it.second.startsWith(under) }.sortedBy { it.second }.toList()
        val matches = files.flatMap { (f, rel) ->
            f.readLines().mapIndexedNotNull { i, line -> if (regex.containsMatchIn(line)) Triple(rel, i + 1, line) else null }
        }
        return buildJsonObject {
            put("files_searched", files.size); put("count", matches.size)
            if (matches.size > MAX_MATCHES) put("truncated", true)
            putJsonArray("matches") {
                matches.take(MAX_MATCHES).forEach { (rel, n, line) ->
                    add(buildJsonObject { put("path", rel); put("line", n); put("text", line) })
                }
            }
        }
    }

    // --- delegated tasks ------------------------------------------------------------------------

    private suspend fun delegate(a: JsonObject, t: StubThread?): JsonObject {
        val project = a.s("project") ?: error("project missing")
        require(project in projectNames) { "unknown project '$project' (known: ${projectNames.joinToString()})" }
        val prompt = a.s("prompt")?.takeIf { it.isNotBlank() } ?: error("prompt is empty")
        val id = "task-${ids.incrementAndGet()}"
        val created = now()
        val ahead = tasks.count { it.s("project") == project && it.s("state") !in setOf("done", "failed") }
        val task = update(id, buildJsonObject {
            put("id", id); put("project", project); t?.let { put("thread_id", it.id) }; put("prompt", prompt)
            put("state", "queued"); put("queue_pos", ahead); put("created_at", created); put("updated_at", created)
        })
        pushNow("tasks.changed", buildJsonObject { put("task", task) })
        scope.launch {
            delay(taskStepMs)
            val started = now()
            val working = update(id, buildJsonObject {
                put("state", "working"); put("queue_pos", JsonNull); put("started_at", started); put("updated_at", started)
                put("last_activity", "reading the prompt")
            })
            pushNow("tasks.changed", buildJsonObject { put("task", working) })
            pushNow("agent.event", buildJsonObject { put("project", project); put("kind", "started"); put("detail", prompt) })
            delay(taskStepMs)
            val done = now()
            val answer = "Done with \"$prompt\" in ${(done - created) / 100 / 10.0} s. " +
                "(Stand-in agent of $project: nothing was run.)"
            val finished = update(id, buildJsonObject {
                put("state", "done"); put("updated_at", done); put("answer", answer); put("last_activity", "finished")
            })
            pushNow("tasks.changed", buildJsonObject { put("task", finished) })
            pushNow("agent.say", buildJsonObject {
                put("project", project); put("text", answer); put("task_id", id); t?.let { put("thread_id", it.id) }
            }, pushId = "say-$id")
            pushNow("agent.event", buildJsonObject { put("project", project); put("kind", "done"); put("detail", answer) })
        }
        return buildJsonObject {
            put("ok", true); put("task_id", id); put("project", project); put("state", "queued"); put("queue_pos", ahead)
            put("note", "The agent's answer arrives later as a message.")
        }
    }

    private fun update(id: String, changes: JsonObject): JsonObject = synchronized(lock) {
        val merged = JsonObject((taskMap[id] ?: JsonObject(emptyMap())) + changes)
        taskMap[id] = merged
        merged
    }

    private fun sessionsJson() = buildJsonArray {
        tasks.groupBy { it.s("project") ?: "?" }.forEach { (project, list) ->
            add(buildJsonObject {
                put("project", project)
                put("status", if (list.any { it.s("state") !in setOf("done", "failed") }) "busy" else "idle")
                put("tmux", "taltos-$project")
                if (project !in sessionsWithoutUrl) put("url", "$url/sessions/$project")
            })
        }
    }

    companion object {
        const val THREAD_LIMIT = 1500
        const val ALWAYS_LIMIT = 1500
        const val PROJECT_LIMIT = 3000
        const val MAX_MATCHES = 50

        fun err(message: String) = buildJsonObject { put("error", message) }
        fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        fun tool(name: String, description: String, required: List<String> = emptyList(), props: JsonObjectBuilder.() -> Unit) =
            buildJsonObject {
                put("name", name); put("description", description)
                putJsonObject("parameters") {
                    put("type", "object")
                    putJsonObject("properties", props)
                    if (required.isNotEmpty()) putJsonArray("required") { required.forEach { add(it) } }
                }
            }

        fun JsonObjectBuilder.prop(name: String, type: String, description: String, enum: List<String>? = null) =
            putJsonObject(name) {
                put("type", type); put("description", description)
                if (enum != null) putJsonArray("enum") { enum.forEach { add(it) } }
            }

        val TOOLS: JsonArray = buildJsonArray {
            add(tool("projects", "List the projects the server knows.") {})
            add(tool("set_project", "Set the project of the current thread (empty string: none).", listOf("project")) {
                prop("project", "string", "Project name")
            })
            add(tool("rename_thread", "Rename the current thread.", listOf("name")) { prop("name", "string", "A few words") })
            add(tool("switch_thread", "Switch to another thread, or start a new one when `thread` is left out.") {
                prop("thread", "string", "Id or name of an existing thread")
                prop("name", "string", "Name for a new thread")
            })
            add(tool("memory_note", "Write a short memory note.", listOf("text")) {
                prop("text", "string", "One short keyword line")
                prop("scope", "string", "Where it applies (default thread)", listOf("thread", "always", "project"))
                prop("replaces", "string", "Text of the note this one replaces")
            })
            add(tool("memory_forget", "Remove the notes containing a text.", listOf("text")) {
                prop("text", "string", "Text the notes to drop contain")
                prop("scope", "string", "Only this scope", listOf("thread", "always", "project"))
            })
            add(tool("memory_read", "Read another thread's or a project's memory.") {
                prop("thread", "string", "Id or name of a thread")
                prop("project", "string", "Project name")
            })
            add(tool("delegate", "Hand work to a project's agent; the answer arrives later.", listOf("project", "prompt")) {
                prop("project", "string", "Project name")
                prop("prompt", "string", "Clear instructions for the agent")
            })
            add(tool("search_regexp", "Search the notes vault with a regular expression, line by line.", listOf("pattern")) {
                prop("pattern", "string", "Regular expression")
                prop("path", "string", "Only files under this path")
                prop("ignore_case", "boolean", "Case-insensitive match")
            })
            add(tool("web_search", "Search the web for fresh facts.", listOf("query")) { prop("query", "string", "Search query") })
            add(tool("end_conversation", "End the voice conversation.") {})
        }
    }
}
