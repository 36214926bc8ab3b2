/*
 * Feeds each incoming client message to a collector bound to this session, suspending while the
 * flow runs.
 */
package space.tmpx.taltosbot.voice

internal suspend fun VoiceSession.collectIncomingMessages() {
    client.incomingMessages.collect(IncomingMessageCollector(this))
}
