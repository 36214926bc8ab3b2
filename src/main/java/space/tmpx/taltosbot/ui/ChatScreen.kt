/*
 * Renders a chat transcript from an AppController as a Compose screen: a progress bar while a
 * thread loads, a tasks strip, a lazy list of entries followed by an optional thinking row, and a
 * text composer. ChatScreen reads the controller's entries, textBusy, threadLoading and
 * currentThread. Several effects share one followBottom flag with the list state, so the view
 * stays pinned to the newest row only while the user has not scrolled away. EntryRow picks a
 * marker, tool, system or message row from each entry's kind string. Tool rows expand to show
 * pretty-printed, length-capped JSON arguments and results with call timing. ChatInput keeps a
 * saveable draft and hands it to controller.sendMessage.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import space.tmpx.taltosbot.connection.Entry
import space.tmpx.taltosbot.connection.MARKER_VOICE_ENDED
import space.tmpx.taltosbot.connection.MARKER_VOICE_STARTED
import space.tmpx.taltosbot.connection.ToolCall

/**
 * Cap on the pretty-printed JSON shown in each detail block; longer text is cut and followed by a
 * count of the dropped characters.
 */
private const val TOOL_DETAIL_MAX_CHARS = 4000

private val prettyJson = Json { prettyPrint = true }
/**
 * Pretty-prints any JSON element and truncates it: a 4100-char result keeps its first 4000 chars
 * plus a line reading "… (100 more chars)", while text at or below the cap is returned unchanged.
 */
private fun pretty(element: JsonElement): String {
    val s = prettyJson.encodeToString(JsonElement.serializer(), element)
    return if (s.length <= TOOL_DETAIL_MAX_CHARS) s
    else s.take(TOOL_DETAIL_MAX_CHARS) + "\n… (${s.length - TOOL_DETAIL_MAX_CHARS} more chars)"
}

/**
 * The Chat screen: a loading bar while a thread loads, the tasks strip, the scrolling transcript
 * and the message composer.
 */
@Composable
fun ChatScreen(controller: AppController) {
    val entries = controller.entries
    val listState = rememberLazyListState()
    // Shared by all effects below, where true means the list should stay pinned to its last row;
    // it uses plain remember, so it starts as true again whenever the screen re-enters
    // composition.
    var followBottom by remember { mutableStateOf(true) }

    // Scroll to the bottom edge of the last row (the thinking row counts while busy).
    suspend fun scrollToEnd() {
        // The thinking row sits after the entries while textBusy, so 5 entries plus busy targets
        // index 5; Int.MAX_VALUE as the offset pushes as far into that row as the list allows,
        // landing on its bottom edge.
        val count = entries.size + if (controller.textBusy) 1 else 0
        // With no entries and no thinking row there is no index to target, so nothing scrolls; the
        // "No messages yet" placeholder is not counted.
        if (count > 0) {
            listState.scrollToItem(count - 1, scrollOffset = Int.MAX_VALUE)
        }
    }

    // Track whether the user is parked at the bottom (manual scrolling turns follow off).
    LaunchedEffect(listState) {
        // Only the start of a scroll is acted on: if content remains below at that moment, follow
        // turns off, and the end of the scroll (false) is ignored.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (scrolling) followBottom = !listState.canScrollForward
        }
    }

    // Auto-scroll when the transcript or the thinking state changes, but only while following;
    // a new user entry always re-arms follow.
    LaunchedEffect(entries.size, entries.lastOrNull(), controller.textBusy) {
        // Keying on lastOrNull also reruns this when the last entry is replaced by an unequal
        // value, not only when the count changes; the user's own new entry forces follow back on
        // even after scrolling up.
        if (entries.lastOrNull()?.kind == "user") followBottom = true
        if (followBottom) scrollToEnd()
    }

    // Reaching the bottom by scrolling re-arms follow.
    LaunchedEffect(listState) {
        // Fires on every change of the first visible index, including programmatic scrolls; if the
        // list cannot move further it is at the bottom, so follow is set and scrollToEnd settles
        // onto the last row's bottom edge, otherwise follow is cleared.
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect {
                val canForward = listState.canScrollForward
                followBottom = !canForward
                if (!canForward) scrollToEnd()
            }
    }

    // Jump to the bottom when the current thread changes.
    LaunchedEffect(controller.currentThread?.id) {
        // Any change of thread id, including to or from null, pins to the bottom regardless of
        // earlier scrolling.
        followBottom = true
        scrollToEnd()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (controller.threadLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        TasksStrip(controller)
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The placeholder takes index 0 only when the transcript is empty.
            if (entries.isEmpty()) {
                item { Text("No messages yet", color = Color.Gray) }
            }
            // Entry ids serve as lazy-list keys, so they must be unique within the transcript;
            // LazyColumn rejects duplicate keys.
            items(entries, key = { it.id }) { entry ->
                EntryRow(entry, controller.textBusy)
            }
            // Appended last so it matches the extra index that scrollToEnd counts while busy.
            if (controller.textBusy) {
                item { ThinkingRow() }
            }
        }
        ChatInput(controller)
    }
}

@Composable
private fun EntryRow(entry: Entry, toolRunning: Boolean) {
    // Copied to a local so the null check in the when branch lets it be passed to ToolRow as
    // non-null.
    val tool = entry.tool
    // Branches are checked in order; a tool entry with no tool payload, and any unknown kind,
    // falls through to MessageBubble.
    when {
        entry.kind == "marker" -> MarkerRow(entry)
        // The running flag is the screen-wide textBusy, so while busy every tool row still lacking
        // a result reports itself as running.
        entry.kind == "tool" && tool != null -> ToolRow(entry.id, tool, toolRunning)
        entry.kind == "system" -> SystemRow(entry)
        else -> MessageBubble(entry)
    }
}

@Composable
private fun MarkerRow(entry: Entry) {
    // The two known marker texts get fixed labels; any other marker shows its own text with
    // underscores turned into spaces, so "a_b" becomes "a b".
    val label = when (entry.text) {
        MARKER_VOICE_STARTED -> "voice started"
        MARKER_VOICE_ENDED -> "voice ended"
        else -> entry.text.replace('_', ' ')
    }
    // The two weighted dividers split the leftover width equally, which centres the label between
    // them.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Divider(modifier = Modifier.weight(1f), color = Color.DarkGray)
        Text(
            text = "$label · ${clockTime(entry.ts)}",
            color = Color.Gray,
            style = MaterialTheme.typography.caption,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        Divider(modifier = Modifier.weight(1f), color = Color.DarkGray)
    }
}

@Composable
private fun SystemRow(entry: Entry) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        Box(
            modifier = Modifier
                .background(Color(0xFF555555), MaterialTheme.shapes.small)
                .padding(8.dp),
        ) {
            // Error entries use light red text instead of the usual light grey.
            val color = if (entry.error) Color(0xFFFF8A80) else Color.LightGray
            Text(text = entry.text, style = MaterialTheme.typography.caption, color = color)
        }
    }
}

@Composable
private fun MessageBubble(entry: Entry) {
    // Other kinds, such as a tool entry without a payload, fall back to dark grey.
    val bg = when (entry.kind) {
        "user" -> Color(0xFF1565C0)
        "agent" -> Color(0xFF6A1B9A)
        "model" -> Color(0xFF2E7D32)
        else -> Color(0xFF333333)
    }
    // User bubbles align right and all others left; each bubble takes 80% of the row width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (entry.kind == "user") Arrangement.End else Arrangement.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .background(bg, MaterialTheme.shapes.medium)
                .padding(10.dp),
        ) {
            // Agent messages get a header naming the project, or "?" when the project is null.
            if (entry.kind == "agent") {
                Text(
                    text = "Agent: ${entry.project ?: "?"}",
                    color = Color(0xFFE1BEE7),
                    style = MaterialTheme.typography.caption,
                )
            }
            Text(text = entry.text, color = if (entry.error) Color(0xFFFF8A80) else Color.White)
        }
    }
}

@Composable
private fun ToolRow(id: String, tool: ToolCall, running: Boolean) {
    // Expansion state is saved, keyed to the entry id.
    var expanded by rememberSaveable(id) { mutableStateOf(false) }

    // A result counts as failed only when it is a JSON object containing an "error" key; an array
    // or primitive result counts as success.
    val isError = (tool.result as? JsonObject)?.containsKey("error") == true
    // Null means a successful result and shows no status text; without a result the label depends
    // only on the running flag.
    val statusLabel = when {
        tool.result != null -> if (isError) "failed" else null
        running -> "running"
        else -> "no result"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(Color(0xFF262626))
            .clickable { expanded = !expanded }
            .semantics(mergeDescendants = false) {
                // The spoken description is "Tool name" alone for a success, or "Tool name,
                // failed" and similar when a status label exists.
                contentDescription = "Tool ${tool.name}" +
                    statusLabel?.let { ", $it" }.orEmpty()
            }
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Build, contentDescription = null,
                modifier = Modifier.size(12.dp), tint = Color.Gray,
            )
            Text(
                text = tool.name,
                color = Color.LightGray,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
            )
            // The running state shows a small spinner instead of text; "failed" is drawn light red
            // and "no result" grey.
            if (statusLabel == "running") {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp), strokeWidth = 2.dp, color = Color.Yellow,
                )
            } else {
                statusLabel?.let {
                    Text(
                        text = it,
                        color = if (isError) Color(0xFFFF8A80) else Color.Gray,
                        style = MaterialTheme.typography.caption,
                    )
                }
            }
            Icon(
                imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(16.dp),
                tint = Color.Gray,
            )
        }
        // Detail blocks are composed only while expanded, so pretty-printing runs only for open
        // rows.
        if (expanded) {
            ToolDetail("Arguments", pretty(tool.args))
            // Without a result the body says whether the call is still running or ended with none.
            ToolDetail("Result", tool.result?.let { pretty(it) } ?: if (running) "still running…" else "none")
            // Duration is resultAt minus calledAt, so a call at 1000 with its result at 1250 shows
            // " (250 ms)"; nothing is appended while resultAt is null.
            val took = tool.resultAt?.let { " (${it - tool.calledAt} ms)" } ?: ""
            Text(
                text = "Called ${clockTime(tool.calledAt, true)}  ·  " +
                    "Result ${tool.resultAt?.let { clockTime(it, true) } ?: "—"}" + took,
                color = Color.Gray,
                style = MaterialTheme.typography.caption,
                modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
            )
        }
    }
}

@Composable
private fun ToolDetail(label: String, body: String) {
    // A grey caption label above a monospace body, used once for arguments and once for the
    // result.
    Text(
        text = label,
        color = Color.Gray,
        style = MaterialTheme.typography.caption,
        modifier = Modifier.padding(top = 6.dp),
    )
    Text(
        text = body,
        color = Color.LightGray,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.caption,
    )
}

@Composable
private fun ThinkingRow() {
    // Shown as the final list row only while textBusy.
    Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = Color.Gray)
        Text(
            text = "thinking…",
            color = Color.Gray,
            style = MaterialTheme.typography.caption,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

@Composable
private fun ChatInput(controller: AppController) {
    // Holds both text and selection and survives configuration changes through
    // TextFieldValue.Saver.
    var draft by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    val inVoice = controller.voiceState == VoiceState.Active
    // Sending needs non-blank text, no reply in progress and a voice session that is not
    // mid-connect; an active voice session still allows typing.
    val canSend = draft.text.isNotBlank() && !controller.textBusy &&
        controller.voiceState != VoiceState.Connecting

    // Shared by the button and the Enter key; the draft is cleared only when sendMessage returns
    // true, so a rejected send keeps the typed text.
    val send = {
        if (canSend && controller.sendMessage(draft.text)) draft = TextFieldValue("")
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF2D2D2D))
            .padding(start = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Enter (key down) sends; Shift+Enter replaces the selection with a newline.
        // Every Enter key event is consumed.
        OutlinedTextField(
            modifier = Modifier
                .weight(1f)
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Enter) {
                        // Only key-down acts, but the branch returns true for key-up too, so the
                        // field never inserts its own newline for Enter.
                        if (event.type == KeyEventType.KeyDown) {
                            if (event.isShiftPressed) {
                                // Shift+Enter replaces the selection with one newline and puts the
                                // caret after it: "abcd" with selection 1..3 becomes "a\nd" with
                                // the caret at 2; min and max keep this correct for a backwards
                                // selection.
                                val selection = draft.selection
                                draft = TextFieldValue(
                                    draft.text.replaceRange(selection.min, selection.max, "\n"),
                                    TextRange(selection.min + 1),
                                )
                            } else {
                                // Plain Enter goes through the same send lambda, so the canSend
                                // checks apply to it as well.
                                send()
                            }
                        }
                        true
                    } else {
                        false
                    }
                },
            value = draft,
            onValueChange = { draft = it },
            placeholder = { Text(if (inVoice) "Type into the voice conversation" else "Message") },
            maxLines = 6,
        )
        // Disabled and tinted grey whenever canSend is false.
        IconButton(
            onClick = send,
            enabled = canSend,
            modifier = Modifier.padding(bottom = 4.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Send",
                tint = if (canSend) MaterialTheme.colors.primary else Color.Gray,
            )
        }
    }
}
