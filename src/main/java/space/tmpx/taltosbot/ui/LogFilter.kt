/*
 * Compose-observable filter state for the log viewer; assigning levels or hiddenTags recomposes
 * readers.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared log-viewer filter state: visible levels and hidden tags. */
object LogFilter {
    val DEFAULT_LEVELS = setOf(LogLevel.INFO, LogLevel.ERROR)

    var levels by mutableStateOf(DEFAULT_LEVELS)
    var hiddenTags by mutableStateOf<Set<String>>(emptySet())

    /**
     * An event passes only when its level is selected and its tag is not hidden.
     */
    fun matches(event: LogEvent): Boolean =
        event.level in levels && event.tag !in hiddenTags
}
