package space.tmpx.taltosbot.connection

/** A project's memory text with its size and limit. */
data class ProjectMemory(val project: String, val text: String, val size: Int, val limit: Int)
