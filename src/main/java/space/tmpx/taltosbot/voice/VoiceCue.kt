package space.tmpx.taltosbot.voice

/** Short client-side audio cues, each a sequence of tones. */
enum class VoiceCue(internal val notes: List<CueNote>) {
    /** Search: two rising notes. */
    SEARCH(listOf(CueNote(587.3, 55), CueNote(784.0, 70))),

    /** Agent reply: two rising notes. */
    AGENT_REPLY(listOf(CueNote(880.0, 110), CueNote(1318.5, 220))),
}
