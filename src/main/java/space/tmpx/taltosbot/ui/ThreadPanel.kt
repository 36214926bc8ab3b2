/*
 * Draws a right-hand overlay for the current thread on top of a BoxScope: a dimming scrim plus a
 * sliding sheet with two pages. Everything shown is read straight from AppController, which also
 * receives the refreshes, project changes and compaction the panel triggers. ThreadPanel owns the
 * page switch and one shared "now" timestamp, and passes both down so every relative time on a
 * page is measured from the same instant. tokenCount, compactedLine, PinnedSection, ProjectRow and
 * InfoRow are the shared formatting and row pieces the two pages are built from.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Clock
import space.tmpx.taltosbot.connection.ConnState
import space.tmpx.taltosbot.llm.memoryFullPercent

/** Short token count: plain below 1000, then "1.2k", "12k", "1.2M". */
fun tokenCount(n: Long): String = when {
    // Worked cases: 999 stays "999".
    n < 1000L -> n.toString()
    // Digits are cut off, not rounded: 1234 gives 1 and 234/100 = 2, so "1.2k", and 1999 gives
    // "1.9k".
    n < 10_000L -> "${n / 1000}.${n % 1000 / 100}k"
    // From ten thousand on, the decimal is dropped: 12345 gives "12k" and 999999 gives "999k".
    n < 1_000_000L -> "${n / 1000}k"
    else -> "${n / 1_000_000}.${n % 1_000_000 / 100_000}M"
}

/**
 * The right-hand thread panel: thread details on one page, pinned notes and
 * memory on a second, sliding in over a scrim that closes it when tapped.
 */
@Composable
fun BoxScope.ThreadPanel(controller: AppController, open: Boolean, onClose: () -> Unit) {
    // Refresh memory and projects each time the panel opens.
    LaunchedEffect(open) {
        // The effect restarts on every change of open, closing included; this guard makes a close
        // do nothing.
        if (open) {
            controller.refreshMemory()
            controller.refreshProjects()
        }
    }
    // Reference time for the relative timestamps, renewed when the panel, memory or thread changes.
    val now: Long = remember(controller.memory, open, controller.currentThread) {
        // Because of the remember keys, the value is frozen while none of them change, so relative
        // times do not tick forward while the panel stays open.
        Clock.System.now().toEpochMilliseconds()
    }
    // Which page is shown; resets whenever the panel opens or closes.
    var longCtx by remember(open) { mutableStateOf(false) }
    // Scrim and sheet are two separate AnimatedVisibility blocks, so the scrim fades while the
    // sheet slides. The scrim comes first, so the sheet is drawn above it in the Box.
    AnimatedVisibility(
        visible = open,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Tapping the scrim closes the panel.
        Box(Modifier.fillMaxSize().background(Color(0x99000000))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClose))
    }
    // The slide offset equals the sheet's full width, so it enters from and leaves past the right
    // edge.
    AnimatedVisibility(
        visible = open,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally { full -> full },
        exit = slideOutHorizontally { full -> full },
    ) {
        // The width is 85% of the parent, capped at 320dp and pushed to the end: on a 400dp
        // screen, 340 becomes 320, while a 300dp screen gets 255dp.
        Surface(
            Modifier.fillMaxHeight().fillMaxWidth(fraction = 0.85f).wrapContentWidth(Alignment.End).widthIn(max = 320.dp),
            elevation = 16.dp,
        ) {
            Column(Modifier.fillMaxSize()) {
                // The header row is shared by both pages. The weighted Spacer pushes Close to the
                // right whether or not Back is present.
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (longCtx) {
                        IconButton(onClick = { longCtx = false }) { Icon(Icons.Filled.ArrowBack, "Back") }
                    }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close") }
                }
                // Both pages are ColumnScope extensions, so their weight(1f) fills the space below
                // the header. Since longCtx is keyed on open, reopening always starts on page one.
                if (longCtx) LongCtxPage(controller, now)
                else ThreadPage(controller, now, onLongCtx = { longCtx = true })
            }
        }
    }
}

/** Page one: facts about the current thread. */
@Composable
private fun ColumnScope.ThreadPage(
    controller: AppController,
    now: Long,
    onLongCtx: () -> Unit,
) {
    // The thread is read once here, so the null check below covers every use of it further down.
    val thread = controller.currentThread
    Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
        if (thread == null) {
            Text("No thread yet. Say or type something.", color = Color.Gray, modifier = Modifier.padding(vertical = 8.dp))
            // Leaves only the Column lambda, so an empty thread shows just this hint.
            return@Column
        }
        Text(thread.name, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(vertical = 8.dp))
        InfoRow("created", relativeTime(thread.createdAt, now))
        InfoRow("last used", relativeTime(thread.lastAccessedAt, now))
        // Only entries whose kind is neither "marker" nor "system" are counted.
        InfoRow("entries", controller.entries.count { it.kind != "marker" && it.kind != "system" }.toString())
        ProjectRow(controller, thread.project)
        controller.projectError?.let {
            Text(it, color = Color(0xFFFF8A80), style = MaterialTheme.typography.caption)
        }
        Spacer(Modifier.height(16.dp))
        // Exact context size when known, otherwise an estimate marked with a tilde.
        Text("Tokens", color = Color.Gray, style = MaterialTheme.typography.caption)
        // With no exact count, an estimate of 4500 reads "~4.5k".
        InfoRow("context now", controller.contextTokens?.let { tokenCount(it) } ?: ("~" + tokenCount(controller.contextEstimate)))
        InfoRow("all time", "${tokenCount(controller.usage.input)} in / ${tokenCount(controller.usage.output)} out")
        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = onLongCtx, modifier = Modifier.fillMaxWidth()) {
            Text("LONG CONTEXT")
        }
        // The same summary line heads page two, so both pages show identical wording.
        Text(compactedLine(controller, now), color = Color.Gray, style = MaterialTheme.typography.caption, modifier = Modifier.padding(top = 4.dp))
    }
}

/** When the memory was last compacted and how many turns have passed since. */
private fun compactedLine(controller: AppController, now: Long): String {
    // since == 1 picks the singular, and 0 reads "0 turns".
    val since = controller.turnsSinceCompact
    val turns = "$since ${if (since == 1) "turn" else "turns"} since"
    val memory = controller.memory
    // Without memory the phrase drops "since", e.g. "nothing compacted yet, 3 turns". With memory
    // it reads "compacted <relative time>, 3 turns since".
    return if (memory == null) "nothing compacted yet, $since ${if (since == 1) "turn" else "turns"}"
    else "compacted ${relativeTime(memory.at, now)}, $turns"
}

/**
 * Page two: the pinned notes and the memory the model gets, with a button to
 * compact the thread.
 */
@Composable
private fun ColumnScope.LongCtxPage(controller: AppController, now: Long) {
    // Collecting the connection state recomposes this page on every change, which keeps the
    // COMPACT button's enabled state current.
    val connection by controller.connection.state.collectAsState()
    // This summary sits outside the scrolling column, so it stays visible while the notes scroll.
    Text(compactedLine(controller, now), color = Color.Gray, style = MaterialTheme.typography.caption, modifier = Modifier.padding(horizontal = 16.dp))
    // The weight lets this column take the leftover height, which keeps the error text and button
    // pinned at the bottom.
    Column(
        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).verticalScroll(rememberScrollState()),
    ) {
        // Always, project and thread notes, then the compacted memory.
        val always = controller.always
        // Each note becomes its own "• " line, and an empty list joins to "" so the placeholder
        // shows.
        PinnedSection("Always", always.size, always.limit, always.pins.joinToString("\n") { "• $it" }, "No notes for every conversation.")
        val project = controller.currentThread?.project
        val projectMemory = controller.projectMemory
        // When projectMemory is null, size and limit fall to 0, which hides the counter. The
        // placeholder then depends on whether a project is set at all.
        PinnedSection(
            "Project" + if (project != null) ": $project" else "",
            projectMemory?.size ?: 0, projectMemory?.limit ?: 0, projectMemory?.text?.trimEnd() ?: "",
            if (project != null) "No .taskbot.md in this project yet." else "No active project.",
        )
        val pins = controller.pins
        // The thread's own pins use the same bullet format and counter as the always-on notes.
        PinnedSection("Pinned", pins.size, pins.limit, pins.pins.joinToString("\n") { "• $it" }, "Nothing pinned in this thread.")
        Text("Memory", color = Color.Gray, style = MaterialTheme.typography.caption)
        val memory = controller.memory
        // With no memory yet, only the explanation is shown; the full memory text scrolls with the
        // notes above it.
        if (memory == null) {
            Text("The model still gets the conversation itself. Compact folds it into a short memory.", color = Color.Gray)
        } else {
            // Shown verbatim and selectable.
            SelectionContainer { Text(memory.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.body2) }
        }
    }
    // The error sits outside the scroll area, directly above the button it concerns.
    controller.compactError?.let {
        Text(it, color = Color(0xFFFF8A80), style = MaterialTheme.typography.caption, modifier = Modifier.padding(horizontal = 16.dp))
    }
    // All three must hold: no compaction already running, a current thread, and a Connected
    // connection. This blocks double starts and offline attempts.
    Button(
        onClick = controller::compact,
        enabled = !controller.compacting && controller.currentThread != null && connection == ConnState.Connected,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Spinner while a compaction is running.
        if (controller.compacting) {
            // The spinner sits before the label inside the button, so the button keeps its place
            // during a run.
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text("COMPACT")
    }
}

/**
 * One notes section: a title, how full it is when it has a limit, then the
 * text or a placeholder when it is blank.
 */
@Composable
private fun PinnedSection(title: String, size: Int, limit: Int, text: String, empty: String) {
    // The weighted title takes the spare width, so the counter hugs the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(title, color = Color.Gray, style = MaterialTheme.typography.caption, modifier = Modifier.weight(1f))
        // A limit of 0 or less hides the counter. The colour branches run top down, so a value of
        // 100 or more is caught as red before the 80 range, which also contains it.
        if (limit > 0) {
            // Amber from 80% full, red when full.
            Text(
                "$size / $limit",
                color = when (memoryFullPercent(size, limit)) {
                    in 100..Int.MAX_VALUE -> Color(0xFFFF8A80)
                    in 80..Int.MAX_VALUE -> Color(0xFFFFC107)
                    else -> Color.Gray
                },
                style = MaterialTheme.typography.caption,
            )
        }
    }
    // Whitespace-only text counts as blank and shows the placeholder.
    if (text.isBlank()) Text(empty, color = Color.Gray, style = MaterialTheme.typography.body2)
    else SelectionContainer { Text(text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.body2) }
    Spacer(Modifier.height(12.dp))
}

/** The thread's project, with a menu to change or clear it. */
@Composable
private fun ProjectRow(controller: AppController, project: String?) {
    // Menu visibility is local to this row; it opens on a tap on the value and closes on dismiss
    // or a pick.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Same 104dp label width as InfoRow, so this value lines up with the rows around it.
        Text("project", color = Color.Gray, modifier = Modifier.width(104.dp))
        Box {
            Row(Modifier.clickable { open = true }, verticalAlignment = Alignment.CenterVertically) {
                Text(project ?: "none", color = if (project == null) Color.Gray else Color.Unspecified)
                Icon(Icons.Filled.ArrowDropDown, "Pick project", Modifier.size(18.dp))
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // An empty entry first to clear the project; the current one is
                // listed even when it is not among the known projects.
                for (name in listOf("") + (controller.projects + listOfNotNull(project)).distinct()) {
                    // The menu is closed before setProject is called; choosing the empty entry
                    // passes "" to clear the project.
                    DropdownMenuItem(onClick = {
                        open = false
                        controller.setProject(name)
                    }) {
                        // The empty entry is labelled "none", the same word used for an unset
                        // project above.
                        Text(name.ifEmpty { "none" })
                    }
                }
            }
        }
    }
}

/**
 * A label/value pair with a fixed 104dp label column, so values in successive rows start at the
 * same x position.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = Color.Gray, modifier = Modifier.width(104.dp))
        Text(value)
    }
}
