/*
 * Checks the rules behind the tasks strip on plain TaskInfo lists: merging task snapshots, state
 * wording, how long finished tasks stay visible, and the elapsed-time clock.
 */
package space.tmpx.taltosbot

import org.junit.Assert.assertEquals
import org.junit.Test
import space.tmpx.taltosbot.connection.TaskInfo
import space.tmpx.taltosbot.connection.upsertTask
import space.tmpx.taltosbot.ui.TASK_LINGER_MS
import space.tmpx.taltosbot.ui.elapsedText
import space.tmpx.taltosbot.ui.taskStateLabel
import space.tmpx.taltosbot.ui.visibleTasks

/** Issue 7: the rules under the tasks strip (merge of task pushes, state wording, linger, clock). */
class PushRulesTest {
    /**
     * Every task is in project "garden"; updatedAt defaults to createdAt.
     */
    private fun task(id: String, state: String = "working", created: Long = 0, updated: Long = created, queuePos: Int? = null) =
        TaskInfo(id, "garden", state = state, createdAt = created, updatedAt = updated, queuePos = queuePos)

    @Test
    fun upsertKeepsNewestFirstAndIgnoresLateOrDemotingSnapshots() {
        // Folding from an empty list upserts the tasks one by one; b, created later at 3, ends up
        // before a.
        val tasks = listOf(task("a", created = 1), task("b", created = 3)).fold(emptyList<TaskInfo>(), ::upsertTask)
        assertEquals(listOf("b", "a"), tasks.map { it.id })
        val done = upsertTask(tasks, task("a", "done", created = 1, updated = 10))
        assertEquals("done", done.single { it.id == "a" }.state)
        // A working snapshot older than the done one (5 < 10) is ignored. So is a newer one (20),
        // which would move a finished task back to working. A failed snapshot at the same updated
        // time, 10, does replace done.
        assertEquals(done, upsertTask(done, task("a", "working", created = 1, updated = 5)))
        assertEquals(done, upsertTask(done, task("a", "working", created = 1, updated = 20)))
        assertEquals("failed", upsertTask(done, task("a", "failed", created = 1, updated = 10)).single { it.id == "a" }.state)
    }

    @Test
    fun statesReadInPlainLanguage() {
        assertEquals(
            listOf("queued", "queued, 2 ahead", "starting agent", "working", "needs you", "done", "failed"),
            listOf(task("q", "queued"), task("q", "queued", queuePos = 2), task("s", "spawning"), task("w"),
                task("n", "waiting"), task("d", "done"), task("f", "failed")).map(::taskStateLabel),
        )
    }

    @Test
    fun finishedTasksLingerFiveMinutesAndTheirClockStops() {
        // Ten linger periods keep now minus one period well above zero.
        val now = 10 * TASK_LINGER_MS
        // fresh ended 1 ms inside the window and stays; gone ended exactly one period ago and
        // drops; a running task stays however old it is.
        val shown = visibleTasks(
            listOf(task("fresh", "done", updated = now - TASK_LINGER_MS + 1), task("gone", "failed", updated = now - TASK_LINGER_MS),
                task("old but running", created = 0)),
            now,
        )
        assertEquals(listOf("fresh", "old but running"), shown.map { it.id })
        // 59 999 ms is cut down to "59 s", not rounded up; 65 000 is 1:05; 3 723 000 is 1 h 2 min
        // 3 s, shown as 1:02:03.
        assertEquals(listOf("59 s", "1:05", "1:02:03"), listOf(59_999L, 65_000L, 3_723_000L).map(::elapsedText))
        // For a finished task the clock is updatedAt minus createdAt, 6 000 − 1 000, whatever now
        // is.
        assertEquals(5_000L, task("d", "done", created = 1_000, updated = 6_000).elapsedMs(now))
    }
}
