/*
 * Holds one buffered log line; level defaults from isError and tag is derived from the message
 * unless given.
 */
package space.tmpx.taltosbot.ui

data class LogEvent(
    val timestamp: Long,
    val message: String,
    val isError: Boolean = false,
    val level: LogLevel = if (isError) LogLevel.ERROR else LogLevel.INFO,
    val tag: String = EventLogger.tagOf(message),
    /** Repeat count for collapsed lines (same [collapseKey]). */
    val count: Int = 1,
    val collapseKey: String? = null,
)
