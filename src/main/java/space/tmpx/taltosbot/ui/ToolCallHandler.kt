package space.tmpx.taltosbot.ui

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.internal.Ref
import space.tmpx.taltosbot.connection.ThreadInfo
import space.tmpx.taltosbot.voice.VoiceSession

/**
 * Executes a voice tool call for this thread. After end_conversation, the voice
 * session is stopped, but only if it is still the controller's active session.
 */
internal class ToolCallHandler(
    private val controller: AppController,
    private val thread: ThreadInfo,
    private val sessionRef: Ref.ObjectRef<VoiceSession>,
) : suspend (String, JsonObject) -> JsonObject {
    override suspend fun invoke(name: String, args: JsonObject): JsonObject {
        // The tool runs before any stop, so end_conversation still returns its result to the
        // caller.
        val result = controller.runTool(thread.id, name, args)
        // Stopping is launched separately so this call returns without waiting for the session to
        // shut down.
        if (name == AppController.TOOL_END_CONVERSATION) controller.scope.launch {
            // Identity check skips the stop when a newer session has replaced this one.
            if (controller.voiceSession === sessionRef.element) controller.stopVoice(null)
        }
        return result
    }
}
