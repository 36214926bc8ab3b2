/*
 * Click handler that switches currentScreen to the chat screen and then closes the drawer.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavigateToChat(
    private val coroutineScope: CoroutineScope,
    private val currentScreen: MutableState<AppScreen>,
    private val scaffoldState: ScaffoldState,
) : () -> Unit {
    override fun invoke() {
        currentScreen.value = AppScreen.CHAT
        // Closing suspends for the animation, so it runs in a launched coroutine, while the screen
        // switch above takes effect at once.
        coroutineScope.launch { scaffoldState.drawerState.close() }
    }
}
