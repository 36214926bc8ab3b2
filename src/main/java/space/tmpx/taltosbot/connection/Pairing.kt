package space.tmpx.taltosbot.connection

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** A completed pairing: the token, the device id and the server URLs to use. */
data class Pairing(val token: String, val deviceId: String, val serverUrls: List<String>)

/** Normalize a pasted URL: trim spaces, default to http:// when no scheme given. */
fun normalizeServerUrl(raw: String): String = raw.trim().let {
    if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it"
}

// Helpers to read fields off a parsed JSON object.
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.strList(key: String): List<String> = (this[key] as? JsonArray)
    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

/**
 * Decode a connect string (JSON, either raw or base64url-wrapped) into the pairing code and the
 * server URLs. Throws [IllegalArgumentException] when it's not a valid connect string.
 */
fun parseConnectString(raw: String): ConnectString {
    val cleaned = raw.filterNot { it.isWhitespace() }
    require(cleaned.isNotEmpty()) { "Connect string is empty" }

    // Accept either the raw JSON (starts with '{') or the base64url wrapper.
    val json: String = if (cleaned.startsWith("{")) raw.trim() else {
        val std = cleaned.replace('-', '+').replace('_', '/')
        val padded = std + "=".repeat((4 - std.length % 4) % 4)
        try { Base64.decode(padded).decodeToString() }
        catch (e: Exception) { throw IllegalArgumentException("Not a valid connect string (bad base64)") }
    }

    val obj = try {
        Json.parseToJsonElement(json).jsonObject
    } catch (e: Exception) {
        throw IllegalArgumentException("Not a valid connect string (bad JSON)")
    }

    val code = obj.str("code")?.trim()?.uppercase()
    require(!code.isNullOrEmpty()) { "Connect string has no pairing code" }

    val urls = obj.strList("urls").filter { it.isNotBlank() }.map { normalizeServerUrl(it) }.distinct()
    require(urls.isNotEmpty()) { "Connect string has no server URL" }

    return ConnectString(code = code, urls = urls)
}
