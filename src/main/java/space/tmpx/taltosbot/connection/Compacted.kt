/*
 * Bundles optional thread memory, token use and pins; pins default to a new empty Pins.
 */
package space.tmpx.taltosbot.connection

data class Compacted(
    val memory: ThreadMemory?,
    val usage: TokenUse,
    val pins: Pins = Pins()
)
