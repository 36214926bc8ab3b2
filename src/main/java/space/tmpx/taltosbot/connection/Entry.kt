package space.tmpx.taltosbot.connection

/** A transcript entry. */
data class Entry(
    val id: String,
    val ts: Long,
    val kind: String,
    val text: String = "",
    val voice: Boolean = false,
    val project: String? = null,
    val error: Boolean = false,
    val tool: ToolCall? = null,
    val partial: Boolean = false
)
