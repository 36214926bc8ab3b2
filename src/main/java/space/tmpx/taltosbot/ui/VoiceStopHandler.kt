package space.tmpx.taltosbot.ui

import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import space.tmpx.taltosbot.voice.VoiceSession

/**
 * Stops the voice session with the given reason, but only if it is still the
 * controller's active session.
 */
internal class VoiceStopHandler(
    private val controller: AppController,
    private val sessionRef: Ref.ObjectRef<VoiceSession>,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        // Launched on the controller scope, so the stop can happen after invoke returns.
        controller.scope.launch {
            // A stale session's stop request is ignored when a different session is now active.
            if (controller.voiceSession === sessionRef.element) controller.stopVoice(reason, true)
        }
    }
}
