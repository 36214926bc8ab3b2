package space.tmpx.taltosbot.voice

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import space.tmpx.taltosbot.ui.EventLogger

// Logs any uncaught throwable of the session's coroutines and ends the
// session with a redacted error message.
class VoiceSessionExceptionHandler(
    private val session: VoiceSession,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Falls back to the exception itself when message is null, so the log line is never
        // "null".
        EventLogger.log(session.client.redact("VoiceSession: uncaught: ${exception.message ?: exception}"), true)
        // Any uncaught failure ends the whole session rather than only the failing coroutine.
        session.end(session.client.redact("Voice session error: ${exception.message ?: exception}"))
    }
}
