package space.tmpx.taltosbot.voice

/** Ogni cue: note sequenziali a enveloppe attack/decay (niente click). */
internal class CueNote(val hz: Double, val ms: Int)
