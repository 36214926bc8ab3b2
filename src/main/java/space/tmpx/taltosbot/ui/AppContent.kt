/*
 * Chooses the root screen: the pairing screen while controller.pairing is null, otherwise the main
 * screen.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.runtime.Composable

internal class AppContent(
    private val controller: AppController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (controller.pairing == null) {
            PairingScreen(controller)
        } else {
            MainScreen(controller)
        }
    }
}
