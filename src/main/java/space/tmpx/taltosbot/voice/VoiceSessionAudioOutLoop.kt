package space.tmpx.taltosbot.voice

import space.tmpx.taltosbot.ui.EventLogger

// Collects outgoing audio frames until at least 4096 bytes are buffered, then sends them.
// On send failure, end the session instead of looping with a dead socket.
internal suspend fun VoiceSession.runAudioOutLoop() {
    var buf = ByteArray(0)
    for (frame in audioOutChannel) {
        // Each append copies into a new array, so buffering costs grow with the batch size.
        buf += frame
        // Frames summing to under 4096 bytes stay buffered; anything left when the channel closes
        // is never sent.
        if (buf.size >= 4096) {
            try {
                client.sendAudio(buf)
                buf = ByteArray(0)
            } catch (t: Throwable) {
                EventLogger.log(client.redact("VoiceSession: audio send failed: ${t.message}"), true)
                end(client.redact("Voice connection lost (${t.message ?: t})"))
                return
            }
        }
    }
}
