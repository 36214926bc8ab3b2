package space.tmpx.taltosbot.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

object EventLogger {
    /** A collapsed line is echoed to the platform log on its first occurrence and then every this many repeats. */
    private const val PLATFORM_LOG_EVERY = 100

    const val TAG = "Taltosbot"
    private const val MAX_LOGS = 500

    private val _logs = MutableStateFlow<List<LogEvent>>(emptyList())
    val logs: StateFlow<List<LogEvent>> = _logs.asStateFlow()

    /** Tag from the message's first word: "agent" for `agent[...]` lines, "Name" for a leading "Name:", otherwise "App". */
    fun tagOf(message: String): String {
        val head = message.substringBefore(' ')
        return when {
            head.startsWith("agent[") -> "agent"
            // Length over one keeps a lone ":" from becoming an empty tag.
            head.endsWith(":") && head.length > 1 -> head.dropLast(1)
            else -> "App"
        }
    }

    /**
     * Group 1 keeps the parameter name and "=", so only the value is masked, up to the next "&",
     * space, quote or ")".
     */
    private val SECRET_PARAM = Regex("""([?&](?:key|token|access_token|api_key)=)[^&\s"')]+""", RegexOption.IGNORE_CASE)
    private val GOOGLE_API_KEY = Regex("""AIza[0-9A-Za-z_\-]{20,}""")
    private val BEARER = Regex("""(Bearer\s+)[A-Za-z0-9._\-]+""", RegexOption.IGNORE_CASE)

    /** Masks secrets: key and token query parameters, Google API keys anywhere, and bearer tokens. */
    fun sanitize(message: String): String = message
        .replace(SECRET_PARAM, "$1***")
        .replace(GOOGLE_API_KEY, "***")
        .replace(BEARER, "$1***")

    /** Logs an event, redacted. When the last buffered event has the same [collapseKey], that event is replaced instead (new time, message, level and repeat count), so repeats show as one counted line. */
    fun log(
        message: String,
        isError: Boolean = false,
        level: LogLevel = if (isError) LogLevel.ERROR else LogLevel.INFO,
        collapseKey: String? = null,
    ) {
        val clean = sanitize(message)
        val now = Clock.System.now().toEpochMilliseconds()
        var loggedCount = 0
        // update may rerun the lambda on contention, so loggedCount is reassigned on every path
        // and the last run wins.
        _logs.update { current ->
            val last = current.lastOrNull()
            if (collapseKey != null && last != null && last.collapseKey == collapseKey) {
                loggedCount = last.count + 1
                // A collapsed repeat keeps its original tag and collapseKey, and the buffer size
                // does not grow.
                current.dropLast(1) + last.copy(timestamp = now, message = clean, level = level, count = loggedCount)
            } else {
                loggedCount = 1
                val event = LogEvent(now, clean, isError = level == LogLevel.ERROR, level = level, tag = tagOf(clean), collapseKey = collapseKey)
                // At 500 events the oldest are dropped to leave room for one, so the buffer never
                // exceeds MAX_LOGS.
                val kept = if (current.size >= MAX_LOGS) current.drop(current.size - MAX_LOGS + 1) else current
                kept + event
            }
        }
        // Mirror to the platform log: the first occurrence, then every PLATFORM_LOG_EVERY-th repeat.
        if (loggedCount == 1) {
            platformLog(TAG, clean, level)
        } else if (loggedCount % PLATFORM_LOG_EVERY == 0) {
            platformLog(TAG, "$clean (x$loggedCount)", level)
        }
    }

    fun clear() {
        _logs.value = emptyList()
    }
}
