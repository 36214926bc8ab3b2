package space.tmpx.taltosbot.connection

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One tool execution: its name and arguments, the optional result and the
 * times it was called and answered.
 *
 * `result = null` means no result was recorded for the call.
 */
public data class ToolCall(
    val name: String,
    val args: JsonObject,
    val result: JsonElement? = null,
    val calledAt: Long,
    val resultAt: Long? = null,
)
