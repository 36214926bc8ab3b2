/*
 * Pairs a pin's text with a Long timestamp; printing a Pin shows only its text.
 */
package space.tmpx.taltosbot.connection

data class Pin(val text: String, val at: Long) {
    override fun toString(): String = text
}
