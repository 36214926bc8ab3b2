/*
 * Fills the top bar's action row with the talk toggle, a connection status dot and a people
 * button, all sharing state with the caller: the dot switches currentScreen to settings and the
 * button sets threadPanelOpen.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import space.tmpx.taltosbot.connection.ConnState

internal class TopBarActions(
    private val controller: AppController,
    private val connectionState: State<ConnState>,
    private val currentScreen: MutableState<AppScreen>,
    private val threadPanelOpen: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(topAppBar: RowScope) {
        TalkToggle(controller)
        // Reading connectionState.value inside invoke subscribes this composable, so the dot is
        // redrawn whenever the connection state changes.
        ConnectionDot(connectionState.value, onClick = { currentScreen.value = AppScreen.SETTINGS })
        IconButton(
            onClick = { threadPanelOpen.value = true },
        ) { Icon(Icons.Filled.People, contentDescription = null) }
    }
}
