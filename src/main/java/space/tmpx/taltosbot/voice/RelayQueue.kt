package space.tmpx.taltosbot.voice

import space.tmpx.taltosbot.ui.EventLogger

internal suspend fun VoiceSession.relayQueuedText() {
    for (text in relayQueue) {
        // Hold each queued relay until the session is quiet before sending it.
        awaitQuiet()
        // A failed send is logged and skipped, so the loop moves on to the next queued text.
        try {
            client.sendText(text)
            // Called only after a successful send.
            modelOwesSpeech()
        } catch (t: Throwable) {
            EventLogger.log(client.redact("VoiceSession: relay send failed: ${t.message}"), isError = true)
        }
    }
}
