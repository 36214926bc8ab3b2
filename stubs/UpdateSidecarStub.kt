// Stand-in for the update sidecar, the JSON file published next to the APK (`app.apk.json`):
// a plain stand-in, not the real download host. Serves `{version, version_code, built_at}` on
// 127.0.0.1 as the caller sets it; a null property leaves its field out.
package stubs

import io.ktor.http.ContentType
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.atomic.AtomicInteger

class UpdateSidecarStub(
    @Volatile var version: String? = "0.1.7",
    /** The app's own build is 1466382; higher means newer. */
    @Volatile var versionCode: Long? = 1466383,
    /** ISO-8601 instant, e.g. "2026-01-01T00:00:00Z". */
    @Volatile var builtAt: String? = "2026-01-01T00:00:00Z",
) {
    private var server: EmbeddedServer<*, *>? = null
    private val hits = AtomicInteger()

    var port: Int = 0; private set
    /** The sidecar's address (what the app reads instead of APK_SIDECAR_URL). */
    val url: String get() = "http://127.0.0.1:$port/app.apk.json"
    /** Times the sidecar was fetched. */
    val requests: Int get() = hits.get()

    fun start(): UpdateSidecarStub {
        val (s, p) = startLocal {
            routing {
                get("/app.apk.json") {
                    hits.incrementAndGet()
                    val body = buildJsonObject {
                        version?.let { put("version", it) }
                        versionCode?.let { put("version_code", it) }
                        builtAt?.let { put("built_at", it) }
                    }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
            }
        }
        server = s
        port = p
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }
}
