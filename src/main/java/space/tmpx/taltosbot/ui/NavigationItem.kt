/*
 * Click handler for a drawer entry that sets currentScreen to the screen given at construction,
 * then closes the drawer.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavigationItem(
    private val screen: AppScreen,
    private val coroutineScope: CoroutineScope,
    private val currentScreen: MutableState<AppScreen>,
    private val scaffoldState: ScaffoldState,
) : () -> Unit {
    override fun invoke() {
        currentScreen.value = screen
        // The state write above is already done before this launched close animation starts.
        coroutineScope.launch { scaffoldState.drawerState.close() }
    }
}
