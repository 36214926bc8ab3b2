package space.tmpx.taltosbot.connection

/**
 * The LLM configuration: the API key, the main model id and a plain-text
 * model id.
 */
data class GeminiConfig(
    /** The provider's API key. */
    val apiKey: String,
    /** The main model id. */
    val model: String,
    /** The plain-text model id. */
    val textModel: String
)
