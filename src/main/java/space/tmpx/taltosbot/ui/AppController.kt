package space.tmpx.taltosbot.ui

import space.tmpx.taltosbot.connection.Entry
import space.tmpx.taltosbot.voice.VoiceTranscript
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import space.tmpx.taltosbot.connection.ConnState
import space.tmpx.taltosbot.connection.GeminiConfig
import space.tmpx.taltosbot.connection.LoadedThread
import space.tmpx.taltosbot.connection.MARKER_VOICE_ENDED
import space.tmpx.taltosbot.connection.MARKER_VOICE_STARTED
import space.tmpx.taltosbot.connection.PairingStore
import space.tmpx.taltosbot.connection.Pins
import space.tmpx.taltosbot.connection.ProjectMemory
import space.tmpx.taltosbot.connection.ServerApi
import space.tmpx.taltosbot.connection.ServerConnection
import space.tmpx.taltosbot.connection.ServerPush
import space.tmpx.taltosbot.connection.SessionInfo
import space.tmpx.taltosbot.connection.TaskInfo
import space.tmpx.taltosbot.connection.ThreadInfo
import space.tmpx.taltosbot.connection.ThreadMemory
import space.tmpx.taltosbot.connection.TokenUse
import space.tmpx.taltosbot.connection.ToolCall
import space.tmpx.taltosbot.connection.parseConnectString
import space.tmpx.taltosbot.connection.parseThread
import space.tmpx.taltosbot.connection.toJson
import space.tmpx.taltosbot.connection.upsertTask
import space.tmpx.taltosbot.llm.CallUsage
import space.tmpx.taltosbot.llm.GEMINI_BASE_URL
import space.tmpx.taltosbot.llm.GeminiTextClient
import space.tmpx.taltosbot.llm.estimateTokens
import space.tmpx.taltosbot.llm.historyChars
import space.tmpx.taltosbot.llm.pinnedChars
import space.tmpx.taltosbot.llm.runTextTurn
import space.tmpx.taltosbot.llm.textHistory
import space.tmpx.taltosbot.llm.textSystemInstruction
import space.tmpx.taltosbot.llm.voiceSystemInstruction
import space.tmpx.taltosbot.update.UpdateInfo
import space.tmpx.taltosbot.update.checkForUpdate
import space.tmpx.taltosbot.voice.VoiceCue
import space.tmpx.taltosbot.voice.VoiceSession

/**
 * Tool names in backticks must match the names the tools are registered under, or the model calls
 * tools that do not exist.
 */
const val SYSTEM_INSTRUCTION =
    "You are Taltosbot, a voice front end. " +
        "You have read-only access to the user's notes vault through your tools. " +
        "You cannot write, save, build or do longer work yourself: " +
        "for any of that, call `delegate` with the right project and a clear prompt. " +
        "`delegate` returns immediately; the project agent's answer arrives later as a message for you to relay. " +
        "Fresh facts from outside the vault: `web_search`. " +
        "Speak caveman brief, except when asked to elaborate. Single word confirms, yes/no answers when possible. " +
        "Paths, file and folder names: say only the relevant part, usually the last name, no extension. " +
        "Skip Johnny Decimal numbers: say \"Taxes\", not \"12.03 Taxes\" or \"10-19 Finance\". " +
        "Never read out server directories or full paths unless asked. " +
        "In tool calls use the exact path, numbers included. " +
        "Once the topic is clear, name the thread with `rename_thread` (a few words), without mentioning it. " +
        "User wants a new thread or conversation, or to go back to another one: `switch_thread`. " +
        "User says remember / note / do not forget: `memory_note`, one short keyword line. " +
        "Standing rule for this conversation: `memory_note` too, without mentioning it. " +
        "Always / everywhere / from now on: scope `always`. " +
        "Rule or fact of the project: scope `project`. " +
        "Changed rule: `replaces`. Not for ordinary decisions. " +
        "Forget / drop / no longer true: `memory_forget`. " +
        "User refers to another conversation or project: `memory_read`. " +
        "User says what project they work on: `set_project`. " +
        "Tool result has `warning`, or a memory block says it is nearly full: tell the user once, offer to clean up."

/** Merges [transcript] into [last] when that is a voice entry of the same role, appending final text that neither extends nor repeats it; otherwise starts a new voice entry. Null when nothing changes. */
fun mergeVoiceTranscript(
    last: Entry?,
    transcript: VoiceTranscript,
    newId: String,
    now: Long,
): Entry? {
    val text = transcript.text.trim()
    if (text.isBlank()) return null
    if (last != null && last.voice && last.kind == transcript.role) {
        // A partial transcript replaces the text outright; a final one replaces it when it extends
        // it or follows a partial, and leaves it as it is when it repeats its start.
        val merged = when {
            transcript.isPartial -> text
            text.startsWith(last.text) -> text
            last.partial -> text
            // A final shorter text that is a prefix of the entry keeps the entry's words.
            last.text.startsWith(text) -> last.text
            else -> "${last.text} $text"
        }
        // Returning null for unchanged text lets callers skip a redundant update.
        if (merged == last.text) return null
        // The entry keeps its id and time; only text and the partial flag change.
        return last.copy(text = merged, partial = transcript.isPartial)
    }
    // Different role, non-voice or no last entry: a new entry with the caller's id and time.
    return Entry(newId, now, transcript.role, text, voice = true, partial = transcript.isPartial)
}

/**
 * App-level state holder shared by all screens.
 */
class AppController {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val api = ServerApi()
    private val storage = getStorage()
    private val store = PairingStore(storage)
    private val textClient = GeminiTextClient(
        storage.getString(KEY_TEXT_BASE_URL)?.takeIf { it.isNotBlank() }
            ?: GEMINI_BASE_URL,
    )
    /**
     * The callback runs when the server reports this device as unpaired. It clears everything,
     * then sets the error, because clearPairing does not touch pairingError.
     */
    val connection = ServerConnection(scope, api) {
        clearPairing()
        pairingError = "This device is no longer paired. Pair again."
    }

    var pairing by mutableStateOf(store.load()); private set
    var pairingBusy by mutableStateOf(false); private set
    var pairingError by mutableStateOf<String?>(null); private set
    var threads by mutableStateOf<List<ThreadInfo>>(emptyList()); private set
    var threadsError by mutableStateOf<String?>(null); internal set
    var currentThread by mutableStateOf<ThreadInfo?>(null); private set
    /** True while a thread is being loaded from the server. */
    var threadLoading by mutableStateOf(false); internal set
    var entries by mutableStateOf<List<Entry>>(emptyList()); private set
    /** Compaction note of the current thread, null while there is none. */
    var memory by mutableStateOf<ThreadMemory?>(null); private set
    /** Pins with scope always, applying in every project. */
    var always by mutableStateOf(Pins()); private set
    /** Thread-scope pins of the current thread. */
    var pins by mutableStateOf(Pins()); private set
    /** Memory of the current thread's project. */
    var projectMemory by mutableStateOf<ProjectMemory?>(null); private set
    /** Projects the server can see, names only. */
    var projects by mutableStateOf<List<String>>(emptyList()); private set
    var projectError by mutableStateOf<String?>(null); private set
    /** Token use of the current thread. */
    var usage by mutableStateOf(TokenUse()); private set
    /** Context size reported by the voice session or the text turn. */
    var contextTokens by mutableStateOf<Long?>(null); internal set
    /** True while a compaction call for the current thread is in flight. */
    var compacting by mutableStateOf(false); private set
    var compactError by mutableStateOf<String?>(null); private set
    /** IDs of the tool entries that are currently running. */
    var runningTools by mutableStateOf<Set<String>>(emptySet()); private set
    /** True while a typed message waits for the model's answer. */
    var textBusy by mutableStateOf(false); private set
    /** Agent sessions reported by the server. */
    var sessions by mutableStateOf<List<SessionInfo>>(emptyList()); private set
    /** Tasks reported by the server. */
    var tasks by mutableStateOf<List<TaskInfo>>(emptyList()); private set
    /** True while a sessions.list request is in flight. */
    var sessionsLoading by mutableStateOf(false); private set
    var sessionsError by mutableStateOf<String?>(null); private set
    var voiceState by mutableStateOf(VoiceState.Idle); private set
    /** Result of the newest update check, null when up to date. */
    var update by mutableStateOf<UpdateInfo?>(null); private set
    /** Human-readable status line for the Updates section. */
    var updateStatus by mutableStateOf<String?>(null); private set

    private var textJob: Job? = null
    private var voiceJob: Job? = null
    internal var voiceSession: VoiceSession? = null
    private var voiceMarkedThread: String? = null
    /** Text sent to the next voice session once it is active, set by [switchThread]. */
    internal var voiceSwitchNote: String? = null
    internal var loadJob: Job? = null
    private var idCounter = 0

    private val threadMutex = Mutex()
    private val dirty = linkedMapOf<String, LinkedHashMap<String, Entry>>()
    /** The running flush, at most one at a time. */
    internal var flushJob: Job? = null

    /**
     * Runs in the constructor, so pushes and connection states are collected before start() can
     * connect, and no event is emitted before someone listens.
     */
    init {
        scope.launch { connection.pushes.collect { onPush(it) } }
        scope.launch {
            connection.state.collect { if (it == ConnState.Connected) onConnected() }
        }
        pairing?.let { connection.start(it) }
        if (platformUpdateCheckSupported) checkUpdate()
    }

    /** Validates raw connect-string input and kicks off the pairing call. */
    fun submitConnectString(raw: String) {
        if (pairingBusy) return
        val parsed = try {
            parseConnectString(raw)
        } catch (e: IllegalArgumentException) {
            pairingError = e.message
            return
        }
        pairingBusy = true
        pairingError = null
        scope.launch {
            try {
                val result = api.pair(parsed, platformDeviceName)
                store.save(result)
                pairing = result
                EventLogger.log("Paired as device ${result.deviceId}")
                connection.start(result)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                pairingError = "Pairing failed: ${e.message ?: e}"
                EventLogger.log("Pairing failed: ${e.message ?: e}", isError = true)
            } finally {
                pairingBusy = false
            }
        }
    }

    fun unpair() {
        clearPairing()
        pairingError = null
    }

    private fun clearPairing() {
        // Running turns are stopped before the connection closes, so their cleanup does not call a
        // dead connection. Queued entries are thrown away with dirty.clear.
        stopTurns()
        loadJob?.cancel()
        flushJob?.cancel()
        connection.stop()
        store.clear()
        storage.remove(KEY_LAST_THREAD)
        pairing = null
        sessions = emptyList()
        tasks = emptyList()
        threads = emptyList()
        threadsError = null
        currentThread = null
        threadLoading = false
        entries = emptyList()
        resetMemory()
        always = Pins()
        projects = emptyList()
        dirty.clear()
    }

    /** Runs when the server connection is established, also after a reconnect. */
    internal fun onConnected() {
        refreshThreads()
        refreshTasks()
        // On a reconnect with a thread already on screen, the saved last thread is not reopened
        // over it. Unsaved local entries also block the reopen.
        if (currentThread == null && entries.isEmpty()) {
            storage.getString(KEY_LAST_THREAD)?.takeIf { it.isNotBlank() }?.let { selectThread(it) }
        }
        // Uploads entries still queued from before
        scheduleFlush(delayMs = 0)
    }

    /** Applies a push from the server to the shown state. */
    internal fun onPush(push: ServerPush) {
        when (push) {
            is ServerPush.AgentSay -> {
                // The server id gets the "a-" prefix so a repeated push replaces the same entry
                // instead of adding a copy.
                val id = push.id?.let { "a-$it" } ?: newId("a")
                putEntry(Entry(id, now(), "agent", text = push.text, project = push.project))
                if (voiceState == VoiceState.Active) {
                    // Framed so the model relays the message instead of taking
                    // it as the user's words
                    voiceSession?.relay(
                        "[This is not the user speaking. It is a message from the agent " +
                            "working on project \"${push.project}\", answering an earlier " +
                            "delegated request. Relay it to the user now, briefly, in the " +
                            "language you are speaking with them.]\n\n${push.text}",
                    )
                }
            }
            is ServerPush.AgentEvent -> if (push.kind != "activity") {
                EventLogger.log(
                    "agent[${push.project}] ${push.kind}" +
                        if (push.detail.isBlank()) "" else ": ${push.detail}",
                    isError = push.kind == "error",
                )
                refreshSessions()
            }
            is ServerPush.ThreadChanged -> upsertThread(push.thread)
            is ServerPush.ThreadMemoryChanged -> if (push.threadId == currentThread?.id) {
                memory = push.memory
                pins = push.pins
                usage = push.usage
            }
            is ServerPush.AlwaysChanged -> always = push.pins
            is ServerPush.ProjectMemoryChanged -> if (push.memory.project == currentThread?.project) {
                projectMemory = push.memory
            }
            is ServerPush.TaskChanged -> tasks = upsertTask(tasks, push.task)
        }
    }

    // entries ---------------------------------------------------------------

    internal fun now(): Long = Clock.System.now().toEpochMilliseconds()

    /**
     * The id is the time in base 36, then a per-instance counter, then a random suffix, so ids
     * made in the same millisecond stay unique.
     */
    internal fun newId(prefix: String): String = "$prefix${now().toString(36)}-${++idCounter}-${Random.nextInt().toUInt().toString(36)}"

    /** Shows the entry when its thread is on screen and queues it for upload to
     * its own thread. Defaults to the on-screen thread. */
    internal fun putEntry(entry: Entry, threadId: String? = currentThread?.id) {
        if (threadId == currentThread?.id) {
            // Searches from the end because updates usually touch recent rows. An existing id is
            // replaced in place, so the tool and streaming updates keep their position.
            val at = entries.indexOfLast { it.id == entry.id }
            entries = if (at >= 0) entries.toMutableList().apply { set(at, entry) } else entries + entry
        }
        if (threadId != null) {
            dirty.getOrPut(threadId) { linkedMapOf() }[entry.id] = entry
            scheduleFlush()
        }
    }

    private fun systemNote(text: String, isError: Boolean = false, threadId: String? = currentThread?.id) {
        putEntry(Entry(newId("s"), now(), "system", text, error = isError), threadId)
    }

    /** Starts the delayed flush of all queued entries. No-op when a flush is
     * already running. */
    internal fun scheduleFlush(delayMs: Long = FLUSH_DELAY_MS) {
        // A flush that is already running picks up entries added meanwhile in its retry loop, so
        // starting a second one would upload the same rows twice.
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            delay(delayMs)
            // Keeps retrying until a pass leaves nothing requeued. clearPairing cancels this loop.
            while (!flush()) delay(FLUSH_RETRY_MS)
        }
    }

    /** Uploads the queued entries per thread in batches. Entries the connected
     * server refused are dropped and logged, others go back into the queue.
     * Returns false when entries were requeued. */
    internal suspend fun flush(): Boolean {
        // Iterates over a copy of the keys because entries are removed from and re-added to the
        // map while the loop runs. Entries queued during a suspended upload land in a fresh map
        // for that thread and are left for the next pass.
        for (threadId in dirty.keys.toList()) {
            // The thread's queue is removed before sending, so putEntry calls made during the
            // upload start a new queue rather than being lost when the old one is resent.
            val pending = dirty.remove(threadId) ?: continue
            val queued = pending.values.toList()
            var sent = 0
            try {
                for (batch in batches(queued)) {
                    connection.appendEntries(threadId, batch)
                    sent += batch.size
                }
            } catch (ce: CancellationException) {
                // Only the unsent suffix goes back: with 450 queued and batches of 200, 200 and
                // 50, a cancel during the second batch requeues the last 250.
                requeue(threadId, queued.drop(sent))
                throw ce
            } catch (e: Throwable) {
                val message = e.message ?: e.toString()
                // A refusal from the connected server is not retried
                if (connection.state.value == ConnState.Connected &&
                    !message.contains("timed out") && !message.contains("not connected")
                ) {
                    EventLogger.log(
                        "Threads: append to $threadId refused, ${queued.size - sent} entries dropped ($message)",
                        isError = true,
                    )
                    continue
                }
                requeue(threadId, queued.drop(sent))
                return false
            }
        }
        // A thread refused by the server still counts as done, so the result is true unless some
        // entry was requeued or queued during the pass.
        return dirty.isEmpty()
    }

    /** Puts a failed suffix back in front of whatever was queued meanwhile,
     * later versions of a row win over the requeued stale copy. */
    private fun requeue(threadId: String, unsent: List<Entry>) {
        // The requeued entries come first so they keep their original order, and any copy queued
        // meanwhile for the same id overwrites the stale one but keeps that earlier position.
        val merged = linkedMapOf<String, Entry>()
        unsent.forEach { merged[it.id] = it }
        dirty[threadId]?.forEach { (id, entry) -> merged[id] = entry }
        dirty[threadId] = merged
    }

    private fun batches(entries: List<Entry>): List<List<Entry>> {
        val result = mutableListOf<List<Entry>>()
        var batch = mutableListOf<Entry>()
        var bytes = 0
        for (entry in entries) {
            // encodeToByteArray counts the UTF-8 bytes the frame holds, length
            // would undercount multibyte text and could push a frame over the cap
            val size = entry.toJson().toString().encodeToByteArray().size
            // A single entry larger than APPEND_MAX_BYTES still gets a batch of its own, because a
            // split only happens when the batch already holds something.
            if (batch.isNotEmpty() &&
                (batch.size >= APPEND_MAX_ENTRIES || bytes + size > APPEND_MAX_BYTES)
            ) {
                result += batch
                batch = mutableListOf()
                bytes = 0
            }
            batch += entry
            bytes += size
        }
        if (batch.isNotEmpty()) result += batch
        return result
    }

    // threads ---------------------------------------------------------------

    private fun refreshTasks() {
        scope.launch {
            try {
                tasks = connection.listTasks().fold(tasks) { acc, task -> upsertTask(acc, task) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                EventLogger.log("Server: tasks.list failed (${e.message ?: e})", isError = true)
            }
        }
    }

    fun refreshThreads() {
        if (connection.state.value != ConnState.Connected) return
        scope.launch {
            try {
                threads = connection.listThreads().sortedByDescending { it.createdAt }
                // Picks up the listed version of the current thread
                threads.find { t -> t.id == currentThread?.id }?.let { setCurrent(it) }
                threadsError = null
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                threadsError = e.message ?: e.toString()
            }
        }
    }

    private fun upsertThread(thread: ThreadInfo) {
        threads = (threads.filterNot { it.id == thread.id } + thread).sortedByDescending { it.createdAt }
        if (currentThread?.id == thread.id) setCurrent(thread)
    }

    /** Swaps in the thread object. A project change drops a project memory of
     * another project and refreshes the memory. */
    private fun setCurrent(thread: ThreadInfo) {
        val projectChanged = currentThread?.project != thread.project
        currentThread = thread
        if (projectChanged) {
            if (projectMemory?.project != thread.project) projectMemory = null
            refreshMemory()
        }
    }

    /** Shows a loaded thread: its entries, queued entries are layered over
     * what came from the server. */
    internal fun showThread(
        thread: ThreadInfo,
        loaded: List<Entry>,
        loadedMemory: ThreadMemory? = null,
        loadedUsage: TokenUse = TokenUse(),
        loadedPins: Pins = Pins(),
        loadedAlways: Pins? = null,
        loadedProject: ProjectMemory? = null,
    ) {
        resetMemory()
        memory = loadedMemory
        usage = loadedUsage
        pins = loadedPins
        if (loadedAlways != null) always = loadedAlways
        // A project memory of another project is not shown
        projectMemory = loadedProject?.takeIf { it.project == thread.project }
        val queued = dirty[thread.id]
        // Server rows are deduplicated by id, then replaced by any newer local copy still waiting
        // for upload, so unsent edits are not hidden by the older server version.
        val server = loaded.distinctBy { it.id }.map { queued?.get(it.id) ?: it }
        val seen = server.mapTo(HashSet()) { it.id }
        currentThread = thread
        // Queued entries the server does not have yet are appended after the server rows.
        entries = server + (queued?.values?.filter { it.id !in seen } ?: emptyList())
        storage.setString(KEY_LAST_THREAD, thread.id)
        // Also puts the thread into the sorted list when it is not there yet.
        upsertThread(thread)
    }

    /**
     * Returns the current thread, creating one on the server when there is
     * none. Runs under a mutex so the text and voice paths cannot both create
     * a thread.
     */
    private suspend fun ensureThread(): ThreadInfo = threadMutex.withLock {
        // A second caller waiting on the mutex finds the thread the first one made and does not
        // create another.
        currentThread?.let { return@withLock it }
        val created = connection.createThread()
        // Entries typed before the thread existed are captured here, then queued into the new
        // thread so they are uploaded with it.
        val local = entries
        showThread(created.thread, emptyList(), loadedAlways = created.always)
        // showThread cleared the queue view, and entries now equals this list again because the
        // queue map has these ids.
        local.forEach { putEntry(it, created.thread.id) }
        created.thread
    }

    /** Starts a fresh thread. */
    fun newThread() {
        if (!requireConnected()) return
        stopTurns()
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val created = connection.createThread()
                showThread(created.thread, emptyList(), loadedAlways = created.always)
                threadsError = null
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                threadsError = "New thread failed: ${e.message ?: e}"
            }
        }
    }

    /** Opens a thread, fetching it from the server. */
    fun selectThread(id: String) {
        if (id == currentThread?.id) return
        if (!requireConnected()) return
        stopTurns()
        loadJob?.cancel()
        threadLoading = true
        loadJob = scope.launch {
            try {
                val loaded: LoadedThread = connection.getThread(id)
                showThread(
                    loaded.thread,
                    loaded.entries,
                    loaded.memory,
                    loaded.usage,
                    loaded.pins,
                    loaded.always,
                    loaded.projectMemory,
                )
                threadsError = null
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                threadsError = "Thread did not open: ${e.message ?: e}"
                // A not-connected failure is no reason to forget the thread,
                // only a refusal by the connected server drops the saved one
                if (connection.state.value == ConnState.Connected &&
                    storage.getString(KEY_LAST_THREAD) == id
                ) {
                    storage.remove(KEY_LAST_THREAD)
                }
            } finally {
                // Only the newest load clears the flag
                if (loadJob == currentCoroutineContext()[Job]) threadLoading = false
            }
        }
    }

    /** Switches to a thread chosen by the model, restarting a running voice
     * session in the new thread. */
    private fun switchThread(thread: ThreadInfo, created: Boolean) {
        val resumeVoice = voiceState != VoiceState.Idle
        // The turn that called the tool, grabbed before anything else runs
        val turn = textJob
        loadJob?.cancel()
        threadLoading = true
        loadJob = scope.launch {
            try {
                // Lets the calling turn finish in the old thread first
                turn?.join()
                // The old session is stopped first so its end marker and usage go to the old
                // thread.
                if (resumeVoice) stopVoice()
                if (created) {
                    showThread(thread, emptyList())
                } else {
                    val loaded = connection.getThread(thread.id)
                    showThread(
                        loaded.thread,
                        loaded.entries,
                        loaded.memory,
                        loaded.usage,
                        loaded.pins,
                        loaded.always,
                        loaded.projectMemory,
                    )
                }
                threadsError = null
                if (resumeVoice) {
                    voiceSwitchNote = if (created) {
                        "[Switched to a new conversation.]"
                    } else {
                        "[Switched to an earlier conversation.]"
                    }
                    // The note is sent once the new session reaches Active, and stopVoice clears
                    // it if the start fails.
                    startVoice()
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                threadsError = "Thread did not open: ${e.message ?: e}"
            } finally {
                if (loadJob == currentCoroutineContext()[Job]) threadLoading = false
            }
        }
    }

    /** Renames a thread on the server. */
    fun renameThread(id: String, name: String) {
        val label = name.trim()
        if (label.isEmpty() || !requireConnected()) return
        scope.launch {
            try {
                upsertThread(connection.renameThread(id, label))
                threadsError = null
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                threadsError = "Rename failed: ${e.message ?: e}"
            }
        }
    }

    private fun resetMemory() {
        memory = null
        pins = Pins()
        projectMemory = null
        projectError = null
        usage = TokenUse()
        contextTokens = null
        compacting = false
        compactError = null
    }

    /** Non-blank user entries after the compaction note, all of them when
     * there is no note. */
    val turnsSinceCompact: Int
        get() {
            // With no compaction note, every non-blank user entry counts.
            val note = memory ?: return entries.count { it.kind == "user" && it.text.isNotBlank() }
            // If the note's uptoId is not among the entries, index is -1 and all user entries
            // count.
            val index = entries.indexOfLast { it.id == note.uptoId }
            return entries.drop(index + 1).count { it.kind == "user" && it.text.isNotBlank() }
        }

    /** Rough token estimate of what a text turn would send: system
     * instruction plus history. */
    val contextEstimate: Long
        get() {
            val system = textSystemInstruction(SYSTEM_INSTRUCTION, entries, memory, always, projectMemory, pins)
            return estimateTokens(system.length + historyChars(textHistory(entries, memory)))
        }

    /** Requests the memory state of the current thread and its project again. */
    fun refreshMemory() {
        val threadId = currentThread?.id ?: return
        if (connection.state.value != ConnState.Connected) return
        scope.launch {
            try {
                val loaded = connection.getThread(threadId)
                // The answer is dropped when the user has moved to another thread in the meantime.
                if (currentThread?.id == threadId) {
                    memory = loaded.memory
                    usage = loaded.usage
                    pins = loaded.pins
                    always = loaded.always
                    projectMemory = loaded.projectMemory?.takeIf {
                        it.project == loaded.thread.project
                    }
                    // A project change from the server goes through upsertThread, and so through
                    // setCurrent, which clears the project memory and refreshes.
                    if (loaded.thread.project != currentThread?.project) upsertThread(loaded.thread)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                EventLogger.log("Threads: memory refresh failed (${e.message ?: e})", isError = true)
            }
        }
    }

    /** Asks the server for the project list. */
    fun refreshProjects() {
        if (connection.state.value != ConnState.Connected) return
        scope.launch {
            // No try here: a thrown failure ends only this child, since the scope uses a
            // SupervisorJob.
            val result = connection.callTool("projects", buildJsonObject { })
            val names = (result["projects"] as? JsonArray).orEmpty().mapNotNull { element ->
                (element as? JsonObject)
                    ?.get("name")
                    ?.let { it as? JsonPrimitive }
                    ?.content
                    ?.takeIf { it.isNotBlank() }
            }
            // An error answer without names keeps what the picker had
            if (names.isNotEmpty() || result["error"] == null) projects = names
        }
    }

    /** Changes the current thread's project. */
    fun setProject(project: String) {
        val thread = currentThread ?: return
        // A null project compares as an empty string, so choosing "" on a thread with no project
        // does nothing.
        if (project == thread.project.orEmpty()) return
        if (connection.state.value != ConnState.Connected) {
            projectError = "Server not connected"
            return
        }
        projectError = null
        scope.launch {
            try {
                upsertThread(connection.setThreadProject(thread.id, project))
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                if (currentThread?.id == thread.id) projectError = "Project not set: ${e.message ?: e}"
            }
        }
    }

    /** Asks the server to compact the current thread's history. Queued
     * entries are flushed first. */
    fun compact() {
        val threadId = currentThread?.id ?: return
        if (compacting) return
        if (connection.state.value != ConnState.Connected) {
            compactError = "Server not connected"
            return
        }
        compacting = true
        compactError = null
        scope.launch {
            try {
                // The result is ignored. Whatever did not upload stays queued, and the compaction
                // goes ahead with what the server has.
                flush()
                val (newMemory, newUsage, newPins) = connection.compactThread(threadId)
                if (currentThread?.id == threadId) {
                    // A null memory keeps the old note rather than clearing it.
                    memory = newMemory ?: memory
                    pins = newPins
                    usage = newUsage
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                if (currentThread?.id == threadId) {
                    compactError = "Compact failed: ${e.message ?: e}"
                }
            } finally {
                // After a thread switch, resetMemory has already cleared the flag, so it is left
                // alone here.
                if (currentThread?.id == threadId) compacting = false
            }
        }
    }

    /** Stores token use on the server and shows the returned total while
     * the thread is on screen. */
    private fun reportUsage(threadId: String, input: Long, output: Long) {
        // Turns that used no tokens send nothing.
        if (input <= 0 && output <= 0) return
        scope.launch {
            try {
                val total = connection.reportUsage(threadId, input, output)
                if (currentThread?.id == threadId) usage = total
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                EventLogger.log("Threads: token use not stored (${e.message ?: e})", isError = true)
            }
        }
    }

    /** Thread operations need the server connection. */
    private fun requireConnected(): Boolean {
        if (connection.state.value == ConnState.Connected) return true
        threadsError = "Server not connected"
        return false
    }

    // sessions --------------------------------------------------------------

    /** Asks the server for the current session list. */
    fun refreshSessions() {
        if (connection.state.value != ConnState.Connected) {
            sessionsError = "Server not connected"
            return
        }
        sessionsLoading = true
        scope.launch {
            try {
                sessions = connection.listSessions()
                sessionsError = null
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                sessionsError = e.message ?: e.toString()
            } finally {
                sessionsLoading = false
            }
        }
    }

    /** Runs a tool call on the server and records it as a tool entry. */
    internal suspend fun runTool(threadId: String, name: String, args: JsonObject): JsonObject =
        withContext(Dispatchers.Main) {
            val id = newId("t")
            val call = ToolCall(name, args, calledAt = now())
            putEntry(Entry(id, call.calledAt, "tool", tool = call), threadId = threadId)
            runningTools = runningTools + id
            try {
                val result = connection.callTool(name, args, threadId)
                finishToolEntry(id, call, threadId, result)
                if (name == TOOL_SWITCH_THREAD) {
                    parseThread(result["thread"] as? JsonObject)?.let {
                        // Only the boolean true marks a created thread. Anything else opens an
                        // existing one.
                        switchThread(it, result["created"] == JsonPrimitive(true))
                    }
                }
                result
            } catch (ce: CancellationException) {
                // The entry is closed with a cancelled result
                val cancelled = buildJsonObject { put("error", "cancelled") }
                finishToolEntry(id, call, threadId, cancelled)
                throw ce
            } finally {
                runningTools = runningTools - id
            }
        }

    private fun finishToolEntry(id: String, call: ToolCall, threadId: String?, result: JsonObject) {
        putEntry(
            Entry(
                id,
                call.calledAt,
                "tool",
                tool = call.copy(result = storedResult(result), resultAt = now()),
            ),
            threadId = threadId,
        )
    }

    // Large tool results are stored as a truncated preview
    private fun storedResult(result: JsonObject): JsonElement {
        val json = result.toString()
        // The size is measured in UTF-16 chars, not bytes, and the preview holds the first
        // TOOL_RESULT_STORE_MAX chars of the serialized JSON.
        if (json.length <= TOOL_RESULT_STORE_MAX) return result
        return buildJsonObject {
            put("truncated", true)
            put("chars", json.length)
            put("preview", json.take(TOOL_RESULT_STORE_MAX))
        }
    }

    // -----------------------------------------------------------------------
    // text messages and voice session
    // -----------------------------------------------------------------------

    /** Sends a typed message: into the running voice session, or as a
     * text-mode turn when the voice session is off. Returns false when the
     * message was not sent. */
    fun sendMessage(raw: String): Boolean {
        val text = raw.trim()
        // Sends are refused while voice is connecting, so the text cannot slip into text mode just
        // before the session takes over.
        if (text.isEmpty() || voiceState == VoiceState.Connecting || textBusy) return false
        val session = voiceSession
        if (voiceState == VoiceState.Active && session != null) {
            session.sendText(text)
            // The entry goes to the on-screen thread, which is the thread the active session was
            // started in unless the user has switched.
            putEntry(Entry(newId("u"), now(), "user", text))
            return true
        }
        val cred = connection.config.value
        if (connection.state.value != ConnState.Connected || cred == null) {
            systemNote("Not sent: server not connected.", isError = true)
            return false
        }
        if (cred.apiKey.isBlank() || cred.textModel.isBlank()) {
            systemNote("Not sent: no Gemini key / text model from the server.", isError = true)
            return false
        }
        textBusy = true
        // textBusy is set before the launch so a second tap cannot start a parallel turn.
        textJob = scope.launch { runTextMessage(text, cred) }
        return true
    }

    /** One text-mode turn with the thread history, tool calls run on the
     * server through [runTool]. */
    private suspend fun runTextMessage(text: String, cred: GeminiConfig) {
        var tokensIn = 0L
        var tokensOut = 0L
        var threadId: String? = null
        try {
            val thread = ensureThread()
            threadId = thread.id
            putEntry(Entry(newId("u"), now(), "user", text), threadId = thread.id)
            val history = textHistory(entries, memory)
            val system = textSystemInstruction(SYSTEM_INSTRUCTION, entries, memory, always, projectMemory, pins)
            val pinned = pinnedChars(always, projectMemory, pins)
            EventLogger.log(
                "Context: text turn sends ${historyChars(history)} chars of history in ${history.size} turns, " +
                    "${system.length - SYSTEM_INSTRUCTION.length - pinned} chars of memory, $pinned chars of pins + project memory " +
                    "(${entries.size} entries in thread)",
            )
            // end_conversation is left out of text turns
            val tools = JsonArray(
                connection.tools.value.filterNot {
                    (it as? JsonObject)?.get("name") == JsonPrimitive(TOOL_END_CONVERSATION)
                },
            )
            val answer = runTextTurn(
                textClient,
                cred.apiKey,
                cred.textModel,
                system,
                tools,
                history,
                { call: CallUsage ->
                    tokensIn += call.input
                    tokensOut += call.output
                    // The shown context follows only while the same thread is on screen.
                    if (currentThread?.id == thread.id) contextTokens = call.input
                },
                { name, args -> runTool(thread.id, name, args) },
            )
            putEntry(Entry(newId("m"), now(), "model", text = answer), threadId = thread.id)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // The key must not end up in the shown note or the event log
            val message = (e.message ?: e.toString()).replace(cred.apiKey, "***")
            EventLogger.log("TextMode: turn failed: $message", isError = true)
            systemNote(message, isError = true, threadId = threadId ?: currentThread?.id)
        } finally {
            // Usage is reported also after a failure or a cancel, for whatever calls completed.
            threadId?.let { reportUsage(it, tokensIn, tokensOut) }
            // A newer turn owns the flag, so an older one must not clear it.
            if (textJob == currentCoroutineContext()[Job]) textBusy = false
        }
    }

    fun toggleVoice() {
        when (voiceState) {
            VoiceState.Idle -> startVoice()
            else -> stopVoice()
        }
    }

    internal fun startVoice() {
        if (!platformVoiceSupported || voiceState != VoiceState.Idle) return
        val cred = connection.config.value
        if (cred == null || cred.apiKey.isBlank() || cred.model.isBlank()) {
            systemNote("No Gemini key/model from the server yet. Connect to the server first.", isError = true)
            return
        }
        // A running typed turn is dropped, one turn at a time
        textJob?.cancel()
        // Cleared by hand because the cancelled turn checks textJob, and that check may run only
        // after the new state is set.
        textBusy = false
        voiceState = VoiceState.Connecting
        voiceJob = scope.launch { startVoiceSession(cred) }
    }

    /** Resolves the thread, builds the session and starts it. Every failure
     * goes through [stopVoice] so the state cannot be left hanging. */
    private suspend fun CoroutineScope.startVoiceSession(cred: GeminiConfig) {
        val thread = try {
            ensureThread()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            stopVoice(note = "Voice not started: ${e.message ?: e}", isError = true)
            return
        }
        val instruction = voiceSystemInstruction(SYSTEM_INSTRUCTION, entries, memory, always, projectMemory, pins)
        val pinned = pinnedChars(always, projectMemory, pins)
        EventLogger.log(
            "Context: voice start sends ${instruction.length - SYSTEM_INSTRUCTION.length - pinned} chars of memory + history, " +
                "$pinned chars of pins + project memory (${entries.size} entries in thread)",
        )
        // The callbacks compare against the session in sessionRef, so the ref is made before the
        // constructor that takes them. The session calls them from its own threads: both hand the
        // stop over to the main scope.
        val sessionRef = Ref.ObjectRef<VoiceSession>()
        val session = VoiceSession(
            cred.apiKey,
            cred.model,
            instruction,
            connection.tools.value,
            SEARCH_TOOLS.associateWith { VoiceCue.SEARCH },
            ToolCallHandler(this@AppController, thread, sessionRef),
            VoiceStopHandler(this@AppController, sessionRef),
        )
        sessionRef.element = session
        voiceSession = session
        // A child of voiceJob, so stopVoice cancels the collection together with the session.
        launch { collectVoiceTranscripts(sessionRef, thread) }
        try {
            session.start()
            // A stop that ran meanwhile owns the state
            if (voiceSession === session) {
                voiceState = VoiceState.Active
                voiceMarkedThread = thread.id
                putEntry(Entry(newId("k"), now(), "marker", MARKER_VOICE_STARTED), threadId = thread.id)
                voiceSwitchNote?.let {
                    voiceSwitchNote = null
                    session.sendText(it)
                }
                // Voice sessions are capped at VOICE_MAX_MS
                launch { waitForVoiceLimit(sessionRef) }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // The key must not end up in the shown note or the event log
            val message = (e.message ?: e.toString()).replace(cred.apiKey, "***")
            EventLogger.log("VoiceSession: failed to start: $message", isError = true)
            if (voiceSession === session) stopVoice(note = "Voice session failed: $message", isError = true)
        }
    }

    /** Tears down whatever of the voice session is running and records the
     * note, if any. */
    internal fun stopVoice(note: String? = null, isError: Boolean = false) {
        val session = voiceSession
        // Cleared before stop() so callbacks fired from inside stop see a different session and do
        // not call stopVoice again.
        voiceSession = null
        // Cancelling also stops the entry collector and the time-limit timer, since both are
        // children of this job.
        voiceJob?.cancel()
        voiceJob = null
        voiceSwitchNote = null
        runCatching { session?.stop() }
            .onFailure { e ->
                EventLogger.log("VoiceSession: stop failed: ${e.message ?: e}", isError = true)
            }
        voiceState = VoiceState.Idle
        val marked = voiceMarkedThread
        voiceMarkedThread = null
        // Usage and the end marker go only to a session that reached Active, because
        // voiceMarkedThread is set only then.
        if (session != null && marked != null) {
            if (currentThread?.id == marked) session.contextTokens?.let { contextTokens = it }
            reportUsage(marked, session.tokensIn, session.tokensOut)
        }
        // A failure before Active has no marked thread, so the note goes to the thread on screen.
        if (note != null) systemNote(note, isError, threadId = marked ?: currentThread?.id)
        marked?.let { putEntry(Entry(newId("k"), now(), "marker", MARKER_VOICE_ENDED), threadId = it) }
    }

    /** Ends whatever is running: the live voice session or the text turn. */
    private fun stopTurns() {
        // Voice is stopped first so its end marker and usage are written before the text turn is
        // cancelled.
        stopVoice()
        textJob?.cancel()
        textJob = null
        textBusy = false
    }

    // updates ---------------------------------------------------------------

    fun checkUpdate() {
        if (!platformUpdateCheckSupported) return
        updateStatus = "Checking..."
        scope.launch {
            try {
                update = checkForUpdate(api)
                updateStatus = if (update == null) "Up to date" else "Update available: ${update?.version}"
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                updateStatus = "Update check failed: ${e.message ?: e}"
                EventLogger.log("Update check failed: ${e.message ?: e}", isError = true)
            }
        }
    }

    companion object {
        private const val KEY_LAST_THREAD = "last_thread_id"
        private const val KEY_TEXT_BASE_URL = "gemini_text_base_url"

        /**
         * Upper bound on the UTF-8 size of one append batch, as measured by batches().
         */
        private const val APPEND_MAX_BYTES = 600_000

        private const val APPEND_MAX_ENTRIES = 200
        private const val FLUSH_DELAY_MS = 600L

        internal const val FLUSH_RETRY_MS = 5_000L

        internal const val TOOL_END_CONVERSATION = "end_conversation"
        private const val TOOL_SWITCH_THREAD = "switch_thread"
        private const val TOOL_RESULT_STORE_MAX = 60_000
        /**
         * 540000 ms is 9 minutes.
         */
        internal const val VOICE_MAX_MS = 540_000L

        private val SEARCH_TOOLS = setOf("web_search", "search_regexp")

        /** The single process-wide controller, created lazily. */
        val instance: AppController by lazy { AppController() }
    }
}
