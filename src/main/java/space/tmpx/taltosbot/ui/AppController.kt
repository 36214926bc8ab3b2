package space.tmpx.taltosbot.ui

import space.tmpx.taltosbot.connection.Entry
import space.tmpx.taltosbot.voice.VoiceTranscript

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
        // it, follows a partial, or is a prefix of it.
        val merged = when {
            transcript.isPartial -> text
            text.startsWith(last.text) -> text
            last.partial -> text
            // A final shorter text that is a prefix of the entry replaces it, so it can shorten
            // the entry.
            last.text.startsWith(text) -> text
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
