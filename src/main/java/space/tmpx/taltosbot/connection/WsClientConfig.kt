package space.tmpx.taltosbot.connection

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.websocket.WebSockets

/**
 * Shared Ktor client setup installing HttpTimeout before WebSockets, using configs defined
 * elsewhere.
 */
val wsClientConfig: (HttpClientConfig<*>).() -> Unit = {
    install(HttpTimeout, timeoutConfig)
    install(WebSockets, webSocketsConfig)
}

/** Only the connect phase is bounded: a live socket has no request deadline. */
val timeoutConfig: HttpTimeoutConfig.() -> Unit = {
    connectTimeoutMillis = 10_000
}

/** Pings keep an idle socket open through proxies and NATs. */
val webSocketsConfig: WebSockets.Config.() -> Unit = {
    pingIntervalMillis = 20_000
}
