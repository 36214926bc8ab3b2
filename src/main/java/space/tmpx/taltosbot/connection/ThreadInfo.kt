/*
 * Plain record of one thread's id, name, timestamps and optional project.
 */
package space.tmpx.taltosbot.connection

data class ThreadInfo(
    val id: String,
    val name: String,
    val createdAt: Long,
    val lastAccessedAt: Long,
    val project: String? = null,
)
