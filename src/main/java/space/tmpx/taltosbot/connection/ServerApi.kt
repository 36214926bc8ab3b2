package space.tmpx.taltosbot.connection

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * Client for the server's pairing and settings endpoints.
 */
class ServerApi {
    /**
     * HTTP client. `expectSuccess = false` so we read the JSON error body (`{"error": "..."}`)
     * from non-2xx responses instead of throwing immediately.
     *
     * Default timeouts are 10s request / 5s connect. [me] sets its own shorter timeout.
     */
    private val client = HttpClient {
        // Without this, Ktor would throw on a non-2xx status before the JSON `error` field could
        // be read.
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = 10_000
            connectTimeoutMillis = 5_000
        }
    }

    /**
     * Read a response as a JSON object, throwing [HttpStatusException] on non-2xx so callers can
     * distinguish a rejected request from a network/invalid-reply error.
     *
     * A 2xx reply whose body isn't a JSON object is treated as a hard error rather than an empty
     * object. A non-2xx reply without a JSON `error` field falls back to a generic
     * `HTTP <code>` message.
     */
    private suspend fun jsonOrThrow(response: HttpResponse): JsonObject {
        val text = response.bodyAsText()
        val body = try {
            // A body that fails to parse or isn't an object becomes null here so the status check
            // below still runs; the error message then falls back to the status code.
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            null
        }
        // The body is read before the status check so a rejected request can surface the server's
        // own `error` text.
        if (response.status.value !in 200..299) {
            val msg = body?.str("error") ?: "HTTP ${response.status.value}"
            throw HttpStatusException(response.status.value, msg)
        }
        // Reached only on a 2xx status, so a null here means the success reply was unusable and
        // must not pass as an empty object.
        return body ?: error("Server sent a non-JSON reply")
    }

    /** Set `Authorization: Bearer <token>` on [builder]. */
    private fun bearer(builder: HttpRequestBuilder, token: String) {
        builder.header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * POST `{ code, name }` to the candidate URLs in order until one responds with a valid
     * `device_token`. A network failure or an invalid reply on one candidate moves on to the
     * next; an HTTP error status ([HttpStatusException]) stops the loop and is re-thrown as-is.
     * If every candidate fails, throws an error carrying the last failure's message.
     */
    suspend fun pair(connect: ConnectString, deviceName: String): Pairing {
        // Only the most recent candidate's failure is kept; earlier ones are overwritten.
        var lastError: Throwable? = null
        for (url in connect.urls) {
            try {
                val body = buildJsonObject {
                    put("code", connect.code)
                    put("name", deviceName)
                }.toString()
                val response: HttpResponse = client.post("$url/api/v1/pair") {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                val json = jsonOrThrow(response)
                val token = json.str("device_token") ?: error("Server reply has no device_token")
                // The address that just paired successfully goes first, followed by the scanned
                // candidates and the normalized addresses the server reported, without duplicates.
                return Pairing(
                    token = token,
                    deviceId = json.str("device_id") ?: "",
                    serverUrls = (listOf(url) + connect.urls + json.strList("server_urls").map {
                        normalizeServerUrl(it)
                    }).distinct(),
                )
            } catch (e: CancellationException) {
                // Must precede the Throwable catch, or a cancelled coroutine would be recorded as
                // a failed candidate and the loop would carry on with the next URL.
                throw e
            } catch (e: HttpStatusException) {
                // The candidate reached a server that answered with an error status: stop here
                // instead of trying the remaining candidates.
                throw e
            } catch (e: Throwable) {
                // Anything else (connection refused, DNS/timeout failure, a non-JSON/invalid
                // reply) on this candidate: keep trying the next one.
                lastError = e
            }
        }
        // Also reached when `connect.urls` is empty, in which case no request is made and the
        // message reads "unknown error".
        error("No server reachable (${lastError?.message ?: "unknown error"})")
    }

    /** GET `/api/v1/me` with `Authorization: Bearer <token>`; returns the raw JSON object. */
    suspend fun me(url: String, token: String, timeoutMs: Long = 5_000): JsonObject {
        // Uses [timeoutMs] for both the whole request and the connect phase instead of the
        // client defaults.
        val response: HttpResponse = client.get("$url/api/v1/me") {
            bearer(this, token)
            // These per-request values replace the 10s/5s client defaults for this call only.
            timeout {
                requestTimeoutMillis = timeoutMs
                connectTimeoutMillis = timeoutMs
            }
        }
        return jsonOrThrow(response)
    }

    /** GET `/api/v1/config`; missing fields become empty strings. */
    suspend fun config(url: String, token: String): GeminiConfig {
        val response: HttpResponse = client.get("$url/api/v1/config") {
            bearer(this, token)
        }
        val r = jsonOrThrow(response)
        return GeminiConfig(
            apiKey = r.str("gemini_api_key") ?: "",
            model = r.str("gemini_model") ?: "",
            textModel = r.str("gemini_text_model") ?: "",
        )
    }

    /** GET [url] and return its JSON body. */
    suspend fun getJson(url: String): JsonObject {
        // The full URL comes from the caller and no Authorization header is sent, unlike the
        // `/api/v1` calls.
        val response: HttpResponse = client.get(url)
        return jsonOrThrow(response)
    }
}
