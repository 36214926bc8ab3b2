package space.tmpx.taltosbot.ui

import kotlinx.coroutines.flow.FlowCollector
import space.tmpx.taltosbot.connection.ConnState

/**
 * Notifies the controller whenever the connection becomes connected.
 */
internal class ConnStateCollector(private val controller: AppController) :
    FlowCollector<ConnState> {
    override suspend fun emit(value: ConnState) {
        // Other states are dropped; only the transition into Connected reaches the controller.
        if (value == ConnState.Connected) controller.onConnected()
    }
}
