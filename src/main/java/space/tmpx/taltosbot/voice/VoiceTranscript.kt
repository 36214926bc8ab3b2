/*
 * Immutable value pairing a role with text, flagged partial or final.
 */
package space.tmpx.taltosbot.voice

/**
 * Entries are final unless isPartial is passed as true.
 */
data class VoiceTranscript(
    val role: String,
    val text: String,
    val isPartial: Boolean = false
)
