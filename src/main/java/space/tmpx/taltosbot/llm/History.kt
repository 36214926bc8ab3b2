package space.tmpx.taltosbot.llm

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import space.tmpx.taltosbot.connection.Entry
import space.tmpx.taltosbot.connection.Pins
import space.tmpx.taltosbot.connection.ProjectMemory
import space.tmpx.taltosbot.connection.ThreadMemory

private const val ENTRY_MAX_CHARS = 2000
private const val TEXT_MAX_CHARS = 40000
private const val TEXT_MAX_ENTRIES = 80
private const val TOOL_ARGS_MAX_CHARS = 120
private const val TOOL_RESULT_MAX_CHARS = 1500
private const val TOOL_RESULT_OLD_MAX_CHARS = 200
private const val VOICE_MAX_CHARS = 12000
private const val VOICE_MAX_ENTRIES = 40

fun voiceSystemInstruction(
    base: String,
    entries: List<Entry>,
    memory: ThreadMemory? = null,
    always: Pins = Pins(),
    project: ProjectMemory? = null,
    pins: Pins = Pins(),
): String {
    val (recent, mem) = unfolded(entries, memory)
    val head = head(base, always, project, pins, mem)
    // Counts entries first, then characters: at most 40 lines, and of those the newest that fit
    // 12000 characters including one newline each.
    val transcript =
        spoken(recent)
            .takeLast(VOICE_MAX_ENTRIES)
            .mapNotNull {
                when (it.kind) {
                    "user" -> "User: ${clip(it.text, ENTRY_MAX_CHARS)}"
                    "agent" -> "Agent (${it.project ?: "?"}): ${clip(it.text, ENTRY_MAX_CHARS)}"
                    "model" -> "You: ${clip(it.text, ENTRY_MAX_CHARS)}"
                    else -> toolLine(it)
                }
            }
            .tailWithin(VOICE_MAX_CHARS) { it.length + 1 }
    // With no transcript the voice instruction is identical to the text instruction's head.
    return if (transcript.isEmpty()) {
        head
    } else {
        head +
            "\n\nThis conversation is already running; part of it was typed, part spoken. Transcript of the latest part, oldest first (`[tool ...]` = a tool you called). Continue from it. Do not read it out, do not greet again, do not repeat answers already given.\n<transcript>\n" +
            transcript.joinToString("\n") + "\n</transcript>"
    }
}

fun textSystemInstruction(
    base: String,
    entries: List<Entry>,
    memory: ThreadMemory? = null,
    always: Pins = Pins(),
    project: ProjectMemory? = null,
    pins: Pins = Pins(),
): String = head(base, always, project, pins, unfolded(entries, memory).second)

/**
 * Structured turns, oldest first. Agent messages and earlier tool calls go in the user role,
 * marked so the model knows they are not from the user. The kept tail starts with a user turn,
 * and consecutive turns of the same role are joined into one.
 *
 * With memory, only the entries past what the summary covers go in.
 */
fun textHistory(
    entries: List<Entry>,
    memory: ThreadMemory? = null,
): List<JsonObject> {
    val recent = spoken(unfolded(entries, memory).first).takeLast(TEXT_MAX_ENTRIES)
    // Is -1 when no model reply is kept, which makes every tool result count as recent and get the
    // longer limit.
    val lastModel = recent.indexOfLast { it.kind == "model" }
    val turns =
        recent.mapIndexedNotNull { i, entry ->
            when (entry.kind) {
                "user" -> Pair("user", clip(entry.text, ENTRY_MAX_CHARS))
                "agent" ->
                    Pair(
                        "user",
                        "[Not the user: message from the agent working on project \"${entry.project ?: "?"}\"]\n" +
                            clip(entry.text, ENTRY_MAX_CHARS),
                    )
                "model" -> Pair("model", clip(entry.text, ENTRY_MAX_CHARS))
                else ->
                    entry.tool?.let { call ->
                        // Results after the last model reply are kept longer than older ones.
                        val limit =
                            if (i > lastModel) {
                                TOOL_RESULT_MAX_CHARS
                            } else {
                                TOOL_RESULT_OLD_MAX_CHARS
                            }
                        // Tool calls with no result still produce a turn, marked "no result".
                        val result = call.result?.toString()?.let { clip(it, limit) } ?: "no result"
                        Pair(
                            "user",
                            "[Earlier tool call, for context: ${call.name}(${clip(call.args.toString(), TOOL_ARGS_MAX_CHARS)}) -> $result]",
                        )
                    }
            }
        }
    // Trimming by budget can leave agent or tool turns first, so leading non-user turns are
    // dropped; the window may end up empty when no user turn survives.
    val window =
        turns
            .tailWithin(TEXT_MAX_CHARS) { it.second.length }
            .dropWhile { it.first != "user" }
    val coalesced = ArrayList<Pair<String, String>>()
    for ((role, text) in window) {
        val last = coalesced.lastOrNull()
        if (last != null && last.first == role) {
            // Same-role turns are joined with a newline, so an agent message or tool call right
            // after a user message lands in the same user turn.
            coalesced[coalesced.lastIndex] = Pair(role, "${last.second}\n$text")
        } else {
            coalesced.add(Pair(role, text))
        }
    }
    return coalesced.map { (role, text) -> textContent(role, text) }
}

/** Total length of the text parts across the contents. */
fun historyChars(contents: List<JsonObject>): Int =
    contents.sumOf { c ->
        (c["parts"] as? JsonArray)
            ?.sumOf { ((it as? JsonObject)?.get("text") as? JsonPrimitive)?.content?.length ?: 0 }
            ?: 0
    }

/** Rough token estimate, four characters per token. */
fun estimateTokens(chars: Int): Long = (chars / 4).toLong()

// Memory blocks at or above this fullness get a note asking the model to offer a cleanup.
const val MEMORY_WARN_PERCENT = 80

fun memoryFullPercent(
    size: Int,
    limit: Int,
): Int = if (limit <= 0) 0 else (size.toLong() * 100 / limit).toInt()

// The line appended to a memory block once it is getting full, empty below the threshold.
private fun fullLine(
    role: String,
    size: Int,
    limit: Int,
): String {
    val pct = memoryFullPercent(size, limit)
    return if (pct < MEMORY_WARN_PERCENT) {
        ""
    } else {
        "\n${role} memory $pct% full: tell the user once, offer to clean it up"
    }
}

// The always-pins, the project notes and the thread pins, each as a tagged block; empty ones
// are left out.
private fun pinBlocks(
    always: Pins,
    project: ProjectMemory?,
    pins: Pins,
): List<String> =
    listOfNotNull(
        always.takeIf { it.pins.isNotEmpty() }?.let { p ->
            "Rules and facts for every conversation, set by the user.\n<always>\n" +
                p.pins.joinToString("\n") { it.text } + "\n</always>" + fullLine("always", p.size, p.limit)
        },
        project?.takeIf { it.text.isNotBlank() }?.let {
            "Notes of the active project, from its `.taskbot.md`: rules, facts, finished tasks.\n" +
                "<project name=\"${it.project}\">\n${it.text.trimEnd()}\n" +
                "</project>" + fullLine("project", it.size, it.limit)
        },
        pins.takeIf { it.pins.isNotEmpty() }?.let { p ->
            "Pinned for this conversation by the user or by you. Hold as true, above the memory below.\n<pinned>\n" +
                p.pins.joinToString("\n") { it.text } + "\n</pinned>" + fullLine("thread", p.size, p.limit)
        },
    )

/**
 * Order is base, pin blocks, then memory, joined by blank lines; the pinned text tells the model
 * it outranks the memory that follows it.
 */
private fun head(
    base: String,
    always: Pins,
    project: ProjectMemory?,
    pins: Pins,
    memory: ThreadMemory?,
): String = (listOf(base) + pinBlocks(always, project, pins) + listOfNotNull(memory?.memoryBlock())).joinToString("\n\n")

fun pinnedChars(
    always: Pins,
    project: ProjectMemory?,
    pins: Pins,
): Int = pinBlocks(always, project, pins).sumOf { it.length + 2 }

// The memory summary as a tagged block, with how the model should treat it.
private fun ThreadMemory.memoryBlock(): String =
    "Memory of this conversation so far: where things stand. Treat it as known; the user sees the same text. `State` = what was agreed, `Recent` = the latest turns in short.\n<memory>\n$text\n</memory>"

// The entries after the one the memory covers up to; if that entry is not found, all entries
// and no memory.
private fun unfolded(
    entries: List<Entry>,
    memory: ThreadMemory?,
): Pair<List<Entry>, ThreadMemory?> {
    if (memory == null) return Pair(entries, null)
    // Matches the last entry with that id; entries up to and including it are covered by the
    // summary and left out.
    val cut = entries.indexOfLast { it.id == memory.uptoId }
    // If the covered entry is no longer in the list, the summary is ignored and every entry is
    // sent, so nothing is lost between summary and history.
    return if (cut < 0) Pair(entries, null) else Pair(entries.drop(cut + 1), memory)
}

private fun clip(
    text: String,
    max: Int,
): String = if (text.length <= max) text else text.take(max) + "\u2026"

/**
 * Returns null for a non-tool entry without a call, which mapNotNull then skips.
 */
private fun toolLine(entry: Entry): String? {
    val tool = entry.tool ?: return null
    // Empty args are shown as "()" rather than the JSON "{}".
    val args = if (tool.args.isEmpty()) "" else clip(tool.args.toString(), TOOL_ARGS_MAX_CHARS)
    return "[tool ${tool.name}($args)]"
}

// Tool entries with a call, and user, agent and model entries with text.
private fun spoken(entries: List<Entry>): List<Entry> =
    entries.filter {
        // Entries of any other kind, tool entries without a call and blank messages are never sent
        // to the model.
        when (it.kind) {
            "tool" -> it.tool != null
            "user", "agent", "model" -> it.text.isNotBlank()
            else -> false
        }
    }

// The longest tail within the budget, but at least the last item.
private fun <T> List<T>.tailWithin(
    maxChars: Int,
    size: (T) -> Int,
): List<T> {
    var used = 0
    val kept = ArrayDeque<T>()
    for (item in asReversed()) {
        used += size(item)
        // The first item from the end is always kept even if it alone exceeds the budget, so a
        // single oversized entry still goes in.
        if (used > maxChars && kept.isNotEmpty()) break
        kept.addFirst(item)
    }
    return kept
}
