package space.tmpx.taltosbot.connection

/**
 * Thrown for an HTTP error response. Carries the HTTP status and the error
 * message.
 */
class HttpStatusException(
    val status: Int,
    message: String
) : Exception(message)
