/*
 * Pairs a ThreadInfo with nullable always-pins, unlike LoadedThread, whose always field defaults
 * to an empty Pins.
 */
package space.tmpx.taltosbot.connection

data class CreatedThread(val thread: ThreadInfo, val always: Pins?)
