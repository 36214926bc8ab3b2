/*
 * Bridges a flow of server pushes into the controller, handling one push per emit call.
 */
package space.tmpx.taltosbot.ui

import kotlinx.coroutines.flow.FlowCollector
import space.tmpx.taltosbot.connection.ServerPush

/**
 * Dispatches each inbound [space.tmpx.taltosbot.connection.ServerPush] to the controller.
 */
internal class PushCollector(private val controller: AppController) :
    FlowCollector<ServerPush> {
    override suspend fun emit(value: ServerPush) {
        // Awaited here, so the next push is not handled until onPush returns.
        controller.onPush(value)
    }
}
