/*
 * Thread memory text, its upto id and time; parseMemory fills each field.
 */
package space.tmpx.taltosbot.connection

data class ThreadMemory(
    val text: String,
    val uptoId: String,
    val at: Long,
)
