/*
 * Shows the top bar title on one line, cut with an ellipsis when too long.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

internal class TopBarTitle(
    private val controller: AppController,
    private val currentScreen: MutableState<AppScreen>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // On the chat screen the current thread's name is shown, or "Taltosbot" when
        // currentThread?.name is null; every other screen shows its own title.
        val t = if (currentScreen.value == AppScreen.CHAT) controller.currentThread?.name ?: "Taltosbot" else currentScreen.value.title
        Text(t, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
