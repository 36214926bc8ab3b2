/*
 * Declares a checked-style exception type that carries only a message, with no cause.
 */
package space.tmpx.taltosbot.llm

class GeminiTextException(message: String) : Exception(message)
