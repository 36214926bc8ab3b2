/*
 * Groups pins with a size and a limit, defaulting to an empty list and zeros.
 */
package space.tmpx.taltosbot.connection

data class Pins(val pins: List<Pin> = emptyList(), val size: Int = 0, val limit: Int = 0)
