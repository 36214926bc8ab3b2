package space.tmpx.taltosbot.connection

import kotlinx.serialization.json.JsonObject

fun parseTask(obj: JsonObject?): TaskInfo? {
    if (obj == null) return null
    // Tasks without a non-blank id are dropped, since upsertTask matches on id.
    val id = obj.str("id")?.takeIf { it.isNotBlank() } ?: return null
    val created = obj.long("created_at") ?: 0L
    // A missing updated_at falls back to created_at, so the staleness check in upsertTask still
    // has a value to compare.
    return TaskInfo(
        id = id,
        project = obj.str("project") ?: "?",
        threadId = obj.str("thread_id"),
        prompt = obj.str("prompt") ?: "",
        state = obj.str("state") ?: "?",
        queuePos = obj.long("queue_pos")?.toInt(),
        createdAt = created,
        startedAt = obj.long("started_at"),
        updatedAt = obj.long("updated_at") ?: created,
        lastActivity = obj.str("last_activity"),
        answer = obj.str("answer"),
        error = obj.str("error"),
    )
}

/** Upsert `task` into `tasks` (newest-first by `createdAt`), dropping out-of-order/stale
 *  deltas: a snapshot with an older `updatedAt` is ignored, and an already
 *  finished task is never demoted back to running. */
fun upsertTask(tasks: List<TaskInfo>, task: TaskInfo): List<TaskInfo> {
    val existing = tasks.find { it.id == task.id }
    if (existing != null) {
        // A delta with an older updatedAt than the stored copy arrived late; keeping the stored
        // one stops it overwriting newer state. Equal timestamps still replace.
        if (existing.updatedAt > task.updatedAt) return tasks
        // Once finished, a task stays finished even if a later-stamped snapshot reports it
        // running.
        if (existing.finished && !task.finished) return tasks
    }
    val without = tasks.filterNot { it.id == task.id }
    // The list stays newest-first by createdAt; tasks sharing a createdAt keep their relative
    // order because the sort is stable.
    return (without + task).sortedByDescending { it.createdAt }
}
