package space.tmpx.taltosbot.llm

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Direct `generateContent` client for the Gemini Developer API. API-key
 * header, plain JSON. The Gemini wire shape and the `models/` prefix are
 * handled here.
 *
 * Mechanics: `expectSuccess = false` so error bodies are readable;
 * transport failures are mapped and redacted rather than leaked; replies
 * that are not the expected JSON throw `GeminiTextException`.
 */
public class GeminiTextClient(
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    private val client = HttpClient {
        // Non-2xx replies are returned as normal responses so their JSON error body can be read
        // below.
        expectSuccess = false
        install(HttpTimeout) {
            // The whole request may take up to 90 seconds, while opening the connection fails
            // after 10.
            requestTimeoutMillis = 90.seconds.inWholeMilliseconds
            connectTimeoutMillis = 10.seconds.inWholeMilliseconds
        }
    }

    /**
     * One generateContent turn, resolved to the candidate's `content`
     * (`{role:"model", parts:[...]}`) — the caller owns the conversation
     * history and appends it back.
     *
     * Transport failures and non-2xx map to [GeminiTextException] with the
     * API key redacted.
     *
     * @param model bare id or `models/`-prefixed; the prefix is normalized.
     * @param systemInstruction sent as its own top-level field, not inside
     *   `contents`.
     * @param tools function declarations; empty = no `tools` field at all.
     * @param contents the full history, oldest ⇒ newest.
     * @param onUsage called with the reply's token counts when present;
     *   not called for error replies.
     */
    public suspend fun generate(
        apiKey: String,
        model: String,
        systemInstruction: String,
        tools: JsonArray,
        contents: JsonArray,
        onUsage: (CallUsage) -> Unit = {},
    ): JsonObject {
        // Both "gemini-x" and "models/gemini-x" resolve to the same path, so a prefix is never
        // doubled.
        val modelPath = if (model.startsWith("models/")) model else "models/$model"
        val body =
            buildJsonObject {
                // The system prompt goes in the top-level camelCase `systemInstruction` field.
                put("systemInstruction", buildJsonObject { put("parts", buildJsonArray { add(buildJsonObject { put("text", systemInstruction) }) }) })
                put("contents", contents)
                // An empty tools field is omitted entirely rather than sent as an empty
                // declaration list.
                if (tools.isNotEmpty()) {
                    // ONE tool object carrying the whole array:
                    // [{functionDeclarations:[...]}], not N objects.
                    put("tools", buildJsonArray { add(buildJsonObject { put("functionDeclarations", tools) }) })
                }
            }
        val statusCode: Int
        val text: String
        try {
            val response =
                client.preparePost("$baseUrl/v1beta/$modelPath:generateContent") {
                    header("x-goog-api-key", apiKey)
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }.execute()
            statusCode = response.status.value
            text = response.bodyAsText()
        } catch (e: CancellationException) {
            // Keeps structured cancellation intact if the caller cancels mid-request.
            throw e
        } catch (e: Throwable) {
            // Exception text can include the request URL or headers, so the key is masked before
            // it enters the message.
            throw GeminiTextException("Gemini unreachable (${redact(e.message ?: e.toString(), apiKey)})")
        }
        val root =
            try {
                // Any body that is not a JSON object fails here, including an empty body; the
                // message carries only the status, never the body text, so nothing echoed back can
                // leak.
                Json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                throw GeminiTextException("Gemini sent a non-JSON reply (HTTP $statusCode)")
            }
        (root["error"] as? JsonObject)?.let { error ->
            throw GeminiTextException(redact("Gemini error: ${error.string("message") ?: "HTTP $statusCode"}", apiKey))
        }
        // The error object is checked first because its message is more useful; a non-2xx reply
        // without one still fails here, so only 2xx replies reach usage and candidate parsing.
        if (statusCode !in 200..299) throw GeminiTextException("Gemini error: HTTP $statusCode")
        // Usage is reported only after error mapping, so error replies never reach onUsage.
        parseCallUsage(root["usageMetadata"] as? JsonObject)?.let(onUsage)
        val candidate =
            (root["candidates"] as? JsonArray)?.firstOrNull() as? JsonObject
                ?: run {
                    // With no candidate, the prompt feedback's block reason, when given, explains
                    // why; for example "Gemini gave no answer (blocked: SAFETY)".
                    val block = (root["promptFeedback"] as? JsonObject)?.string("blockReason")
                    throw GeminiTextException("Gemini gave no answer" + if (block != null) " (blocked: $block)" else "")
                }
        val content = candidate["content"] as? JsonObject
        val parts = content?.get("parts") as? JsonArray
        // A candidate with content but no parts is treated as empty, so callers always get at
        // least one part to append to history.
        if (content == null || parts.isNullOrEmpty()) {
            throw GeminiTextException("Gemini gave an empty answer (${candidate.string("finishReason") ?: "no finish reason"})")
        }
        return content
    }

    /**
     * A blank key is left alone, since replacing an empty string would insert the mask between
     * every character.
     */
    private fun redact(
        text: String,
        apiKey: String,
    ): String = if (apiKey.isBlank()) text else text.replace(apiKey, "***")

    private companion object {
        const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com"
    }
}

/** Базовый адрес Gemini API. */
const val GEMINI_BASE_URL = "https://generativelanguage.googleapis.com"

/** Предел раундов вызова инструментов за один ход: против модели, которая без конца зовёт инструменты. */
private const val MAX_TOOL_ROUNDS = 12

/**
 * Один ход с диалогом: модель ходит до итогового текста, между раундами гоняя инструменты.
 *
 * Раунд: модель отвечает либо списком вызовов инструментов, либо текстом. Каждый вызов
 * исполняет [executeTool], ответы инструментов возвращаются модели, и раунд повторяется.
 * Итог — сырой текст модели. Если модель так и не ответила текстом за [MAX_TOOL_ROUNDS]
 * раундов, ход завершается ошибкой.
 */
suspend fun runTextTurn(
    client: GeminiTextClient,
    apiKey: String,
    model: String,
    systemInstruction: String,
    tools: JsonArray,
    history: List<JsonObject>,
    onUsage: (CallUsage) -> Unit = {},
    executeTool: suspend (name: String, args: JsonObject) -> JsonObject,
): String {
    // This is a working copy: tool rounds are appended here and the caller's history list is left
    // unchanged.
    val contents = history.toMutableList()
    repeat(MAX_TOOL_ROUNDS) {
        val response = client.generate(
            apiKey,
            model,
            systemInstruction,
            tools,
            JsonArray(contents),
            onUsage,
        )
        val calls = functionCallsOf(response)
        if (calls.isEmpty()) {
            val text = textOf(response)
            // An answer made only of thought parts also counts as blank here.
            if (text.isBlank()) throw GeminiTextException("Gemini gave an empty answer")
            return text
        }
        // The model's own call turn must precede the tool results, so each functionResponse
        // follows the functionCall it answers in the history.
        contents += response
        contents += buildJsonObject {
            put("role", "user")
            put(
                "parts",
                buildJsonArray {
                    for (call in calls) {
                        // A call without a name is skipped, so the parts array can end up empty if
                        // no call has a name.
                        val name = call.string("name") ?: continue
                        // Missing or non-object args become an empty object, so the tool always
                        // receives a JsonObject.
                        val args = call["args"] as? JsonObject ?: JsonObject(emptyMap())
                        val result = executeTool(name, args)
                        add(
                            buildJsonObject {
                                put(
                                    "functionResponse",
                                    buildJsonObject {
                                        // The id is echoed only when the call carried one, so the
                                        // response pairs with its call.
                                        call.string("id")?.let { put("id", it) }
                                        put("name", name)
                                        put("response", result)
                                    },
                                )
                            },
                        )
                    }
                },
            )
        }
    }
    // This is reached only when every one of the MAX_TOOL_ROUNDS responses contained tool calls.
    throw GeminiTextException("Gemini kept calling tools (${MAX_TOOL_ROUNDS} rounds), gave up")
}

/** Вызовы инструментов из частей (`parts`) ответа модели. */
fun functionCallsOf(content: JsonObject): List<JsonObject> = (content["parts"] as? JsonArray ?: emptyList())
    .mapNotNull { (it as? JsonObject)?.get("functionCall") as? JsonObject }

/** Текст ответа модели: части-мысли (`thought`) вырезаны. */
fun textOf(content: JsonObject): String = (content["parts"] as? JsonArray ?: emptyList())
    .mapNotNull { it as? JsonObject }
    .filterNot { (it["thought"] as? JsonPrimitive)?.booleanOrNull == true }
    .mapNotNull { it.string("text") }
    .joinToString("")
    .trim()

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Счётчики токенов из `usageMetadata` ответа; `null` — сервер их не прислал. */
fun parseCallUsage(meta: JsonObject?): CallUsage? {
    // Without promptTokenCount the usage is treated as absent, even if other counters are present.
    val prompt = (meta?.get("promptTokenCount") as? JsonPrimitive)?.longOrNull ?: return null
    // `totalTokenCount` включает и входные токены, и выведенные — остаток это выход.
    val total = (meta["totalTokenCount"] as? JsonPrimitive)?.longOrNull ?: prompt
    // For example, prompt 120 and total 150 give 30 output tokens; a missing total gives 0, and a
    // total below prompt is clamped to 0.
    return CallUsage(prompt, (total - prompt).coerceAtLeast(0))
}

/** Собрать текстовую реплику диалога с заданной ролью — для подстановки в [runTextTurn]. */
fun textContent(role: String, text: String): JsonObject = buildJsonObject {
    put("role", role)
    put("parts", buildJsonArray { add(buildJsonObject { put("text", text) }) })
}
