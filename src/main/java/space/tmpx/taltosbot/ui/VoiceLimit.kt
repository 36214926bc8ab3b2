package space.tmpx.taltosbot.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import space.tmpx.taltosbot.voice.VoiceSession

/** Stops voice after nine minutes, unless another session has taken this one's place by then. */
internal suspend fun AppController.waitForVoiceLimit(sessionRef: Ref.ObjectRef<VoiceSession>) {
    // The session is read only after the wait so it sees whoever set the reference meanwhile.
    delay(AppController.VOICE_MAX_MS)
    val session = sessionRef.element
    // Identity check: a newer session in [voiceSession] means this limit belongs to a stopped one
    // and must not stop it.
    if (voiceSession === session) {
        stopVoice("Voice off: 9 min limit. Tap the mic to go on.")
    }
}
