/*
 * Shows the controller's tasks as a compact dark strip, one row per task, with state, current
 * activity and elapsed time. TasksStrip filters controller.tasks through visibleTasks against a
 * `now` timestamp it refreshes every second, then draws at most four TaskRow entries plus an
 * overflow line. Each TaskRow derives its colour, label and one-line detail from the task's state
 * and shows elapsed time through elapsedText. Tapping a row opens TaskDetail lines and a footer
 * with the hand-over, start and end times. The helpers above the composables hold the time and
 * wording rules and keep no Compose state.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import space.tmpx.taltosbot.connection.TaskInfo

/** Max task rows drawn in the strip; the rest collapse into a "+N more" line. */
private const val TASKS_SHOWN_MAX = 4

/** Finished tasks stay visible this long before they drop off the strip. */
const val TASK_LINGER_MS = 5 * 60_000L

/** Tasks to render at [now]: drop finished tasks older than the linger window. */
internal fun visibleTasks(tasks: List<TaskInfo>, now: Long): List<TaskInfo> =
    tasks.filter { !it.finished || now - it.updatedAt < TASK_LINGER_MS }

/** Compact elapsed time -- `42 s`, `1:05`, `1:02:03`. */
internal fun elapsedText(ms: Long): String {
    // Integer division drops the leftover milliseconds, so 59_999 ms reads as 59 s.
    val total = ms / 1000
    // Pads minutes and seconds to two digits, so 5 becomes "05".
    fun two(n: Long) = n.toString().padStart(2, '0')
    // Worked cases: 42 s gives "42 s", 65 s gives "1:05" and 3723 s gives "1:02:03".
    return when {
        total < 60 -> "$total s"
        total < 3600 -> "${total / 60}:${two(total % 60)}"
        else -> "${total / 3600}:${two((total / 60) % 60)}:${two(total % 60)}"
    }
}

/** Plain-language state wording. */
internal fun taskStateLabel(task: TaskInfo): String = when (task.state) {
    "queued", "sent" -> task.queuePos?.takeIf { it > 0 }
        ?.let { "queued, $it ahead" } ?: if (task.state == "sent") "sent" else "queued"
    "spawning" -> "starting agent"
    "waiting" -> "needs you"
    else -> task.state
}

/**
 * Only working, waiting, done and failed get their own colour. Every other state, including
 * queued, sent and spawning, is drawn gray.
 */
private fun taskColor(state: String): Color = when (state) {
    "working" -> Color(0xFFFFD54F)
    "waiting" -> Color(0xFFFFAB40)
    "done" -> Color(0xFF81C784)
    "failed" -> Color(0xFFFF8A80)
    else -> Color.Gray
}

/**
 * The connection-level task list: one row per task -- project,
 * plain-language state, a one-line "what it's doing now", elapsed time.
 * Tap a row to expand: full prompt, latest activity, answer/error.
 * Finished tasks linger [TASK_LINGER_MS] (5 min), then disappear. Renders
 * nothing when no visible tasks are known.
 */
@Composable
fun TasksStrip(controller: AppController) {
    // `now` is held in remembered state, so each write from the tick loop recomposes the strip and
    // updates elapsed times and visibility.
    var now by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    // Filtering against `now` drops a finished task on the first tick where now - updatedAt
    // reaches 300_000 ms.
    val shown = visibleTasks(controller.tasks, now)
    val anyTasks = shown.isNotEmpty()
    // Ticks `now` every second so elapsed times update and lingering tasks
    // get dropped; restarts when the strip gains or loses its tasks.
    LaunchedEffect(anyTasks) {
        // The loop only ends when the effect is cancelled, either by a change of anyTasks or by
        // the strip leaving composition. Cancellation takes effect at the delay suspension.
        while (true) {
            now = Clock.System.now().toEpochMilliseconds()
            delay(1_000)
        }
    }
    // The early return sits after LaunchedEffect, so the tick loop keeps running while the strip
    // draws nothing.
    if (shown.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1E1E1E))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rows follow the list order. key(task.id) ties each row's composition, and so its saved
        // expanded flag, to its task when tasks move or drop out.
        shown.take(TASKS_SHOWN_MAX).forEach { task ->
            key(task.id) { TaskRow(task, now) }
        }
        // With six visible tasks, four rows are drawn followed by "+2 more tasks".
        if (shown.size > TASKS_SHOWN_MAX) {
            Text(
                "+${shown.size - TASKS_SHOWN_MAX} more tasks",
                color = Color.Gray,
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

@Composable
private fun TaskRow(task: TaskInfo, now: Long) {
    // The flag is keyed by task.id, so a row starts collapsed for a new id and keeps its state
    // across recreation.
    var expanded by rememberSaveable(task.id) { mutableStateOf(false) }
    val color = taskColor(task.state)
    val label = taskStateLabel(task)
    // The elvis operator covers the whole when. A failed task without an error, a done task
    // without an answer, or any other task without activity falls back to the prompt.
    val detail = when (task.state) {
        "failed" -> task.error
        "done" -> task.answer
        else -> task.lastActivity
    } ?: task.prompt
    // The entire row toggles expansion. The semantics description gives screen readers the project
    // name and state label.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded }
            .semantics { contentDescription = "Task ${task.project}, $label" }
            .padding(vertical = 3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only working and spawning tasks get a spinner; every other state shows a static dot
            // in its colour.
            if (task.state == "working" || task.state == "spawning") {
                CircularProgressIndicator(
                    modifier = Modifier.size(10.dp),
                    color = color,
                    strokeWidth = 2.dp,
                )
            } else {
                Box(Modifier.size(10.dp).background(color, CircleShape))
            }
            Text(
                task.project,
                modifier = Modifier.padding(start = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.caption,
            )
            Text(
                label,
                modifier = Modifier.padding(start = 6.dp),
                color = color,
                style = MaterialTheme.typography.caption,
            )
            // Newlines are flattened so the single ellipsized line shows more text than just the
            // first line. weight(1f) hands the leftover width to this text, leaving room for the
            // project, label and time.
            Text(
                detail.replace('\n', ' '),
                modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                color = Color.Gray,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.caption,
            )
            // A monospace font keeps the digits the same width as the time ticks each second.
            Text(
                elapsedText(task.elapsedMs(now)),
                color = Color.Gray,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.caption,
            )
        }
        // The prompt is always listed; activity, answer and error appear only when they are
        // non-null.
        if (expanded) {
            TaskDetail("Task", task.prompt)
            task.lastActivity?.let { TaskDetail("Now", it) }
            task.answer?.let { TaskDetail("Answer", it) }
            task.error?.let { TaskDetail("Error", it, Color(0xFFFF8A80)) }
            // Builds, for example, "Handed over A · started B · ended C". The started part is
            // omitted while startedAt is null, and the ended part appears only for finished tasks,
            // using updatedAt as the end time.
            Text(
                "Handed over ${clockTime(task.createdAt, true)}" +
                    (task.startedAt?.let { "  ·  started ${clockTime(it, true)}" } ?: "") +
                    (if (task.finished) "  ·  ended ${clockTime(task.updatedAt, true)}" else ""),
                modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

@Composable
private fun TaskDetail(label: String, body: String, color: Color = Color.LightGray) {
    // The 16 dp start indent matches the footer line of the expanded row.
    Row(modifier = Modifier.padding(start = 16.dp, top = 2.dp), verticalAlignment = Alignment.Top) {
        // A fixed 52 dp label column lines up the bodies of every detail line.
        Text(
            label,
            modifier = Modifier.width(52.dp),
            color = Color.Gray,
            style = MaterialTheme.typography.caption,
        )
        // Long bodies are cut off at eight lines with an ellipsis.
        Text(body, color = color, style = MaterialTheme.typography.caption, maxLines = 8, overflow = TextOverflow.Ellipsis)
    }
}
