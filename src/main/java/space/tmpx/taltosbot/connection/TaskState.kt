/*
 * Holds the string values that a task's state is compared against by plain string equality.
 */
package space.tmpx.taltosbot.connection

/** Строковые значения [TaskInfo.state]. */
object TaskState {
    const val SPAWNING = "spawning"
    const val SENT = "sent"
    const val WORKING = "working"
    const val WAITING = "waiting"
    const val QUEUED = "queued"
    /**
     * TaskInfo.finished counts only DONE and FAILED, so elapsedMs then stops at updatedAt.
     */
    const val DONE = "done"
    const val FAILED = "failed"
}
