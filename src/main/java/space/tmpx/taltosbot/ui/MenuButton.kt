/*
 * Draws a menu icon button that opens the scaffold's navigation drawer.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ScaffoldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MenuButton(
    private val coroutineScope: CoroutineScope,
    private val scaffoldState: ScaffoldState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // DrawerState.open suspends while the drawer animates, so the click launches it in
        // coroutineScope rather than calling it directly; the icon has no content description.
        IconButton(
            onClick = { coroutineScope.launch { scaffoldState.drawerState.open() } },
        ) { Icon(Icons.Filled.Menu, contentDescription = null) }
    }
}
