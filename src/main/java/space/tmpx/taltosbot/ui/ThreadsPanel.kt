/*
 * Renders a thread list from `AppController` where the user can start a new thread, pick one, or
 * rename one in place. `ThreadsList` reads `controller.threads`, `threadsError` and
 * `currentThread`, and keeps one piece of local state: the id of the row being renamed. That id
 * decides whether each row is drawn by `ThreadRow` or `RenameRow`. Both picking and creating call
 * the controller first and then `onPicked`. Saving a rename calls `controller.renameThread` and
 * then returns the row to normal display.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Clock
import space.tmpx.taltosbot.connection.ThreadInfo

/**
 * Edits that would make the name longer than this are rejected whole, not cut short: pasting 100
 * characters leaves the field at its previous value.
 */
private const val THREAD_NAME_MAX = 80

/**
 * The thread list. Threads are refreshed whenever the panel opens.
 * "+ New thread" starts a fresh thread; each row selects one or renames it
 * inline.
 */
@Composable
fun ColumnScope.ThreadsList(controller: AppController, open: Boolean, onPicked: () -> Unit) {
    // The key is `open`, so this runs on every change of `open` but only refreshes when it becomes
    // true.
    LaunchedEffect(open) { if (open) controller.refreshThreads() }
    val threads = controller.threads
    // The clock is read once per new thread list or open/close change, so relative times stay
    // fixed across other recompositions and do not tick while the list is unchanged.
    val now = remember(threads, open) { Clock.System.now().toEpochMilliseconds() }
    // Holds the id of the one row in edit mode, or null. The `open` key resets it, so reopening
    // the panel drops an unfinished rename.
    var renaming by remember(open) { mutableStateOf<String?>(null) }

    Text(
        "Threads",
        color = Color.Gray,
        style = MaterialTheme.typography.caption,
        modifier = Modifier.padding(horizontal = 16.dp),
    )

    OutlinedButton(
        onClick = {
            controller.newThread()
            onPicked()
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) { Text("+ New thread") }

    controller.threadsError?.let {
        Text(
            it,
            color = Color(0xFFFF8A80),
            style = MaterialTheme.typography.caption,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
    // The empty hint shows only when no error is set, so an error message replaces it instead of
    // appearing next to it.
    if (controller.threads.isEmpty() && controller.threadsError == null) {
        Text(
            "No threads yet.",
            color = Color.Gray,
            modifier = Modifier.padding(16.dp),
        )
    }

    LazyColumn(modifier = Modifier.weight(1f)) {
        // Keying by id keeps each row's remembered state, such as the rename text, attached to its
        // thread when the list reorders.
        items(controller.threads, key = { it.id }) { thread ->
            if (renaming == thread.id) {
                // `onSave` clears `renaming` right after calling the controller, so the row
                // switches back at once and shows whatever name `controller.threads` then holds.
                RenameRow(
                    thread = thread,
                    onSave = { name ->
                        controller.renameThread(thread.id, name)
                        renaming = null
                    },
                    onCancel = { renaming = null },
                )
            } else {
                // When `currentThread` is null, no id matches, so no row is highlighted.
                ThreadRow(
                    thread = thread,
                    current = thread.id == controller.currentThread?.id,
                    accessed = relativeTime(thread.lastAccessedAt, now),
                    onClick = {
                        controller.selectThread(thread.id)
                        onPicked()
                    },
                    onRename = { renaming = thread.id },
                )
            }
        }
    }
}

@Composable
private fun ThreadRow(
    thread: ThreadInfo,
    current: Boolean,
    accessed: String,
    onClick: () -> Unit,
    onRename: () -> Unit,
) {
    // `background` and `clickable` come before `padding`, so the highlight and the tap target
    // cover the padded area as well.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (current) Color(0xFF2D2D2D) else Color.Transparent
            )
            .clickable(onClick = onClick)
            .padding(start = 16.dp, end = 4.dp),
    ) {
        // The weight gives the text column all width left over after the button, so a long name is
        // ellipsized on one line and the edit icon stays visible.
        Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(
                thread.name,
                color = if (current) MaterialTheme.colors.primary else Color.White,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                accessed,
                color = Color.Gray,
                style = MaterialTheme.typography.caption,
            )
        }
        IconButton(onClick = onRename) {
            Icon(
                Icons.Filled.Edit,
                contentDescription = "Rename ${thread.name}",
                tint = Color.Gray,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

@Composable
private fun RenameRow(
    thread: ThreadInfo,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The cursor starts after the last character: for "Draft" the selection is `TextRange(5)`, so
    // typing appends.
    var name by remember(thread.id) {
        mutableStateOf(TextFieldValue(thread.name, TextRange(thread.name.length)))
    }
    val focus = remember { FocusRequester() }
    // Runs once when the row enters composition, moving focus into the field so the user can type
    // without tapping it first.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = {
                if (it.text.length <= THREAD_NAME_MAX) name = it
            },
            singleLine = true,
            modifier = Modifier.weight(1f).focusRequester(focus),
        )
        // Blank input such as "   " cannot be saved. Non-blank text is passed on exactly as typed,
        // surrounding spaces included.
        IconButton(onClick = { onSave(name.text) }, enabled = name.text.isNotBlank()) {
            Icon(
                Icons.Filled.Check,
                contentDescription = "Save name",
                tint = MaterialTheme.colors.primary,
                modifier = Modifier.size(18.dp),
            )
        }
        // Cancel only clears `renaming`; the typed text lives in this row's remembered state and
        // is discarded when the row leaves composition.
        IconButton(onClick = onCancel) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "Cancel",
                tint = Color.Gray,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
