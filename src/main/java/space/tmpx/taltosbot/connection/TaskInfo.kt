package space.tmpx.taltosbot.connection

/**
 * Задача проекта и её текущее состояние.
 *
 * [finished]/[elapsedMs] — вычисляемая логика, а не данные с сервера.
 */
data class TaskInfo(
    val id: String,
    val project: String,
    val threadId: String? = null,
    val prompt: String = "",
    val state: String,
    val queuePos: Int? = null,
    val createdAt: Long,
    val startedAt: Long? = null,
    val updatedAt: Long,
    val lastActivity: String? = null,
    val answer: String? = null,
    val error: String? = null,
) {
    /** Задача завершена — успешно или с ошибкой. */
    val finished: Boolean get() = state == TaskState.DONE || state == TaskState.FAILED

    /** Для завершённой задачи время считается до последнего обновления, иначе до [now]; не меньше нуля. */
    fun elapsedMs(now: Long): Long = ((if (finished) updatedAt else now) - createdAt).coerceAtLeast(0)
}
