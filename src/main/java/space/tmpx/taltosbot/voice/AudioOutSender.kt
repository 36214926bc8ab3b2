package space.tmpx.taltosbot.voice

// Hands each audio chunk to the session's audio-out channel without suspending.
internal class AudioOutSender(private val session: VoiceSession) : (ByteArray) -> Unit {
    override fun invoke(audioData: ByteArray) {
        // trySend never suspends; if the channel cannot accept the chunk, it is dropped.
        session.audioOutChannel.trySend(audioData)
    }
}
