package space.tmpx.taltosbot.voice

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Short client-side audio cues, each a sequence of tones. */
enum class VoiceCue(internal val notes: List<CueNote>) {
    /** Search: two rising notes. */
    SEARCH(listOf(CueNote(587.3, 55), CueNote(784.0, 70))),

    /** Agent reply: two rising notes. */
    AGENT_REPLY(listOf(CueNote(880.0, 110), CueNote(1318.5, 220))),
}

/** Sample rate of the generated PCM16 cues. */
internal const val CUE_SAMPLE_RATE = 24000

private const val CUE_AMPLITUDE = 0.16
private const val CUE_ATTACK_MS = 4.0

internal fun cuePcm(cue: VoiceCue): ByteArray {
    var total = 0
    // Integer division per note, e.g. 55 ms gives 55 * 24000 / 1000 = 1320 samples.
    cue.notes.forEach { total += it.ms * CUE_SAMPLE_RATE / 1000 }
    // Two bytes per 16-bit mono sample.
    val out = ByteArray(total * 2)
    var pos = 0
    for (note in cue.notes) {
        val n = note.ms * CUE_SAMPLE_RATE / 1000
        for (i in 0 until n) {
            val t = i * 1000.0 / CUE_SAMPLE_RATE
            // Linear 4 ms attack, then exponential decay reaching e^-4 of the peak at the note's
            // end.
            val env = minOf(1.0, t / CUE_ATTACK_MS) * exp(-4.0 * t / note.ms)
            val sample = (sin(2.0 * PI * note.hz * i / CUE_SAMPLE_RATE) * env * CUE_AMPLITUDE * 32767).toInt()
            // Little-endian: low byte first.
            out[pos++] = (sample and 0xFF).toByte()
            out[pos++] = ((sample shr 8) and 0xFF).toByte()
        }
    }
    return out
}
