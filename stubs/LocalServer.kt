// Shared by the stand-ins in this folder (not a stand-in itself): starts one on 127.0.0.1 on a free
// port, and reads a WebSocket frame's text.
package stubs

import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking

/** Starts [module] on 127.0.0.1 on a free port: the running server and the port it took. */
internal fun startLocal(module: Application.() -> Unit): Pair<EmbeddedServer<*, *>, Int> {
    val s = embeddedServer(CIO, port = 0, host = "127.0.0.1", module = module).start(wait = false)
    return s to runBlocking { s.engine.resolvedConnectors().first().port }
}

/** The text of a text or binary frame; null for a control frame. */
internal fun Frame.textOrNull(): String? = when (this) {
    is Frame.Text -> readText()
    is Frame.Binary -> readBytes().decodeToString()
    else -> null
}
