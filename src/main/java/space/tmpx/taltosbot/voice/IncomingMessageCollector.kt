package space.tmpx.taltosbot.voice

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

// Forwards each incoming message of the live client to the session.
internal class IncomingMessageCollector(private val session: VoiceSession) : FlowCollector<JsonObject> {
    /**
     * Messages are handled one at a time; a slow handler holds back the flow.
     */
    override suspend fun emit(value: JsonObject) {
        session.handleIncomingMessage(value)
    }
}
