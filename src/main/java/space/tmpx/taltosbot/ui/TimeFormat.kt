package space.tmpx.taltosbot.ui

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

private fun local(ms: Long): LocalDateTime =
    Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())

private fun Int.two() = toString().padStart(2, '0')

/** 24-hour clock time of [ms] in the device's zone. */
fun clockTime(ms: Long, seconds: Boolean = false): String {
    val t = local(ms)
    return "${t.hour.two()}:${t.minute.two()}" +
        if (seconds) ":${t.second.two()}" else ""
}

/**
 * Human-friendly timestamp for a past instant: "just now", "N min ago",
 * "N h ago" (same day), "yesterday", then "3 Jul" (year appended if
 * different from [now]).
 */
fun relativeTime(ms: Long, now: Long): String {
    // Integer division truncates toward zero, so a future ms gives a negative or zero diff and
    // reads "just now"; 59.9 minutes is "59 min ago".
    val diffMin = (now - ms) / 60_000
    if (diffMin < 1) return "just now"
    if (diffMin < 60) return "$diffMin min ago"
    val past = local(ms)
    val today = local(now)
    // Counts calendar-day boundaries in the device zone, so 23:50 to 00:10 is "yesterday" even at
    // 20 minutes apart... but that case returns earlier as "20 min ago".
    val days = today.date.toEpochDays() - past.date.toEpochDays()
    return when {
        // Same calendar day but an hour or more back, e.g. 150 min gives "2 h ago"; days can't be
        // negative for past instants.
        days <= 0 -> "${diffMin / 60} h ago"
        days == 1 -> "yesterday"
        else -> {
            // Enum name "JULY" becomes "Jul" via take(3), lowercase, then capitalising the first
            // letter.
            val month = @Suppress("DEPRECATION") past.month.name
                .take(3).lowercase().replaceFirstChar { it.uppercase() }
            "${past.dayOfMonth} $month" +
                if (past.year != today.year) " ${past.year}" else ""
        }
    }
}
