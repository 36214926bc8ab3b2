/*
 * Shows the event log held by EventLogger as a Compose screen, filtered through the shared
 * LogFilter state. Two rows of chips drive the filter: each click replaces LogFilter's level or
 * hidden-tag set with a toggled copy, and the screen then rebuilds its list. Level counts and the
 * tag list come from the full log, so filtered-out entries are still counted. Reset restores the
 * default levels and clears hidden tags, while Clear empties the logger itself.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LogsScreen() {
    val logs by EventLogger.logs.collectAsState()
    val levels = LogFilter.levels
    val hiddenTags = LogFilter.hiddenTags

    // A level with no entries is absent from this map, which is why the chip label falls back to
    // 0.
    val levelCounts = remember(logs) { logs.groupingBy { it.level }.eachCount() }
    val tags = remember(logs) { logs.map { it.tag }.distinct().sorted() }
    // The filter sets are keys because the toggle functions assign new sets rather than mutating
    // them, so each click changes a key and recomputes the list. asReversed gives a reversed view
    // of the freshly filtered list, showing entries in the opposite of the logger's order.
    val visible = remember(logs, levels, hiddenTags) {
        logs.filter(LogFilter::matches).asReversed()
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        ChipRow {
            // Levels act as an allow-list: a level chip is selected when its level is in the set.
            LogLevel.entries.reversed().forEach { level ->
                LogChip(
                    label = "${level.label} ${levelCounts[level] ?: 0}",
                    selected = level in LogFilter.levels,
                    color = levelColor(level),
                    onClick = { toggleLevel(level) }
                )
            }
        }
        // Tags act as a block-list, the opposite sense to levels, so a newly seen tag starts out
        // visible. Reset and Clear share this scrolling row.
        ChipRow {
            tags.forEach { tag ->
                LogChip(
                    label = tag,
                    selected = tag !in LogFilter.hiddenTags,
                    color = Color.White,
                    onClick = { toggleTag(tag) }
                )
            }
            LogChip("Reset", selected = false, color = Color.White, onClick = ::resetFilter)
            LogChip("Clear", selected = false, color = Color.White, onClick = ::clearLogs)
        }
        // For example, 10 entries with 7 filtered out reads "3 of 10 shown".
        Text(
            text = "${visible.size} of ${logs.size} shown",
            color = Color.Gray,
            style = MaterialTheme.typography.caption,
            modifier = Modifier.padding(vertical = 4.dp)
        )
        LazyColumn(Modifier.fillMaxSize()) {
            items(visible) { LogItem(it) }
        }
    }
}

/**
 * This `when` has no else branch, so adding a LogLevel fails to compile until it is given a colour
 * here.
 */
internal fun levelColor(level: LogLevel): Color = when (level) {
    LogLevel.ERROR -> Color.Red
    LogLevel.INFO -> Color.White
    LogLevel.DEBUG -> Color.LightGray
    LogLevel.VERBOSE -> Color.Gray
}

// Returns a copy of the set with the item removed if present, otherwise added.
internal fun <T> Set<T>.toggle(item: T): Set<T> = if (item in this) this - item else this + item

/**
 * Assigns a new set instead of editing in place, which keeps LogsScreen's remember keys changing.
 */
private fun toggleLevel(level: LogLevel) {
    LogFilter.levels = LogFilter.levels.toggle(level)
}

private fun toggleTag(tag: String) {
    LogFilter.hiddenTags = LogFilter.hiddenTags.toggle(tag)
}

private fun resetFilter() {
    LogFilter.levels = LogFilter.DEFAULT_LEVELS
    LogFilter.hiddenTags = emptySet()
}

private fun clearLogs() {
    EventLogger.clear()
}

/** One log line: time, tag, message and the repeat count above 1, coloured by level. */
@Composable
private fun LogItem(event: LogEvent) {
    val color = levelColor(event.level)
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(clockTime(event.timestamp, seconds = true), color = Color.Gray, style = MaterialTheme.typography.caption)
        Text(" ${event.tag} ", color = color, style = MaterialTheme.typography.caption)
        // A count of 3 appends " (x3)", and a count of 1 or less appends nothing. The weight gives
        // the message the width left after time and tag, so a long message wraps inside the row.
        Text(
            event.message + if (event.count > 1) " (x${event.count})" else "",
            color = color,
            style = MaterialTheme.typography.caption,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun ChipRow(content: @Composable RowScope.() -> Unit) {
    // Horizontal scrolling lets a long set of tag chips run off-screen instead of wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

@Composable
private fun LogChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    // 50 is a percentage of the chip size, which gives pill-shaped ends.
    val shape = RoundedCornerShape(50)
    // Selection is shown only through alpha: a tinted fill and strong border when selected, and a
    // transparent fill with a faint border when not.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = shape,
        color = if (selected) color.copy(alpha = 0.22f) else Color.Transparent,
        border = BorderStroke(1.dp, color.copy(alpha = if (selected) 0.9f else 0.35f))
    ) {
        Text(
            text = label,
            color = color.copy(alpha = if (selected) 1f else 0.6f),
            style = MaterialTheme.typography.caption,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}
