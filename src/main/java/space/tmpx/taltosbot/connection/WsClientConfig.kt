package space.tmpx.taltosbot.connection

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets

/**
 * Shared Ktor client setup installing HttpTimeout before WebSockets, using configs defined
 * elsewhere.
 */
val wsClientConfig: (HttpClientConfig<*>).() -> Unit = {
    install(HttpTimeout, timeoutConfig)
    install(WebSockets, webSocketsConfig)
}
