/*
 * Converts loosely typed JSON objects into thread, entry, pin, project memory, thread memory and
 * token usage values, and turns entries back into JSON. The long and bool accessors read fields
 * from the object without throwing. Parsers with a nullable result return null when a required id
 * or text is missing or blank. The other fields fall back to defaults.
 */
package space.tmpx.taltosbot.connection

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Yields null when the key is absent, its value is an array or object, or its content is not a
 * whole number that fits in a Long.
 */
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
/**
 * Absent, JSON null or non-boolean values all read as false, so a flag is true only when set to
 * true.
 */
fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

/**
 * A null object or a blank id gives null. A blank project becomes null. lastAccessedAt falls back
 * to createdAt, which itself defaults to 0, so {"id":"t1","created_at":5} gives lastAccessedAt 5.
 */
fun parseThread(obj: JsonObject?): ThreadInfo? {
    if (obj == null) return null
    val id = obj.str("id")?.takeIf { it.isNotBlank() } ?: return null
    val created = obj.long("created_at") ?: 0L
    return ThreadInfo(
        id = id,
        name = obj.str("name") ?: "",
        createdAt = created,
        lastAccessedAt = obj.long("last_accessed_at") ?: created,
        project = obj.str("project")?.takeIf { it.isNotBlank() },
    )
}

fun parseEntry(obj: JsonObject): Entry? {
    val id = obj.str("id")?.takeIf { it.isNotBlank() } ?: return null
    val toolObj = obj["tool"] as? JsonObject
    val tool = toolObj?.let {
        // Missing or non-object args become an empty object, so every ToolCall has args.
        val args = it["args"] as? JsonObject ?: JsonObject(emptyMap())
        val result = it["result"]
        ToolCall(
            name = it.str("name") ?: "?",
            args = args,
            result = if (result == null || result is JsonNull) null else result,
            calledAt = it.long("called_at") ?: 0L,
            resultAt = it.long("result_at"),
        )
    }
    return Entry(
        id = id,
        ts = obj.long("ts") ?: 0L,
        kind = obj.str("kind") ?: "system",
        text = obj.str("text") ?: "",
        voice = obj.bool("voice"),
        project = obj.str("project"),
        error = obj.bool("error"),
        tool = tool,
    )
}

// Marker values for the start and end of a voice session.
const val MARKER_VOICE_STARTED = "voice_started"
const val MARKER_VOICE_ENDED = "voice_ended"

/** Re-serializes a parsed entry into the JSON shape `parseEntry` reads. */
fun Entry.toJson(): JsonObject = buildJsonObject {
    // id, ts, kind and text are always written.
    put("id", id); put("ts", ts); put("kind", kind); put("text", text)
    // False flags and null fields are left out. parseEntry reads their absence back as false or
    // null.
    if (voice) put("voice", true)
    project?.let { put("project", it) }
    if (error) put("error", true)
    tool?.let {
        put("tool", buildJsonObject {
            put("name", it.name); put("args", it.args)
            it.result?.let { r -> put("result", r) }
            put("called_at", it.calledAt); it.resultAt?.let { ra -> put("result_at", ra) }
        })
    }
}

fun parsePins(obj: JsonObject?): Pins {
    val arr = obj?.get("pins") as? JsonArray
    // Items that are not objects or whose text is blank are skipped, not failed.
    val pins = arr?.mapNotNull {
        val p = it as? JsonObject ?: return@mapNotNull null
        val text = p.str("text")?.takeIf { s -> s.isNotBlank() } ?: return@mapNotNull null
        Pin(text = text, at = p.long("at") ?: 0L)
    } ?: emptyList()
    // Without a size field, each pin counts its text length plus one, so pins "ab" and "cde" give
    // 3 + 4 = 7.
    val size = obj?.long("size")?.toInt() ?: pins.sumOf { it.text.length + 1 }
    val limit = obj?.long("limit")?.toInt() ?: 0
    return Pins(pins = pins, size = size, limit = limit)
}

fun parseProjectMemory(obj: JsonObject?): ProjectMemory? {
    if (obj == null) return null
    // Returns null unless project is non-blank. size defaults to the text length and limit
    // defaults to 0.
    val project = obj.str("project")?.takeIf { it.isNotBlank() } ?: return null
    val text = obj.str("text") ?: ""
    return ProjectMemory(
        project = project,
        text = text,
        size = obj.long("size")?.toInt() ?: text.length,
        limit = obj.long("limit")?.toInt() ?: 0,
    )
}

fun parseMemory(obj: JsonObject?): ThreadMemory? {
    if (obj == null) return null
    // Both text and upto_id must be non-blank or the result is null.
    val text = obj.str("text")?.takeIf { it.isNotBlank() } ?: return null
    val uptoId = obj.str("upto_id")?.takeIf { it.isNotBlank() } ?: return null
    return ThreadMemory(text = text, uptoId = uptoId, at = obj.long("at") ?: 0L)
}

/**
 * Never null: a missing object or missing fields count as 0 tokens.
 */
fun parseUsage(obj: JsonObject?): TokenUse =
    TokenUse(input = obj?.long("input") ?: 0L, output = obj?.long("output") ?: 0L)
