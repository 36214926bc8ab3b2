package space.tmpx.taltosbot.connection

/**
 * То, что сервер шлёт без запроса, когда у проекта что-то произошло.
 */
sealed class ServerPush {
    /** Реплика агента; [id] может отсутствовать. */
    data class AgentSay(val project: String, val text: String, val id: String? = null) : ServerPush()

    /** Событие агента: вид и подробности. */
    data class AgentEvent(val project: String, val kind: String, val detail: String) : ServerPush()

    /** Поток сменил состояние или появился новый — кадр несёт полный [ThreadInfo]. */
    data class ThreadChanged(val thread: ThreadInfo) : ServerPush()

    /** Задача сменила состояние — кадр несёт полный [TaskInfo]. */
    data class TaskChanged(val task: TaskInfo) : ServerPush()

    /** Память потока сменилась. */
    data class ThreadMemoryChanged(
        val threadId: String,
        val memory: ThreadMemory?,
        val usage: TokenUse,
        /** Закрепы потока; по умолчанию — пустой [Pins]. */
        val pins: Pins = Pins(),
    ) : ServerPush()

    /** Постоянная память проекта сменилась. */
    data class ProjectMemoryChanged(val memory: ProjectMemory) : ServerPush()

    /** Закрепы сменились — [Pins] приходит полным снимком. */
    data class AlwaysChanged(val pins: Pins) : ServerPush()
}
