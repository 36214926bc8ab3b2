package space.tmpx.taltosbot.ui

import kotlinx.serialization.json.JsonObject
import space.tmpx.taltosbot.connection.ThreadInfo

/** Executes a tool call on the controller, attributed to this thread. */
internal class ToolRunner(
    private val controller: AppController,
    private val thread: ThreadInfo,
) : suspend (String, JsonObject) -> JsonObject {
    /**
     * Tool calls are attributed to the captured thread, even if another thread has since become
     * current.
     */
    override suspend fun invoke(name: String, args: JsonObject): JsonObject =
        controller.runTool(thread.id, name, args)
}
