package space.tmpx.taltosbot.voice

import space.tmpx.taltosbot.ui.EventLogger

// Sends [text] to the live client; a failure is logged (redacted) instead of thrown.
internal suspend fun VoiceSession.sendTextSafely(text: String) {
    try {
        // A send failure does not end the session here, unlike an audio send failure.
        client.sendText(text)
    } catch (t: Throwable) {
        EventLogger.log(client.redact("VoiceSession: text send failed: ${t.message}"), true)
    }
}
