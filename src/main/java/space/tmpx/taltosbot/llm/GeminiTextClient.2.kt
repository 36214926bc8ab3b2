package space.tmpx.taltosbot.llm

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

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
